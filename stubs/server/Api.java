// Stand-in for the app's own server (not the real one): its JSON endpoints, with all state in memory.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.Constants;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Api {
    private static final int N = 0, S = 1, L = 2;
    private static final String WAP = "https://www.travelapp.example/wap/";
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final StubServer server;
    private final Map<String, Object[]> routes = new HashMap<>();
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new LinkedHashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final List<Msg> msgs = new ArrayList<>();
    private final List<Map<String, Object>> notes = new ArrayList<>(), customs = new ArrayList<>(), acts = new ArrayList<>();
    private long ids = 1000, last;
    private User me;
    public String urlConfig = "{\"whiteUrl\":[\"://www.site.example\",\"://www.app.example\",\"://www.groups.example\","
            + "\"://www.tripsite.example\",\"://www.webapp.example\",\"://www.travelnotes.example\","
            + "\"://www.tripgroup.example\",\"tel:\"],\"historyBlackUrl\":[\"/wap/pay/\"]}";

    interface H {
        Object run(StubServer.Req r);
    }

    static final class Fail extends RuntimeException {
        final BequCode code;

        Fail(BequCode code, String msg) {
            super(msg == null ? code.msg : msg);
            this.code = code;
        }
    }

    static final class User {
        long uid;
        String account, password, nick;
        final Map<String, Object> info = new LinkedHashMap<>();
    }

    static final class Group {
        long gid, uid;
        int type, auth;
        String name, brief, logo;
        final Set<Long> members = new LinkedHashSet<>(), pending = new LinkedHashSet<>();
    }

    static final class Post {
        long tid, gid, uid, time;
        String content;
        JsonArray attach;
        final Set<Long> likes = new HashSet<>();
        final List<Map<String, Object>> replies = new ArrayList<>();
    }

    static final class Msg {
        long mid, to, stamp;
        int type;
        String msg;
    }

    Api(StubServer server) {
        this.server = server;
        on("mobile/register.htm", S, r -> {
            if (r.s("user_name").isEmpty() || r.s("password").isEmpty())
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, "账号或密码为空");
            if (byAccount(r.s("user_name")) != null)
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, "账号已存在");
            User u = new User();
            u.uid = id();
            u.account = r.s("user_name");
            u.password = r.s("password");
            u.nick = r.p.getOrDefault("nick_name", u.account.replaceFirst("@.*", ""));
            u.info.putAll(map("sexType", "", "ownerCertState", 0, "sign", "", "areaCode", ""));
            users.put(u.uid, u);
            return login(u);
        });
        on("mobile/login.htm", S, r -> {
            User u = byAccount(r.s("user_name"));
            if (u == null || !u.password.equals(r.s("password")))
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, "账号或密码错误");
            return login(u);
        });
        on("system/userLogo.htm", N, r -> {
            User u = byAccount(r.s("userName"));
            if (u == null)
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, "用户不存在");
            return map("uid", u.uid);
        });
        on("system/findCurUserInfo.htm", S | L, r -> {
            Map<String, Object> m = new LinkedHashMap<>(me.info);
            m.put("nickName", me.nick);
            return m;
        });
        on("system/updatePersonalBaseInfo.htm", S | L, r -> {
            for (String k : List.of("sign", "banner", "sexType", "areaCode"))
                if (r.p.containsKey(k))
                    me.info.put(k, r.s(k));
            if (r.p.containsKey("nickName"))
                me.nick = r.s("nickName");
            return null;
        });
        on("system/getGroups.htm", S | L, r -> {
            List<Object> l = new ArrayList<>();
            for (Group g : groups.values())
                if (g.members.contains(r.l("cuid")))
                    l.add(json(g));
            return map("groups", page(l, r.l("start"), r.l("limit")));
        });
        on("group/indexlist.htm", S, r -> {
            List<Group> gs = new ArrayList<>(groups.values());
            gs.sort((a, b) -> b.members.size() - a.members.size());
            List<Object> l = new ArrayList<>();
            for (Group g : gs)
                l.add(json(g));
            return map("one", map("groups", page(l, 0, 5)), "two", map("groups", page(l, 5, 5)));
        });
        on("v1/group/add.htm", N | L, r -> {
            Group g = new Group();
            g.gid = id();
            g.uid = me.uid;
            g.type = (int) r.l("gtype");
            g.auth = (int) r.l("auth_type");
            g.name = r.s("name");
            g.brief = r.s("brief");
            g.logo = r.s("logo");
            g.members.add(me.uid);
            groups.put(g.gid, g);
            return map("id", g.gid);
        });
        on("group/get.htm", S, r -> map("group", json(group(r))));
        on("group/join.htm", S | L, r -> {
            Group g = group(r);
            if (g.members.contains(me.uid))
                return null;
            if (g.auth == Constants.GROUP_AUTH_TYPE_EVERYONE)
                g.members.add(me.uid);
            else if (g.pending.add(me.uid))
                deliver(g.uid, 3, map("uid", me.uid, "un", me.nick, "gid", g.gid, "gn", g.name, "handle", 0),
                        me.nick + "请求加入你的圈子", g.name, WAP + "group/wap_group.html?gid=" + g.gid);
            return null;
        });
        on("group/relation.htm", S | L, r -> {
            Group g = group(r);
            return map("isOwner", g.uid == me.uid, "isMember", g.members.contains(me.uid),
                    "isApplied", g.pending.contains(me.uid));
        });
        on("v1/group/update.htm", N | L, r -> {
            Group g = group(r);
            if (g.uid != me.uid)
                throw new Fail(BequCode.NOT_OWNER, null);
            g.logo = r.p.getOrDefault("logo", g.logo);
            g.name = r.p.getOrDefault("name", g.name);
            g.brief = r.p.getOrDefault("brief", g.brief);
            return null;
        });
        on("thread/listThread.htm", S, r -> {
            List<Post> ps = new ArrayList<>(posts.values());
            Collections.reverse(ps);
            List<Object> l = new ArrayList<>();
            for (Post t : ps)
                if (t.gid == r.l("gid") && (r.l("endId") == 0 || t.tid < r.l("endId")) && l.size() < r.l("limit"))
                    l.add(map("tid", t.tid, "gid", t.gid, "uid", t.uid, "unick", nick(t.uid), "content", t.content,
                            "create_time", t.time, "like_count", t.likes.size(), "comment_count", t.replies.size(),
                            "myLike", me != null && t.likes.contains(me.uid) ? 1 : 0, "attach", t.attach,
                            "replies", t.replies));
            return l;
        });
        on("v1/thread/postThread.htm", N | L, r -> {
            Post t = new Post();
            t.gid = member(r).gid;
            t.tid = id();
            t.uid = me.uid;
            t.time = now();
            t.content = r.s("content");
            t.attach = array(r.s("attach"));
            posts.put(t.tid, t);
            return map("id", t.tid);
        });
        on("v1/thread/postReply.htm", N | L, r -> {
            Group g = member(r);
            Post t = post(r);
            long to = r.l("to_uid");
            Map<String, Object> re = map("id", id(), "gid", g.gid, "tid", t.tid, "uid", me.uid, "unick", me.nick,
                    "to_uid", to, "to_unick", nick(to), "content", r.s("content"), "create_time", now());
            t.replies.add(0, re);
            Map<String, Object> im = map("uid", me.uid, "un", me.nick, "gid", g.gid, "gn", g.name, "tid", t.tid,
                    "tc", t.content, "ta", t.attach.toString(), "rid", re.get("id"), "rc", r.s("content"));
            for (long u : new LinkedHashSet<>(List.of(t.uid, to)))
                if (u != 0 && u != me.uid)
                    deliver(u, 60, im, me.nick + "回复了你", r.s("content"),
                            WAP + "group/wap_group_more.html?gid=" + g.gid + "&tid=" + t.tid + "&limite=10&start=0");
            return map("id", re.get("id"));
        });
        on("thread/like.htm", N | L, r -> {
            post(r).likes.add(me.uid);
            return null;
        });
        on("thread/unLike.htm", N | L, r -> {
            post(r).likes.remove(me.uid);
            return null;
        });
        on("custom/list.htm", N, r -> map("customs", where(customs, "uid", r.l("cuid"))));
        on("note/add.htm", N | L, r -> {
            String cover = "";
            for (JsonElement b : array(r.s("content"))) {
                JsonElement m = b.isJsonObject() ? b.getAsJsonObject().get("md5") : null;
                if (cover.isEmpty() && m != null && m.isJsonPrimitive())
                    cover = m.getAsString();
            }
            Map<String, Object> n = map("id", id(), "uid", me.uid, "type", r.l("type"), "title", r.s("title"),
                    "content", r.s("content"), "picCount", r.l("picCount"), "startTime", r.l("startTime"),
                    "endTime", r.l("endTime"), "createTime", now(), "cover", cover, "noteName", r.s("noteName"),
                    "status", r.l("status"));
            notes.add(n);
            return map("id", n.get("id"));
        });
        on("note/getAll.htm", N, r -> {
            List<Map<String, Object>> l = where(notes, "uid", r.l("cuid"));
            r.out.put("totalCount", l.size());
            return map("details", page(l, r.l("start"), r.l("limit")));
        });
        on("note/delete.htm", N | L, r -> {
            if (!notes.removeIf(n -> n.get("id").equals(r.l("id")) && n.get("uid").equals(me.uid)))
                throw new Fail(BequCode.NO_PERMISSION, null);
            return null;
        });
        on("groupActivity/create.htm", N | L, r -> {
            Map<String, Object> a = map("id", id(), "gid", member(r).gid, "uid", me.uid, "type", r.l("type"),
                    "u_limit", r.l("u_limit"), "theme", r.s("theme"), "detail", r.s("detail"),
                    "start_time", r.l("start_time"), "end_time", r.l("end_time"), "imgs", r.s("imgs"), "users", "");
            acts.add(a);
            return map("id", a.get("id"));
        });
        on("groupActivity/list.htm", N, r -> {
            List<Object> l = new ArrayList<>();
            for (Map<String, Object> a : where(acts, "gid", r.l("gid"))) {
                Map<String, Object> m = new LinkedHashMap<>(a);
                m.put("state", active(a) ? 1 : 0);
                l.add(m);
            }
            return l;
        });
        on("chat/sendMsg.htm", N | L, r -> {
            User to = users.get(r.l("uid2"));
            if (to == null)
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, "用户不存在");
            long id = id();
            deliver(to.uid, 12, map("uid", me.uid, "un", me.nick, "c", r.s("message"), "mid", id), me.nick,
                    r.s("message"), WAP + "center/wap_mes_list.html?cuid=" + to.uid);
            return map("id", id);
        });
        on("msg/list.htm", N | L, r -> {
            long max = r.l("clientTime");
            List<Object> l = new ArrayList<>();
            for (Msg m : msgs)
                if (m.to == me.uid && m.stamp > r.l("clientTime")) {
                    l.add(map("mid", m.mid, "time", m.stamp / 1000, "type", m.type, "msg", m.msg));
                    max = Math.max(max, m.stamp);
                }
            return map("maxTime", max, "list", l);
        });
        on("msg/deal.htm", N | L, r -> {
            Msg m = null;
            for (Msg x : msgs)
                if (x.mid == r.l("mid") && x.to == me.uid && x.type == 3)
                    m = x;
            if (m == null)
                throw new Fail(BequCode.ILLEGAL_ARGUMENT, null);
            JsonObject o = JsonParser.parseString(m.msg).getAsJsonObject();
            Group g = groups.get(o.get("gid").getAsLong());
            long from = o.get("uid").getAsLong();
            if (g.pending.remove(from)) {
                g.members.add(from);
                o.addProperty("handle", 1);
                m.msg = o.toString();
                deliver(from, 6, map("uid", me.uid, "un", me.nick, "gid", g.gid, "gn", g.name),
                        me.nick + "已同意你加入圈子", g.name, WAP + "group/wap_group.html?gid=" + g.gid);
            }
            return null;
        });
        on("push/getPushServerAddress.htm", S | L, r -> "localhost:" + server.push.port);
        on("appLog/log.htm", N, r -> {
            server.stats.add(r.p);
            return null;
        });
        on("appLog/logFile.htm", N, r -> {
            String b = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9);
            String s = new String(r.body, StandardCharsets.ISO_8859_1);
            int st = s.indexOf("\r\n\r\n", s.indexOf(b)) + 4;
            server.logFiles.put(r.s("filename"), Arrays.copyOfRange(r.body, st, s.indexOf("\r\n" + b, st)));
            return null;
        });
        on("alipay/to_pay.htm", N | L, r -> map("orderStr", "out_trade_no=\"" + r.s("payId") + "\"&subject=\""
                + r.s("payId") + "\"&total_fee=\"" + r.s("price") + "\"&buyer_id=\"" + me.uid
                + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\""));
        // WeChat Pay's app payment takes sign as a signature computed over the other fields; here
        // sign is just the price passed in.
        on("pay/to_wx_pay.htm", N | L, r -> map("appid", "YOUR_WX_APP_ID", "partnerid", String.valueOf(me.uid),
                "prepayid", "wx" + r.s("payId"), "package", "Sign=WXPay", "noncestr", UUID.randomUUID().toString(),
                "timestamp", now(), "sign", r.s("price")));
    }

    /** Answers one API call, or null for an unknown path. */
    synchronized String call(StubServer.Req r) {
        Object[] rt = routes.get(r.path.substring(1));
        if (rt == null)
            return null;
        boolean str = ((int) rt[0] & S) != 0;
        Long uid = r.sso == null ? null : sessions.get(r.sso);
        me = uid == null ? null : users.get(uid);
        try {
            if (((int) rt[0] & L) != 0 && me == null)
                throw new Fail(BequCode.NOT_LOGIN, null);
            Object res = ((H) rt[1]).run(r);
            r.out.put("code", str ? BequCode.SUCCESS.name() : BequCode.SUCCESS.code);
            if (res != null)
                r.out.put("results", res);
        } catch (Fail e) {
            r.out.put("code", str ? e.code.name() : e.code.code);
            r.out.put("errorMsg", e.getMessage());
        }
        return gson.toJson(r.out);
    }

    /** Adds a custom itinerary for a user (they are made on web pages the stand-in does not serve). */
    public synchronized long addCustom(long uid, String title) {
        long id = id();
        customs.add(map("custom_id", id, "uid", uid, "title", title));
        return id;
    }

    private void on(String path, int flags, H h) {
        routes.put(path, new Object[]{flags, h});
    }

    private Object login(User u) {
        String sso = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sso, u.uid);
        return map("sso", sso, "uid", u.uid, "unick", u.nick);
    }

    private void deliver(long to, int type, Map<String, Object> m, String title, String sub, String url) {
        Msg x = new Msg();
        x.mid = id();
        x.to = to;
        x.type = type;
        x.msg = gson.toJson(m);
        x.stamp = last = Math.max(System.currentTimeMillis(), last + 1);
        msgs.add(x);
        server.push.push(to, title, sub, url, String.valueOf(x.mid));
    }

    private Map<String, Object> json(Group g) {
        List<Object> ms = new ArrayList<>();
        for (long u : g.members)
            ms.add(map("uid", u, "unick", nick(u)));
        String latest = "";
        for (Post t : posts.values())
            if (t.gid == g.gid)
                latest = t.content;
        long act = where(acts, "gid", g.gid).stream().filter(this::active).count();
        return map("gid", g.gid, "uid", g.uid, "name", g.name, "brief", g.brief, "logo", g.logo, "type", g.type,
                "auth_type", g.auth, "member_count", g.members.size(), "latest_thread_content", latest,
                "activity", String.valueOf(act), "memberSS", gson.toJson(ms));
    }

    private Group group(StubServer.Req r) {
        Group g = groups.get(r.l("gid"));
        if (g == null)
            throw new Fail(BequCode.GROUP_NOT_EXISTS, null);
        return g;
    }

    private Group member(StubServer.Req r) {
        Group g = group(r);
        if (!g.members.contains(me.uid))
            throw new Fail(BequCode.NOT_IN_GROUP, null);
        return g;
    }

    private Post post(StubServer.Req r) {
        Post t = posts.get(r.l("tid"));
        if (t == null)
            throw new Fail(BequCode.ILLEGAL_ARGUMENT, null);
        return t;
    }

    private User byAccount(String account) {
        for (User u : users.values())
            if (u.account.equals(account))
                return u;
        return null;
    }

    private String nick(long uid) {
        User u = users.get(uid);
        return u == null ? "" : u.nick;
    }

    private boolean active(Map<String, Object> a) {
        long end = (Long) a.get("end_time");
        return (end > 1000000000000L ? end / 1000 : end) >= now();
    }

    private synchronized long id() {
        return ++ids;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The rows whose key k holds v, newest first. */
    private static List<Map<String, Object>> where(List<Map<String, Object>> l, String k, long v) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : l)
            if (m.get(k).equals(v))
                out.add(0, m);
        return out;
    }

    private static <T> List<T> page(List<T> l, long start, long limit) {
        int s = (int) Math.min(start, l.size());
        return new ArrayList<>(l.subList(s, (int) Math.min(s + limit, l.size())));
    }

    private static JsonArray array(String s) {
        try {
            JsonElement e = JsonParser.parseString(s);
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (JsonParseException e) {
            return new JsonArray();
        }
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}

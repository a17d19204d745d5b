/*
 * Checks how MessageManager keeps pushed messages: the per-type unread counts, the per-user maxIds
 * record in SPUtils, the stored Message rows, and the chats and chat messages. Each test signs in
 * new accounts through TestSupport and reloads the shared manager with reInit. It then feeds the
 * manager either through real server actions fetched by AppContext.getMsg or directly through
 * addMsgs.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.common.MessageManager;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.URLHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** AppContext.getMsg's store: MessageManager routing, unread counts, maxIds, chats and chat paging. */
@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    /**
     * The same object AppContext uses, so it outlives each test; fresh reloads it for the new
     * user.
     */
    private static MessageManager mm = AppContext.messageManager;

    /** Signs in a fresh account and reloads the store as Main does after login. */
    private static JSONObject fresh(String name) throws Exception {
        // nanoTime makes every call register a new account.
        JSONObject me = TestSupport.signIn(name + System.nanoTime() + "@t.example");
        mm.reInit();
        return me;
    }

    private static long id(JSONObject r) throws JSONException {
        return r.getJSONObject("results").getLong("id");
    }

    @Test
    public void getMsgRoutesEachPushTypeAndSkipsWhatWasRead() throws Exception {
        // A signs in last, so the fetch below runs as A and each action by B creates one push for
        // A.
        JSONObject b = fresh("b");
        JSONObject a = fresh("a");
        String as = a.getString("sso"), bs = b.getString("sso");
        // system (6): B agrees to A's join request; circle (60): B replies to A's thread
        long g = TestSupport.group(bs, "G", 1);
        post(URLHelper.JOIN_GROUP, as, "gid", "" + g);
        // As the group's owner, B fetches its own messages; the first is A's join request, which B
        // deals with state 6.
        JSONObject req = post(URLHelper.getMsg(0), bs).getJSONObject("results").getJSONArray("list").getJSONObject(0);
        post(URLHelper.DEAL_MSG, bs, "mid", req.getString("mid"), "state", "6");
        long t = id(post(URLHelper.POST_THREAD_V1, as, "gid", "" + g, "content", "hi", "attach", "[]"));
        post(URLHelper.POST_REPLY_V1, bs, "gid", "" + g, "tid", "" + t, "content", "re");
        // group assistant (3): B asks to join A's group; chat (12): B writes twice
        long g2 = TestSupport.group(as, "G2", 1);
        post(URLHelper.JOIN_GROUP, bs, "gid", "" + g2);
        String ua = a.getString("uid");
        post(URLHelper.SEND_CHAT_MSG, bs, "uid2", ua, "message", "m1");
        post(URLHelper.SEND_CHAT_MSG, bs, "uid2", ua, "message", "m2");

        // getMsg finishes later, so the test waits until both chat messages are counted before
        // checking the other types.
        AppContext.getMsg();
        TestSupport.idleUntil(() -> mm.chat.getUnreadNum() == 2);
        assertEquals(1, mm.sys.getUnreadNum());
        assertEquals(1, mm.circle.getUnreadNum());
        assertEquals(1, mm.gAss.getUnreadNum());
        // The two messages from B make one chat row with B's uid, an unread count of 2 and the
        // last text "m2". They also store B's profile and two chat messages.
        List<Chat> chats = MessageManager.findChats();
        assertEquals(1, chats.size());
        assertEquals(b.getLong("uid"), chats.get(0).getUid2());
        assertEquals(2, chats.get(0).getUnread_count());
        assertEquals("m2", chats.get(0).getMessage());
        assertEquals(b.getString("unick"), MessageManager.getUser(b.getLong("uid")).getUnick());
        assertEquals(2, ChatMsg.findChatMsg(b.getLong("uid"), 0, 10).size());
        // maxIds is a JSON object under "maxIds" plus the uid, with one key per push type.
        JSONObject max = new JSONObject((String) SPUtils.get(AppContext.instance, "maxIds" + ua, "{}"));
        for (String type : new String[]{"3", "6", "12", "60"})
            assertTrue(type, max.has(type));

        // the server sends everything again from clientTime 0: all of it was read already
        SPUtils.put(AppContext.instance, "lastMsgTime" + ua, 0L);
        AppContext.getMsg();
        // A new lastMsgTime shows the refetch has been handled. The counts staying at 2 show that
        // resent messages were neither recounted nor stored twice.
        TestSupport.idleUntil(() -> (Long) SPUtils.get(AppContext.instance, "lastMsgTime" + ua, 0L) > 0);
        assertEquals(2, MessageManager.findChats().get(0).getUnread_count());
        assertEquals(2, ChatMsg.findChatMsg(b.getLong("uid"), 0, 10).size());
    }

    @Test
    public void maxIdsArePerPushTypeAndUnstoredTypesAreDropped() throws Exception {
        String uid = fresh("m").getString("uid");
        // The first constructor argument is the id and the second the push type, as the maxIds
        // checks show. Type 2 comes twice, with 500 and then 450, and keeps the larger 500. Type
        // 42 is recorded at 400 as well, although only two of the six rows are stored.
        mm.addMsgs(Arrays.asList(new Message(500, 2, 10, "{}", false), new Message(400, 42, 11, "{}", false),
                new Message(450, 2, 12, "{}", false), new Message(600, 1, 13, "{}", false),
                new Message(601, 10, 14, "{}", false), new Message(602, 99, 15, "{}", false)));
        assertEquals(1, mm.sys.getUnreadNum());
        assertEquals(1, mm.gAss.getUnreadNum());
        assertEquals(2, new Select().from(Message.class).execute().size());
        JSONObject max = new JSONObject((String) SPUtils.get(AppContext.instance, "maxIds" + uid, "{}"));
        assertEquals(500, max.getLong("2"));
        assertEquals(400, max.getLong("42"));
        // read rows leave the unread lists but stay in the full list
        mm.sys.setRead(mm.sys.getUnReadMsgs());
        mm.sys.noticeChange();
        assertEquals(0, mm.sys.getUnreadNum());
        assertEquals(1, mm.sys.getMsgs(0, 10).size());
        // the first reload after a new start of the app, unread rows stored
        MessageManager.maxIds = null;
        mm.reInit();
        assertEquals(1, mm.gAss.getUnreadNum());
        assertEquals(500, MessageManager.maxIds.getLong("2"));
    }
}

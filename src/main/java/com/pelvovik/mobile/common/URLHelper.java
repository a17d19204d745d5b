/*
 * Holds the server addresses the app calls. These are fixed endpoint strings, regex patterns that
 * recognise site pages, and static builders that append ids, paging values or the current user's
 * id to a few base paths. Builders that read AppContext.getUid() pick up whichever user is current
 * at call time. The statistics builders also read the device name, network type and version name,
 * so AppContext.instance must be set before they run. A few endpoint fields are non-final and can
 * be reassigned by other code.
 */
package com.pelvovik.mobile.common;

import android.net.Uri;
import android.os.Build;

import com.pelvovik.mobile.AppContext;

import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * URL统一管理类
 */
public class URLHelper
{
    public static final String SEND_CHAT_MSG = "https://www.travelapp.example/chat/sendMsg.htm";
    /**
     * No scheme is part of the pattern and its dots are unescaped, so each dot matches any
     * character; the trailing .* lets any path follow the host.
     */
    public static final Pattern bequP = Pattern.compile("www.travelapp.example.*");
    public static final String DEAL_MSG = "https://www.travelapp.example/msg/deal.htm";
    /**
     * Group 1 captures the group id as one or more digits, so a link ending in
     * "wap_group.html?gid=42" yields "42"; the literal ? is escaped.
     */
    public static final Pattern groupP = Pattern.compile("www.travelapp.example/wap/group/wap_group.html\\?gid=(\\d+)");
    /**
     * group activity list
     */
    public static final Pattern groupActListP = Pattern.compile("https?://www.travelapp.example/wap/group/activity/index.html\\?gid=(\\d+)");
    /**
     * Group 1 captures everything after the image wap path, however long.
     */
    public static final Pattern ImageP = Pattern.compile("img.travelapp.example/img/wap/(.*)");
    /**
     * Matches any page under the wap pay path, whatever follows it.
     */
    public static final Pattern bequPayP = Pattern.compile("www.travelapp.example/wap/pay/.*");

    /**
     * Not final, unlike most addresses here, so its value can be replaced at run time.
     */
    public static String FIND_CUR_USER_INFO = "https://www.travelapp.example/system/findCurUserInfo.htm";
    public static String POST_THREAD_V1 = "https://www.travelapp.example/v1/thread/postThread.htm";
    public static String POST_REPLY_V1 = "https://www.travelapp.example/v1/thread/postReply.htm";
    /**
     * Unlike groupP, \d* also accepts an empty id, so group 1 can be "" for a bare "gid=".
     */
    public static final Pattern groupSettingP = Pattern.compile("www.travelapp.example/wap/group/group-set.html\\?gid=(\\d*)");
    public static final String GET_PUSH_SERVER_ADDRESS = "https://www.travelapp.example/push/getPushServerAddress.htm";
    /**
     * login
     */
    public static final String LOGIN = "https://www.travelapp.example/mobile/login.htm";

    /**
     * register
     */
    public static final String REGISTER = "https://www.travelapp.example/mobile/register.htm";

    public static final String QQ_UNION_LOGIN = "https://www.travelapp.example/mobile/qqUnion.htm";
    public static final String WEIBO_UNION_LOGIN = "https://www.travelapp.example/mobile/weiboUnion.htm";
    /**
     * 静态资源路径
     */
    public static final String BEQU_RES_BASE = "http://res.travelapp.example/";

    /**
     * Most relative endpoints below are built by appending to this base; it ends in a slash, so
     * appended paths must not start with one.
     */
    public static final String BEQU_BASE = "https://www.travelapp.example/";
    /**
     * 图片路径
     */
    public static final String BEQU_IMAGE_BASE = "http://img.travelapp.example/";
    /**
     * WAP 路径
     */
	public static final String BEQU_WAP_BASE = "https://www.travelapp.example/wap/";
    /**
     * Holds the same text as BEQU_BASE; the pay and WeChat login builders use this field instead.
     */
    public static final String BEQU_HTTPS_BASE = "https://www.travelapp.example/";
    /**
     * Wap 群 聊天室
     */
    public static final String GROUP_CHAT_ROOM_WAP_URL = BEQU_WAP_BASE + "group/wap_group.html";

    public static final String STATISTICS = BEQU_BASE + "appLog/log.htm";
    public static final String UPLOAD_LOG_FILE = BEQU_BASE + "appLog/logFile.htm";

    /**
     * 用户首页
     */
    public static final String USER_INDEX = BEQU_WAP_BASE + "center/wap_index.html";
    public static final String WAP_ORDER = BEQU_WAP_BASE + "center/wap_order.html";
    public static final String WAP_ABOUTUS = BEQU_WAP_BASE + "center/aboutus.html";
    public static final String WAP_ACCOUNT = BEQU_WAP_BASE + "center/wap_account.html";
    /**
     * 跳转到编辑个人信息页
     */
    public static final String WAP_EDIT_PERSONAL_INFO = BEQU_WAP_BASE + "center/wap_info.html";

    /**
     * 目的地首页
     */
    public static final String DEST_INDEX = BEQU_WAP_BASE + "destination/wap_index.html";;

    public static final String PRODUCT_INDEX = BEQU_WAP_BASE + "trip/trip.html";

    public static final String ACTIVITY_INDEX = BEQU_WAP_BASE + "activity.html";

    public static final String GROUP_INDEX = BEQU_WAP_BASE + "group/wap_index.html";

    public static final String GROUP_HOT_WAP_URL = BEQU_WAP_BASE + "group/wap_hot.html";

    public static final String CREATE_GROUP = BEQU_BASE + "group/add.htm";

    public static final String CREATE_GROUP_V1 = BEQU_BASE + "v1/group/add.htm";

    public static final String UPDATE_GROUP_V1 = BEQU_BASE + "v1/group/update.htm";

    public static final String CREATE_GROUP_ACT = BEQU_BASE + "groupActivity/create.htm";

    public static final String THEME_INDEX = BEQU_WAP_BASE + "theme.html";
    
    public static final String UPDATE_PERSONAL_BASE_INFO = BEQU_BASE + "system/updatePersonalBaseInfo.htm";
    
    /**
     * Not final, so the join address can be reassigned.
     */
    public static String JOIN_GROUP = BEQU_BASE+"group/join.htm";

    public static final String CREATE_QUICK_NOTE = BEQU_BASE+"note/add.htm";

    /**
     * The id is appended in decimal, so gid 7 gives a design page URL ending in "?gid=7".
     */
    public static final String designGroupActivity(long gid)
    { return BEQU_WAP_BASE + "group/activity/design.html?gid=" + gid; }

    public static final String getActivityTravel(long gid)
    {
        return BEQU_WAP_BASE + "group/activity/search.html?gid=" + gid;
    }
    public static final String getActivityHotel(long gid)
    {
        return BEQU_WAP_BASE + "group/activity/search_hotel.html?gid=" + gid;
    }

    public static final String applyGetProduct(long gid)
    {
        return BEQU_WAP_BASE + "group/activity/application.html?gid=" + gid;
    }

    public static String groupActList(long gid) {
        return BEQU_WAP_BASE + "group/activity/index.html?gid=" + gid;
    }

    public static String getGroupRelation(long gid){
        return BEQU_BASE + "group/relation.htm?gid=" + gid;
    }

    /**
     * Reads the uid on every call, so the link follows the user who is current at that moment.
     */
    public static String WAP_FRIENDS(){
        return BEQU_WAP_BASE + "center/wap_friend.html?cuid=" + AppContext.getUid();
    }

    public static String WAP_TRAVEL()
    {
        return BEQU_WAP_BASE + "center/wap_travel.html?cuid=" + AppContext.getUid();
    }

    public static String WAP_TRIP()
    {
        return BEQU_WAP_BASE + "center/wap_trip.html?cuid=" + AppContext.getUid();
    }

    public static String WAP_MESSAGES()
    {
        return BEQU_WAP_BASE + "center/wap_mes_list.html?cuid=" + AppContext.getUid();
    }
    /**
     * @param isGotoReply 是否跳转至回复处
     */
    public static final String getQuickNote(long noteId, boolean isGotoReply)
    {
        // With noteId 5 and isGotoReply true, this gives
        // "...wap_travel_info.html?id=5&goComment=1"; with false, the goComment part is left off.
        return BEQU_WAP_BASE + "center/wap_travel_info.html?id="
                + noteId+(isGotoReply?"&goComment=1":"");
    }

    /**
     * Despite the name, the cuid is the current user's id from AppContext.
     */
    public static String getOtherUserInfo() {
        return URLHelper.BEQU_BASE
                + "system/findUserInfo.htm"
                + "?cuid=" + AppContext.getUid();
    }

    public static String group(long gid)
    {
        return BEQU_WAP_BASE + "group/wap_group.html?gid=" + gid;
    }

    public static String UserAvatar(Long uid, int size)
    {
        // A boxed uid is formatted with %s, so a null uid prints as "null"; uid 1000 with size 50
        // gives ".../head/1000/50/1".
        return String.format(BEQU_IMAGE_BASE + "head/%s/%s/1", uid, size);
    }

    public static String smallAvatar(Long uid)
    {
        // Fixes the size segment at 160 and adds a "!gt" suffix to the path.
        return String.format(BEQU_IMAGE_BASE + "head/%s/160/1!gt", uid);
    }

    public static String StatTimeLine(String URI, long cost, String extra)
    {
        // Starts empty so that any failure below returns "" instead of throwing.
        String url = "";
        try
        {
            // URI and extra are URL-encoded as UTF-8, so "a b" becomes "a+b". A null URI or extra
            // makes encode throw, and the catch below absorbs it.
            url = String.format(URLHelper.STATISTICS + "?device=%s&uri=%s&cost=%s&extra=%s&apn=%s&version=%s",
                    Build.DEVICE,
                    URLEncoder.encode(URI, "utf-8"), cost, URLEncoder.encode(extra, "utf-8"),
                    NetworkUtil.checkNetworkType(AppContext.instance),
                    AppContext.instance.getPackageInfo().versionName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Sends type=4 and, unlike the other two stat builders, no device, network or version fields.
     */
    public static String StatActionCode(int id, long cost, int code)
    { return String.format(URLHelper.STATISTICS + "?type=4&id=%s&cost=%s&code=%s", id, cost, code); }

    /**
     * Sends type=2. Nothing here catches exceptions, so AppContext.instance must already be set.
     */
    public static String StatPushSucceed(int count)
    { return String.format(URLHelper.STATISTICS + "?device=%s&type=2&count=%s&apn=%s&version=%s", Build.DEVICE,
            count, NetworkUtil.checkNetworkType(AppContext.instance),
            AppContext.instance.getPackageInfo().versionName); }

    public static String GroupImageAttach(long gid, String md5)
    { return String.format(BEQU_IMAGE_BASE + "group/%s/%s", gid, md5); }

    public static final String getUserIndexUrl(Long uid)
    {
        return BEQU_WAP_BASE + "center/wap_index.html?cuid=" + uid;
    }

    public static String wxUnionLogin(String openId, String token)
    {
        // The OpenID and token are appended exactly as passed in.
        String snsapi = BEQU_HTTPS_BASE + "mobile/wxUnion.htm?openid=" + openId + "&access_token=" + token;
        return snsapi;
    }

    public static String UserGroups(Long uid, int start, int limit)
    {

        // Formats start and limit in that order, so uid 1, 0, 20 gives "cuid=1&start=0&limit=20".
        return String.format(BEQU_BASE + "system/getGroups.htm?cuid=%s&start=%s&limit=%s",
                uid, start, limit);
    }

    public static String ThreadAll(Long gid, Long cursor, int limit)
    {
        // The format arguments do not follow the parameter order: limit comes before cursor.
        // ThreadAll(1000L, 0L, 10) gives "gid=1000&limit=10&endId=0".
        return String.format(BEQU_BASE + "thread/listThread.htm?gid=%s&limit=%s&endId=%s",
                gid, limit, cursor);
    }

    public static String ThreadRelate(Long gid, long start, int limit)
    {
        // to_uid is sent with no value, which sets this call apart from ThreadListGroupOwner on
        // the same endpoint.
        return String.format(BEQU_BASE + "thread/listThreadRelate.htm?gid=%s&to_uid&limit=%s&start=%s",
                gid, limit, start);
    }

    /**
     * 获取群主帖子
     * 
     * @param gid 群id
     * @param uid 群主id
     */
    public static String ThreadListGroupOwner(Long gid, Long uid, long start, int limit)
    {
        // Same endpoint as ThreadRelate, but to_uid is filled with the owner's id.
        return String.format(BEQU_BASE + "thread/listThreadRelate.htm?gid=%s&to_uid=%s&limit=%s&start=%s",
                gid, uid, limit, start);
    }

    public static String fillBequUrl(String url)
    {
        // Uses contains rather than startsWith, so a scheme anywhere in the text counts.
        // "group/get.htm" becomes BEQU_BASE + "group/get.htm", while a full http link is returned
        // unchanged; a null url throws.
        if (!url.contains("http://") && !url.contains("https://"))
        {
            url = BEQU_BASE + url;
        }
        return url;
    }

    public static String wxUnionUrl(String code)
    {
        // Requests an OAuth2 access token with grant_type=authorization_code, passing in the code
        // the login callback received.
        String access_token_url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                "YOUR_WX_APP_ID" +
                "&secret=" +
                "YOUR_WX_APP_SECRET" +
                "&code=" + code +
                "&grant_type=authorization_code";
        return access_token_url;
    }

    public static String postThread()
    {
        return URLHelper.BEQU_BASE
                + "thread/postThread.htm";
    }

    public static String postReply()
    {
        return URLHelper.BEQU_BASE
                + "thread/postReply.htm";
    }

    public static String likeThread()
    {
        return URLHelper.BEQU_BASE
                + "thread/like.htm";
    }

    public static String unLikeThread()
    {
        return URLHelper.BEQU_BASE
                + "thread/unLike.htm";
    }

    public static String DestIdxPath(String name) {
        // The name becomes the file stem, so "beijing" gives
        // ".../img/wap/destination/beijing.jpg".
        return String.format(BEQU_IMAGE_BASE + "img/wap/destination/%s.jpg", name);
    }

    public static String DestBannerPath(String code) {
        // Appends "_wap" to the region code, so "110" gives ".../region/110_wap".
        return String.format(BEQU_IMAGE_BASE + "region/%s_wap", code);
    }

    public static String RegionInfo(String code)
    {
        return String.format(BEQU_BASE + "region/getRegionInfo.htm?code=%s", code);
    }

    public static String getAttachUpYunPath(Long gid, String tempFileMd5)
    { return String.format(BEQU_IMAGE_BASE + "group/" + gid + "/%s", tempFileMd5); }

    public static String CustomDetail(String custom_id)
    { return String.format(URLHelper.BEQU_WAP_BASE + "customs/wap_customs.html?custom_id=%s", custom_id); }
    public static String NoteDetail(String id)
    { return String.format(URLHelper.BEQU_WAP_BASE + "center/wap_travel_info.html?id=%s", id); }

    public static String getPersonalNotes(long start,int limit)
    { return String.format(URLHelper.BEQU_BASE + "note/getAll.htm?cuid=%s&start=%s&limit=%s",
            AppContext.getUid(),start,limit); }
    public static String deleteNote(long id)
    { return URLHelper.BEQU_BASE + "note/delete.htm?id=" + id; }
    public static String getPersonalCustoms()
    { return URLHelper.BEQU_BASE + "custom/list.htm?cuid=" + AppContext.getUid(); }
    
    public static String GroupPref(Long gid,String name )
    { return String.format(URLHelper.BEQU_WAP_BASE + "group/wap_pref.html?gid=%s&hostname=%s",
            gid,name); }
    
    public static String getGroupSetting(long gid)
    { return String.format(URLHelper.BEQU_WAP_BASE + "group/group-set.html?gid=%s",
            gid); }
    
    public static String parseSlotURL(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            url = "drawable://" + EmojiUtil.getFaceByName(url);
        }
        return url;
    }

    /**
     * Entries are origins with scheme and no trailing slash. The payment-gateway hosts and
     * about:blank sit alongside the site's own hosts.
     */
    public static final String[] whiteList = {
            "http://www.travelapp.example",
            "https://www.travelapp.example",
            "http://res.travelapp.example",
            "http://img.travelapp.example",
            // 支付宝白名单
            "http://wappaygw.alipay.com",
            "https://wappaygw.alipay.com",
            "https://wapcashier.alipay.com",
            "https://ynuf.alipay.com",
            "about:blank"
    };

    public static void main(String[] args)
    {
        // Prints sample output for four builders. The two stat builders need AppContext.instance,
        // so they only succeed inside a running app context.
        System.out.println(UserAvatar(1000L, 50));
        System.out.println(ThreadAll(1000L, 0L, 10));
        System.out.println(StatPushSucceed(200));
        System.out.println(StatTimeLine("http://www.baidu.com", 100, "blabla"));
    }

    public static final String PURGE_URL = "http://purge.upyun.com/purge/";

    public static String groupAvatar(long gid, String groupAvatarName)
    {
        // Three cases apply. "default" gives "group/<gid>/default160x160", for example gid 9 gives
        // ".../group/9/default160x160". Null, empty or "blank" gives the fixed ".../group/blank".
        // Any other name gives "group/<name>" without the gid.
        if ("default".equals(groupAvatarName))
        {
            return String
                    .format(BEQU_IMAGE_BASE + "group/%s/%s160x160",
                            gid, groupAvatarName);
        }
        else if (!"blank".equals(groupAvatarName) && !StringUtils.isEmpty(groupAvatarName))
        {
            return String
                    .format(BEQU_IMAGE_BASE
                            + "group/%s", groupAvatarName);
        }
        else
        {
            return BEQU_IMAGE_BASE
                    + "group/blank";
        }
    }

    public static String GroupActivityList(long gid)
    { return BEQU_BASE + "groupActivity/list.htm?gid=" + gid; }

    public static String productImage(long companyId, String name,boolean isThumbnail)
    { return String.format(BEQU_IMAGE_BASE + "product/%s/%s",companyId,name)+(isThumbnail?"!np":""); }

    public static String activityDetailPage(long gid, long aid)
    {
        return String.format(URLHelper.BEQU_WAP_BASE + "group/activity/myactivity.html?gid=%s&aid=%s",
                gid, aid);
    }

    /**
     * Chooses the page by comparing productType with the Constants.PRODUCT_TYPE codes. FLIGHT and
     * any unmatched type return "", so callers should check for an empty result.
     */
    public static String activityProductPage(int productType,long gid,long pid,long aid,int enterType){
        String url = "";
        if (productType == Constants.PRODUCT_TYPE.TRAVEL.type){
            // pid is sent as productId and enterType as type.
            url = String.format(URLHelper.BEQU_WAP_BASE + "pay/selection-info.html?productId=%s&aid=%s&gid=%s&type=%s",pid,aid,gid,enterType);
        } else if (productType == Constants.PRODUCT_TYPE.FLIGHT.type){
            url = "";
        } else if (productType == Constants.PRODUCT_TYPE.LODGE.type){
            // For lodging, the same pid is sent as lodgeId on the hotel details page.
            url = String.format(URLHelper.BEQU_WAP_BASE + "hotel/details.html?lodgeId=%s&aid=%s&gid=%s&type=%s",pid,aid,gid,enterType);
        }
        return url;
    }

    public static String GroupInfo(long gid)
    { return BEQU_BASE + "group/get.htm?gid=" + gid; }

    public static String getNoteImagePath(Long id, String cover)
    { return String.format(BEQU_IMAGE_BASE + "note/%s/%s",id,cover); }
    
    public static String getChats(long start,int limit)
    { return String.format(BEQU_BASE + "chat/getChats.htm?start=%s&limit=%s",start,limit); }

    public static String getMsgs(long uid2,long start,int limit)
    { return String.format(BEQU_BASE + "chat/getMessages.htm?uid2=%s&start=%s&limit=%s",
            uid2,start,limit); }
    
    public static String threadMore(long gid,long tid)
    { return String.format(BEQU_WAP_BASE + "group/wap_group_more.html?gid=%s&tid=%s&limite=10&start=0",gid,tid); }

    public static String uploadLogURL(String filename)
    { return BEQU_BASE + "appLog/logFile.htm?filename=" + filename; }

    public static String getMsg(long last)
    { return BEQU_BASE + "msg/list.htm?clientTime=" + last; }

    public static String toAliPay(String payId,String price)
    { return BEQU_HTTPS_BASE + "alipay/to_pay.htm?payId=" + payId+"&price="+price; }

    public static String toWxPay(String payId,String price)
    { return BEQU_HTTPS_BASE + "pay/to_wx_pay.htm?tradeType=APP&payId=" + payId+"&price="+price; }

    public static String uidByName(String userName)
    { return BEQU_BASE + "system/userLogo.htm?userName=" + Uri.encode(userName); }

}

/*
 * Routes pushed Message records into four Observable helpers by push type and keeps them in the
 * ActiveAndroid database. addMsgs skips a message whose mid is at or below the highest mid already
 * recorded for its push type in the static maxIds JSON, which is kept in shared preferences per
 * user id; maxIds must be loaded by initMaxIds or reInit before messages arrive. A helper's add
 * saves data and sets its changed flag, and its noticeChange then reloads that helper's cached
 * list from the database and notifies observers only when the flag is set. The static find queries
 * select the same push-type groups that addMsgs dispatches.
 */
package com.pelvovik.mobile.common;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.bean.MessageBean;
import com.pelvovik.mobile.bean.User;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageManager {

    public final static String TAG = MessageManager.class.getName();
    public static final String MAX_IDS = "maxIds";
    /**
     * Maps each push type, as a decimal string key, to the highest mid seen for it; it is static,
     * so all instances and the helpers share it, and the helpers write their newest unread mid
     * into it.
     */
    public static JSONObject maxIds;

    public CircleHelper circle = new CircleHelper();
    public SysHelper sys = new SysHelper();
    public GAssistantHelper gAss = new GAssistantHelper();
    public ChatHelper chat = new ChatHelper();

    public MessageManager() {

    }

    public void initMaxIds() {
        // The key is MAX_IDS plus the current uid, so each account keeps its own ids; the default
        // "{}" gives an empty map on first run, and the catch below does the same for stored text
        // that does not parse.
        String ids = (String) SPUtils.get(AppContext.instance, MAX_IDS + AppContext.getUid(), "{}");
        L.d(TAG, "init max ids" + ids);
        try {
            maxIds = new JSONObject(ids);
        } catch (JSONException e) {
            maxIds = new JSONObject();
            e.printStackTrace();
        }
    }

    public void persistMaxIds() {
        L.d(TAG, "persist " + maxIds.toString());
        SPUtils.put(AppContext.instance, MAX_IDS + AppContext.getUid(), maxIds.toString());
    }

    /**
     * Returns true for a repeat and records the mid otherwise. Example: stored "12" is 50; a push
     * type 12 message with mid 48 returns true, while mid 51 stores 51, writes preferences and
     * returns false. A push type with no entry yet is recorded as new. On a JSONException the
     * trace is printed and the message counts as unread.
     */
    private boolean hasRead(Message mb) {

        try {
            if (maxIds.has(mb.getPush_type() + "")) {
                Long id = maxIds.getLong(mb.getPush_type() + "");
                L.d(TAG, "max id  " + id + "push type " + mb.getPush_type());
                if (mb.getMid() <= id) {
                    return true;
                }
            }
            maxIds.put(mb.getPush_type() + "", mb.getMid());
            // Preferences are written once per new message, inside the addMsgs loop.
            persistMaxIds();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void addMsgs(List<Message> list) {
        // All helper saves run inside one transaction, and the noticeChange queries below also run
        // before it ends, so they read the rows just saved.
        ActiveAndroid.beginTransaction();
        for (Message mb : list) {
            if (hasRead(mb)) {
                L.d(TAG, "has read " + mb);
                continue;
            }

            MSG_TYPE type = MSG_TYPE.valueOf(mb.getPush_type());
            // unknown push types are skipped
            if (type == null) {
                continue;
            }
            // These case groups must match the push-type lists in findSysMsgs, findGAssistantMsgs
            // and findGroupMsgs, or saved messages will not appear in their helper. TEXT, OFF_LINE
            // and SSO_ERROR reach default: hasRead has already recorded their mid, but they are
            // neither saved nor routed.
            switch (type) {
                case CHAT:
                    chat.add(mb);
                    break;
                case FRIEND:
                case FRIEND_AGREE:
                case FRIEND_REFUSED:
                case GROUP_AGREE:
                case GROUP_REFUSED:
                case GROUP_ADD_MEMBER:
                case GROUP_DEL_MEMBER:
                case WITHDRAW_AUDIT_SUC:
                case WITHDRAW_AUDIT_FAIL:
                case WITHDRAW_TRANSFER_SUC:
                case WITHDRAW_TRANSFER_FAIL:
                case ORDER_CONFIRMED:
                case ORDER_PAID:
                case ORDER_CANCLED:
                case ORDER_REFUND:
                    sys.add(mb);
                    break;
                case ACTIVITY_ORDERED:
                case ACTIVITY_JOINED:
                case ACTIVITY_EXPIRED:
                case COMMISSION_ENTER_ACCOUNT:
                case OWNER_CERTED:
                case OWNER_CERTED_FAIL:
                case ACTIVITY_ORDER_PAID:
                case ACTIVITY_ORDER_CANCLED:
                case ACTIVITY_ORDER_COMPLETE:
                case GROUP:
                    gAss.add(mb);
                    break;
                case THREAD_REPLIED:
                case NOTE_REPLIED:
                case CUSTOM_REPLIED:
                    circle.add(mb);
                    break;
                default:
                    break;
            }

        }

        // Only helpers whose add set the changed flag re-query and notify; the others return at
        // once.
        circle.noticeChange();
        chat.noticeChange();
        sys.noticeChange();
        gAss.noticeChange();
        ActiveAndroid.setTransactionSuccessful();
        ActiveAndroid.endTransaction();
    }

    public void reInit() {

        // The database cache must exist before the helpers' queries run.
        if (!Cache.isInitialized()) {
            AppContext.initDB();
        }
        // Helpers reload before initMaxIds, which then replaces whatever they put into maxIds with
        // the stored copy for the current uid. On the first call after start maxIds is still null.
        if (maxIds == null)
            initMaxIds();
        // Each helper's reInit forces the changed flag, so it reloads from the database and
        // notifies observers even with no new messages.
        circle.reInit();
        chat.reInit();
        gAss.reInit();
        sys.reInit();

        initMaxIds();
        L.d(TAG, "re init finish");
    }

    /**
     * Clears only the in-memory lists and notifies observers with them empty; stored messages,
     * chats and maxIds are left as they are.
     */
    public void reset() {
        circle.reset();
        chat.reset();
        gAss.reset();
        sys.reset();
        L.d(TAG, "reset finish");
    }

    /**
     * Lists system-notice messages newest first. readType 0 adds a read=0 clause; any other value
     * adds none. start and limit become SQL "LIMIT start,limit", an offset then a count: start 20
     * with limit 10 yields the 21st to 30th rows.
     */
    public static List<Message> findSysMsgs(int readType, long start, int limit) {
        long st = System.currentTimeMillis();
        From from = new Select()
                .from(Message.class)
                .where("push_type in (" + MSG_TYPE.FRIEND.value() + "," +
                        MSG_TYPE.FRIEND_AGREE.value() + "," +
                        MSG_TYPE.FRIEND_REFUSED.value() + "," +
                        MSG_TYPE.GROUP_AGREE.value() + "," +
                        MSG_TYPE.GROUP_REFUSED.value() + "," +
                        MSG_TYPE.GROUP_ADD_MEMBER.value() + "," +
                        MSG_TYPE.GROUP_DEL_MEMBER.value() + "," +
                        MSG_TYPE.WITHDRAW_AUDIT_SUC.value() + "," +
                        MSG_TYPE.WITHDRAW_AUDIT_FAIL.value() + "," +
                        MSG_TYPE.WITHDRAW_TRANSFER_SUC.value() + "," +
                        MSG_TYPE.WITHDRAW_TRANSFER_FAIL.value() + "," +
                        MSG_TYPE.ORDER_CONFIRMED.value() + "," +
                        MSG_TYPE.ORDER_PAID.value() + "," +
                        MSG_TYPE.ORDER_CANCLED.value() + "," +
                        MSG_TYPE.ORDER_REFUND.value() +
                        ")");
        if (readType == 0) {
            from.where("read=0");
        }
        List<Message> ms = from
                .limit(start + "," + limit)
                .orderBy("time desc")
                .execute();
        L.d(TAG, "findSysMsgs cost" + (System.currentTimeMillis() - st));
        return ms;
    }

    /**
     * Same query shape as findSysMsgs, for the three reply push types that addMsgs sends to
     * CircleHelper.
     */
    public static List<Message> findGroupMsgs(int readType, long start, int limit) {
        long st = System.currentTimeMillis();
        From from = new Select()
                .from(Message.class)
                .where("push_type in (" + MSG_TYPE.THREAD_REPLIED.value() + "," +
                        MSG_TYPE.NOTE_REPLIED.value() + "," +
                        MSG_TYPE.CUSTOM_REPLIED.value() + ")");
        if (readType == 0) {
            from.where("read=0");
        }
        List<Message> ms = from
                .limit(start + "," + limit)
                .orderBy("time desc")
                .execute();
        L.d(TAG, "findGroupMsgs cost" + (System.currentTimeMillis() - st));
        return ms;
    }

    /**
     * Same query shape as findSysMsgs, for the ten push types that addMsgs sends to
     * GAssistantHelper.
     */
    public static List<Message> findGAssistantMsgs(int readType, long start, int limit) {
        long st = System.currentTimeMillis();
        From from = new Select()
                .from(Message.class)
                .where("push_type in (" + MSG_TYPE.ACTIVITY_EXPIRED.value() + "," +
                        MSG_TYPE.COMMISSION_ENTER_ACCOUNT.value() + "," +
                        MSG_TYPE.GROUP.value() + "," +
                        MSG_TYPE.OWNER_CERTED.value() + "," +
                        MSG_TYPE.OWNER_CERTED_FAIL.value() + "," +
                        MSG_TYPE.ACTIVITY_JOINED.value() + "," +
                        MSG_TYPE.ACTIVITY_ORDERED.value() + "," +
                        MSG_TYPE.ACTIVITY_ORDER_PAID.value() + "," +
                        MSG_TYPE.ACTIVITY_ORDER_CANCLED.value() + "," +
                        MSG_TYPE.ACTIVITY_ORDER_COMPLETE.value() +
                        ")");
        if (readType == 0) {
            from.where("read=0");
        }
        List<Message> ms = from
                .limit(start + "," + limit)
                .orderBy("time desc")
                .execute();
        L.d(TAG, "findGAssistantMsgs cost" + (System.currentTimeMillis() - st));
        return ms;
    }

    /**
     * Chats ordered by latest update, with ties broken by the higher unread count.
     */
    public static List<Chat> findChats() {
        return new Select()
                .from(Chat.class)
                .orderBy("update_time desc,unread_count desc")
                .execute();
    }

    /**
     * Gives the User row with this uid, or null when none is stored, which ChatHelper.add checks
     * for.
     */
    public static User getUser(long uid) {
        return new Select()
                .from(User.class)
                .where("uid=" + uid)
                .executeSingle();
    }


    /**
     * Caches the chat list for observers; add and update change the database and set the changed
     * flag, and noticeChange replaces the cache with a fresh findChats result.
     */
    public static class ChatHelper extends Observable {
        private List<Chat> chats = new LinkedList<>();

        public void noticeChange() {
            if (hasChanged()) {
                chats = findChats();
                notifyObservers();
                L.d(TAG, "notice change findChats");
            }
        }

        public List<Chat> getChats() {
            return chats;
        }

        /**
         * Sums unread_count over the cached list, so it reflects the state as of the last
         * noticeChange or add.
         */
        public int getUnreadNum() {
            int chatNum = 0;
            for (Chat c : chats) {
                chatNum += c.getUnread_count();
            }
            return chatNum;
        }

        /**
         * Saves at once, but observers hear of it only on the next noticeChange.
         */
        public void update(Chat c) {
            c.save();
            setChanged();
        }

        /**
         * Stores one incoming chat message and updates its conversation. The message body is
         * parsed, and a ChatMsg built with the current uid and the sender's uid, marked backward,
         * is saved. If a cached chat has the same uid2, its unread count rises by one (2 becomes
         * 3) and its text and update time take the new message's. Otherwise the sender's User is
         * loaded, or created from the uid and nick in the body, and a new Chat with unread count 1
         * is appended to the cache. The chat row is saved in both cases.
         */
        public void add(Message msg) {
            long st = System.currentTimeMillis();
            boolean exist = false;
            List<Chat> chats = getChats();

            L.d(TAG, "add msg chat :" + msg);
            MessageBean.ChatMsg cm = MessageBean.ChatMsg.convert(msg.getMsg());
            ChatMsg m = new ChatMsg(AppContext.getUid(), cm.getUid(), cm.getMid(), msg.getTime(), Constants.CHAT_DIRECTION_BACKWARD, cm.getContent());
            m.save();
            Chat c = null;

            for (Chat chat : chats) {
                if (chat.getUid2() != m.getUid2())
                    continue;

                chat.setUnread_count(chat.getUnread_count() + 1);
                chat.setMessage(m.getMsg());
                chat.setUpdate_time(m.getTime());
                c = chat;
                L.d(TAG, "add exists chat :" + chat);
                exist = true;
                break;
            }

            if (!exist) {

                User u = MessageManager.getUser(m.getUid2());
                if (u == null) {
                    u = new User(cm.getUid(), cm.getUnick());
                    u.save();
                }

                L.d(TAG, "add chat " + u + "msg" + msg);
                c = new Chat(cm.getContent(), u.getUnick(), 1,
                        m.getUid2(), m.getTime());
                chats.add(c);
            }

            if (c != null)
                c.save();


            L.d(TAG, "addChatMsg cost " + (System.currentTimeMillis() - st) + "chat msgs " + c);
            setChanged();
        }

        public void reInit() {
            setChanged();
            noticeChange();
        }

        public void reset() {
            chats.clear();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Holds unread assistant notices of the activity, order, certification, commission and
     * group-invite types; add and setRead change the database and set the changed flag.
     */
    public static class GAssistantHelper extends Observable {

        private List<Message> unReadMsgs = new LinkedList<>();

        /**
         * The query is newest first, so element 0 is the newest unread row; its mid is written
         * into maxIds under its own push type only, and this method does not persist it, which the
         * next persistMaxIds does.
         */
        public void noticeChange() {
            if (hasChanged()) {
                unReadMsgs = findGAssistantMsgs(0, 0, 1000);
                if (unReadMsgs != null && unReadMsgs.size() > 0) {
                    Message mb = unReadMsgs.get(0);
                    try {
                        //标记最大id已读
                        maxIds.put(mb.getPush_type() + "", mb.getMid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyObservers();
            }
        }

        /**
         * readType 1 adds no read filter, so pages mix read and unread messages.
         */
        public List<Message> getMsgs(long start, int limit) {
            return findGAssistantMsgs(1, start, limit);
        }

        public List<Message> getUnReadMsgs() {
            return unReadMsgs;
        }

        /**
         * Size of the cached unread list, so at most 1000 given the noticeChange query.
         */
        public int getUnreadNum() {
            return unReadMsgs.size();
        }

        public void add(Message mb) {
            mb.save();
            setChanged();
        }

        /**
         * Saves each message as read; the unread list and count change only after a later
         * noticeChange.
         */
        public void setRead(List<Message> pushMsgs) {
            for (Message m : pushMsgs) {
                m.setRead(true);
                m.save();
            }
            setChanged();
        }

        public void reInit() {
            setChanged();
            noticeChange();
        }

        public void reset() {
            unReadMsgs.clear();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Same design as GAssistantHelper for friend, group-membership, withdrawal and order notices,
     * backed by findSysMsgs.
     */
    public static class SysHelper extends Observable {
        private List<Message> unReadMsgs = new LinkedList<>();


        public void noticeChange() {
            if (hasChanged()) {
                unReadMsgs = findSysMsgs(0, 0, 1000);

                if (unReadMsgs != null && unReadMsgs.size() > 0) {
                    Message mb = unReadMsgs.get(0);
                    try {
                        //标记最大id已读
                        maxIds.put(mb.getPush_type() + "", mb.getMid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifyObservers();
            }
        }

        public List<Message> getMsgs(long start, int limit) {
            return findSysMsgs(1, start, limit);
        }

        public List<Message> getUnReadMsgs() {
            return unReadMsgs;
        }

        public int getUnreadNum() {
            return unReadMsgs.size();
        }

        public void add(Message mb) {
            mb.save();
            setChanged();
        }

        public void setRead(List<Message> pushMsgs) {

            for (Message m : pushMsgs) {
                m.setRead(true);
                m.save();
            }
            setChanged();
        }


        public void reInit() {
            setChanged();
            noticeChange();
        }

        public void reset() {
            unReadMsgs.clear();
            setChanged();
            notifyObservers();
        }

    }

    /**
     * Same design as GAssistantHelper for the three reply notice types, backed by findGroupMsgs.
     */
    public static class CircleHelper extends Observable {


        private List<Message> unReadMsgs = new LinkedList<>();


        public void noticeChange() {
            if (hasChanged()) {
                unReadMsgs = findGroupMsgs(0, 0, 1000);

                if (unReadMsgs != null && unReadMsgs.size() > 0) {
                    Message mb = unReadMsgs.get(0);
                    try {
                        //标记最大id已读
                        maxIds.put(mb.getPush_type() + "", mb.getMid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                notifyObservers();
                L.d(TAG, "notice change findGroupMsgs");
            }
        }

        public List<Message> getMsgs(long start, int limit) {
            return findGroupMsgs(1, start, limit);
        }

        public List<Message> getUnReadMsgs() {
            return unReadMsgs;
        }

        public int getUnreadNum() {
            return unReadMsgs.size();
        }

        public void add(Message mb) {
            mb.save();
            setChanged();
        }

        public void setRead(List<Message> pushMsgs) {

            for (Message m : pushMsgs) {
                m.setRead(true);
                m.save();
            }
            setChanged();
        }


        public void reInit() {
            setChanged();
            noticeChange();
        }

        /**
         * Clearing before notifying lets observers read a zero unread count straight away.
         */
        public void reset() {
            unReadMsgs.clear();
            setChanged();
            notifyObservers();
        }


    }

}

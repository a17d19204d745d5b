/*
 * Drives the message list, the one-to-one chat and the push-message screens under Robolectric,
 * with two or three accounts that act on the server through TestSupport. Helpers sign in and
 * reload MessageManager, start activities from intents sent through a Parcel, read a screen as a
 * "|"-joined string of visible texts, and replay finger drags. A test usually has one account
 * post, opens screens as the current account, and follows each started intent into the next
 * activity. Fetches and sends finish later on the main looper, so results are awaited with
 * idleUntil.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.common.MessageManager;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.ChatActivity;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.MyMessageListActivity;
import com.pelvovik.mobile.ui.PushMsgActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The message list, the one-to-one chat and the push-message lists, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** Signs in (registering the first time) and reloads the store as the app does after login. */
    static JSONObject as(String name) throws Exception {
        // The address comes only from the name, so calling again with an earlier name signs back
        // in as that account.
        JSONObject me = TestSupport.signIn(name + "@m.example");
        AppContext.messageManager.reInit();
        return me;
    }

    static String u() {
        // nanoTime gives every call a different account name.
        return "i7" + System.nanoTime();
    }

    static long id(JSONObject r) throws Exception {
        return r.getJSONObject("results").getLong("id");
    }

    /** The texts of the visible TextViews under v, each followed by "|". */
    static String text(View v) {
        // Hidden or gone views drop out with their whole subtree. Any TextView, including a Button
        // or EditText, is a leaf, so a row showing "B", "hi" and "1" reads "B|hi|1|".
        if (v == null || v.getVisibility() != View.VISIBLE)
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** An intent as it arrives after the system has carried it (extras are copies). */
    static Intent carried(Intent i) {
        // Rewinding to position 0 is needed before reading back; otherwise createFromParcel would
        // start at the end of the written data.
        Parcel p = Parcel.obtain();
        i.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent c = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return c;
    }

    static <T extends Activity> ActivityController<T> open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, carried(i)).setup();
    }

    static Intent started(Activity a) {
        // Robolectric only records an intent started for a result, so the tests build its target
        // themselves.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Opens the chat of the message list's one conversation row. */
    static ActivityController<ChatActivity> openChat() {
        ListView list = msgList();
        // The list starts with two fixed rows, system at 0 and group assistant at 1 as later tests
        // read them, so the one chat is child 2.
        idleUntil(() -> list.getChildCount() == 3);
        shadowOf(list).performItemClick(2);
        // The list's context is the hosting activity, which recorded the started intent.
        return open(ChatActivity.class, started((Activity) list.getContext()));
    }

    static ListView msgList() {
        return open(MyMessageListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MyMessageListActivity.class)).get().findViewById(R.id.chatList);
    }

    /** Drags a finger over v from (x, y) by (dx, dy) and lets go. */
    static void drag(View v, float x, float y, float dx, float dy) {
        // Down, two moves 20 ms apart (first an eighth of the way, then the full distance), then
        // up. drag(v, 50, 50, 0, 400) touches (50, 50), (50, 100) and (50, 450).
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 8, y + dy / 8, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // 500 ms of looper time lets scrolls, animations and delayed posts from the gesture run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void chat(JSONObject from, JSONObject to, String text) throws Exception {
        post(URLHelper.SEND_CHAT_MSG, from.getString("sso"), "uid2", to.getString("uid"), "message", text);
    }

    @Test
    public void chatShowsInListOpensAndReplyReachesSender() throws Exception {
        // A signs in last and is the current user, so B's message arrives in A's list.
        JSONObject b = as(u()), a = as(u());
        chat(b, a, "hello A");
        ListView list = msgList();
        MyMessageListActivity host = (MyMessageListActivity) list.getContext();
        idleUntil(() -> list.getChildCount() == 3);
        String row = text(list.getChildAt(2));
        // The chat row begins with B's nick and ends with the message and an unread count of 1.
        assertTrue(row, row.startsWith(b.getString("unick") + "|") && row.endsWith("|hello A|1|"));

        shadowOf(list).performItemClick(2);
        Intent ci = started(host);
        ActivityController<ChatActivity> cc = open(ChatActivity.class, ci);
        ChatActivity chat = cc.get();
        ListView msgs = chat.findViewById(R.id.chatMsgs);
        assertTrue(text(msgs).contains("|hello A|"));
        chat.findViewById(R.id.btn).performClick();
        ((EditText) chat.findViewById(R.id.chatContent)).setText("hi B");
        chat.findViewById(R.id.replyBtn).performClick();
        idleUntil(() -> text(msgs).contains("|hi B|"));
        // a new message while the chat is open shows up (its timer asks the server every 3 s)
        chat(b, a, "again");
        idleUntil(() -> text(msgs).contains("|again|"));

        // Robolectric does not return results by itself, so the chat's result goes back to the
        // list by hand, as a parcelled copy.
        chat.finish();
        shadowOf(host).receiveResult(ci, shadowOf(chat).getResultCode(), carried(shadowOf(chat).getResultIntent()));
        cc.pause().stop().destroy();
        // Once the result is handled the row ends with the newest message and no count, since
        // opening the chat read everything.
        shadowOf(Looper.getMainLooper()).idle();
        row = text(list.getChildAt(2));
        assertTrue(row, row.endsWith("|again|"));

        // Back as B, A's reply shows in B's list with a count of 1.
        as(b.getString("unick"));
        ListView bl = msgList();
        idleUntil(() -> bl.getChildCount() == 3);
        row = text(bl.getChildAt(2));
        assertTrue(row, row.startsWith(a.getString("unick") + "|") && row.endsWith("|hi B|1|"));
    }

    @Test
    public void sendWithAnEndedSessionOpensLogin() throws Exception {
        JSONObject b = as(u()), a = as(u());
        chat(b, a, "hello");
        ActivityController<ChatActivity> cc = openChat();
        ChatActivity chat = cc.get();
        // the session ends on the server: the send answers NOT_LOGIN and the login screen opens
        AppContext.setLoginStatus("gone", a.getLong("uid"), a.getString("unick"));
        ((EditText) chat.findViewById(R.id.chatContent)).setText("lost");
        chat.findViewById(R.id.replyBtn).performClick();
        idleUntil(() -> {
            Intent i = shadowOf(chat).getNextStartedActivity();
            return i != null && i.getComponent().getClassName().equals(LoginActivity.class.getName());
        });
        // The failed text appears neither on screen nor in storage, where only "hello" remains.
        assertFalse(text(chat.findViewById(R.id.chatMsgs)).contains("|lost|"));
        assertEquals(1, ChatMsg.findChatMsg(b.getLong("uid"), 0, 10).size());
        // signed in again, the next send goes out
        AppContext.setLoginStatus(a.getString("sso"), a.getLong("uid"), a.getString("unick"));
        // The box still holds "lost", so one more click sends it.
        chat.findViewById(R.id.replyBtn).performClick();
        idleUntil(() -> text(chat.findViewById(R.id.chatMsgs)).contains("|lost|"));
        cc.pause().stop().destroy();
    }

    @Test
    public void textChangedWhileASendIsOnItsWayIsNotTakenForIt() throws Exception {
        JSONObject b = as(u()), a = as(u());
        chat(b, a, "hello");
        ActivityController<ChatActivity> cc = openChat();
        ChatActivity chat = cc.get();
        EditText box = chat.findViewById(R.id.chatContent);
        // Nothing idles between the two clicks, so "second" is typed and sent while "first" is
        // still under way.
        box.setText("first");
        chat.findViewById(R.id.replyBtn).performClick();
        box.setText("second");
        chat.findViewById(R.id.replyBtn).performClick();
        ListView msgs = chat.findViewById(R.id.chatMsgs);
        long bu = b.getLong("uid");
        // Two stored messages are "hello" and "first". "second" must be neither shown nor stored.
        idleUntil(() -> ChatMsg.findChatMsg(bu, 0, 10).size() == 2);
        String stored = ChatMsg.findChatMsg(bu, 0, 10).toString();
        assertTrue(stored, text(msgs).contains("|first|") && !text(msgs).contains("|second|") && !stored.contains("second"));
        cc.pause().stop().destroy();
    }

    @Test
    public void closedMessageListStopsListening() throws Exception {
        as(u());
        MessageManager mm = AppContext.messageManager;
        // Destroying the list must remove every observer it added to the chat, group-assistant and
        // system lists.
        int before = mm.chat.countObservers() + mm.gAss.countObservers() + mm.sys.countObservers();
        open(MyMessageListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyMessageListActivity.class))
                .pause().stop().destroy();
        assertEquals(before, mm.chat.countObservers() + mm.gAss.countObservers() + mm.sys.countObservers());
    }

    @Test
    public void chatShowsTenAndPullingDownLoadsTheOlderOnes() throws Exception {
        JSONObject b = as(u()), a = as(u());
        for (int i = 1; i <= 12; i++)
            chat(b, a, "m" + i);
        ActivityController<ChatActivity> cc = openChat();
        ListView msgs = cc.get().findViewById(R.id.chatMsgs);
        // A short idle lets the chat load its first page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(10 + 1, msgs.getCount()); // and the refresh header
        // The list must be at its top for a pull-down to refresh instead of scroll.
        msgs.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Pulling 400 px down at x 50 loads the two older messages, giving 12 plus the header.
        drag(msgs, 50, 50, 0, 400);
        assertEquals(12 + 1, msgs.getCount());
        Set<String> all = new HashSet<>();
        // Positions 1 to 12 skip the header at 0, and the set proves no message came twice.
        for (int i = 1; i <= 12; i++)
            all.add(((ChatMsg) msgs.getItemAtPosition(i)).getMsg());
        assertEquals(12, all.size());
        // The refresh header's content is hidden again once loading ends.
        assertEquals(View.INVISIBLE, msgs.findViewById(R.id.xlistview_header_content).getVisibility());
        cc.pause().stop().destroy();
    }

    @Test
    public void swipeAndDeleteRemovesTheChatAndItsMessages() throws Exception {
        JSONObject b = as(u()), a = as(u());
        chat(b, a, "one");
        chat(b, a, "two");
        ListView list = msgList();
        idleUntil(() -> list.getChildCount() == 3 && text(list.getChildAt(2)).endsWith("|two|2|"));
        ViewGroup row = (ViewGroup) list.getChildAt(2);
        // The drag starts 10 px in from the right edge at the row's middle and moves 400 px left,
        // which scrolls the row.
        drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2f, -400, 0);
        // The scrolled row shows its second child, whose first child is tapped.
        assertTrue(row.getScrollX() > 0);
        ((ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two fixed rows stay; the chat and its messages are gone from storage too.
        assertEquals(2, list.getCount());
        assertTrue(MessageManager.findChats().isEmpty());
        assertTrue(ChatMsg.findChatMsg(b.getLong("uid"), 0, 10).isEmpty());
    }

    @Test
    public void replyToMyThreadShowsInMessageBoxAndOpeningClearsTheBadge() throws Exception {
        JSONObject b = as(u()), a = as(u());
        String as = a.getString("sso"), bs = b.getString("sso");
        long g = TestSupport.group(as, "G", 0);
        long t = id(post(URLHelper.POST_THREAD_V1, as, "gid", "" + g, "content", "my trip", "attach", "[]"));
        // Main is created before B acts, so it is already running when the reply arrives.
        Main main = open(Main.class, new Intent(RuntimeEnvironment.getApplication(), Main.class)).get();
        post(URLHelper.JOIN_GROUP, bs, "gid", "" + g);
        post(URLHelper.POST_REPLY_V1, bs, "gid", "" + g, "tid", "" + t, "content", "nice trip");
        main.findViewById(R.id.groupTab).performClick();
        View box = main.findViewById(R.id.msgBox);
        // Opening the group tab shows the count as "1|" in msgBox.
        idleUntil(() -> "1|".equals(text(box)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // A short idle lets layout finish before positions are compared.
        assertTrue(main.findViewById(R.id.msgB).getRight() <= box.getLeft()); // the count sits after 消息

        // Opening the group messages lists B's reply with the thread's text, and the count then
        // shows nothing.
        main.findViewById(R.id.headGroupMsg).performClick();
        PushMsgActivity p = open(PushMsgActivity.class, started(main)).get();
        String rows = text(p.findViewById(R.id.groupMsgs));
        assertTrue(rows, rows.contains(b.getString("unick") + "|nice trip|") && rows.contains("|my trip|"));
        assertEquals("", text(box));
    }

    @Test
    public void agreeingToAJoinRequestDealsItKeepsItHandledAndTellsTheAsker() throws Exception {
        JSONObject b = as(u()), a = as(u());
        long g = TestSupport.group(a.getString("sso"), "Club", 1);
        post(URLHelper.JOIN_GROUP, b.getString("sso"), "gid", "" + g);
        ListView list = msgList();
        // The group-assistant row at child 1 ends with a count of 1 for B's request.
        idleUntil(() -> text(list.getChildAt(1)).endsWith("|1|"));
        shadowOf(list).performItemClick(1);
        Intent pi = started((Activity) list.getContext());
        PushMsgActivity p = open(PushMsgActivity.class, pi).get();
        ListView rows = p.findViewById(R.id.msgList);
        assertTrue(text(rows), text(rows).contains(b.getString("unick") + "请求加入你的圈子Club|同意|"));
        rows.getChildAt(0).findViewById(R.id.agree).performClick();
        // The test waits on the stored push_type 3 row, whose JSON gains "handle":1 once the
        // request is dealt.
        idleUntil(() -> new Select().from(Message.class).where("push_type=3").<Message>executeSingle().getMsg()
                .contains("\"handle\":1"));
        // The server must now count B as a member, and the row loses its count.
        assertTrue(post(URLHelper.getGroupRelation(g), b.getString("sso")).getJSONObject("results").getBoolean("isMember"));
        assertEquals("圈|圈子助手|", text(list.getChildAt(1)));
        // Opening the same intent again reads the stored row, which now shows the agreed state.
        ListView again = open(PushMsgActivity.class, pi).get().findViewById(R.id.msgList);
        assertTrue(text(again), text(again).contains("|已同意|"));
        // the asker finds the answer among the system messages
        as(b.getString("unick"));
        ListView bl = msgList();
        idleUntil(() -> text(bl.getChildAt(0)).endsWith("|1|"));
        shadowOf(bl).performItemClick(0);
        ListView sys = open(PushMsgActivity.class, started((Activity) bl.getContext())).get().findViewById(R.id.msgList);
        assertTrue(text(sys), text(sys).contains(a.getString("unick") + "已同意你加入圈子Club|"));
    }

    @Test
    public void aRecycledRequestRowShowsAndDealsOnlyItsOwnRequest() throws Exception {
        // A signs in last and owns the group; B and C each send a join request.
        JSONObject b = as(u()), c = as(u()), a = as(u());
        long g = TestSupport.group(a.getString("sso"), "Club", 1);
        post(URLHelper.JOIN_GROUP, b.getString("sso"), "gid", "" + g);
        post(URLHelper.JOIN_GROUP, c.getString("sso"), "gid", "" + g);
        ListView list = msgList();
        idleUntil(() -> text(list.getChildAt(1)).endsWith("|2|"));
        shadowOf(list).performItemClick(1);
        ListView rows = open(PushMsgActivity.class, started((Activity) list.getContext())).get().findViewById(R.id.msgList);
        View agreed = rows.getChildAt(0), pending = rows.getChildAt(1);
        // Which request lands in row 1 is not fixed, so the waiting asker is found from that row's
        // text.
        JSONObject waiting = text(pending).contains(b.getString("unick") + "请求") ? b : c;
        agreed.findViewById(R.id.agree).performClick();
        idleUntil(() -> new Select().from(Message.class).where("push_type=3").<Message>execute().stream()
                .anyMatch(m -> m.getMsg().contains("\"handle\":1")));
        // the agreed row takes the pending request: it reads 同意 again
        rows.getAdapter().getView(1, agreed, rows);
        assertEquals("同意", ((Button) agreed.findViewById(R.id.agree)).getText().toString());
        // the pending row takes the agreed request: a tap on its 已同意 deals nothing
        rows.getAdapter().getView(0, pending, rows);
        assertEquals("已同意", ((Button) pending.findViewById(R.id.agree)).getText().toString());
        // The tap on the rebound row must send nothing. The sleep gives any background request
        // real time to finish before the looper drains, and the waiting asker must still not be a
        // member.
        pending.findViewById(R.id.agree).performClick();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(post(URLHelper.getGroupRelation(g), waiting.getString("sso")).getJSONObject("results").getBoolean("isMember"));
    }
}

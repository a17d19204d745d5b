/*
 * Robolectric tests for a group's thread feed in GroupChatActivity, run against the server from
 * TestSupport. Each test first builds its data with direct posts (group(), user()). Then open()
 * starts the chat with the intent UIHelper.startGroupChat makes and idles until the RecyclerView
 * holds the expected number of rows. That count is the loaded threads plus two: row 0 is the group
 * head with its title and join button, and the row after the last thread holds the load-finish
 * footer. For example, a page of 10 threads gives 12 rows. The fields gcc, gca and rv hold the
 * current screen and are replaced on each open().
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.ChatThread;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.CameraImplActivity;
import com.pelvovik.mobile.ui.GifGuideActivity;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.ImageDetailActivity;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.NoteListActivity;
import com.pelvovik.mobile.ui.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;

/** A group's thread feed (GroupChatActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GroupFeedTest {
    /**
     * Session of the owner made by group(); first() reads the group's threads with it.
     */
    String ownerSso;
    /**
     * The controller is kept so newIntent can hand a second group's intent to the same activity.
     */
    ActivityController<GroupChatActivity> gcc;
    GroupChatActivity gca;
    RecyclerView rv;

    /** Another user makes a group open to everyone and posts threads "t1".."tN" in it. */
    long group(int threads) throws Exception {
        TestSupport.server();
        ownerSso = post(URLHelper.REGISTER, null, "user_name", "gfo" + System.nanoTime(), "password", "x")
                .getJSONObject("results").getString("sso");
        long gid = TestSupport.group(ownerSso, "G", 0);
        // The threads are posted t1 first, so tN is the newest and heads the feed.
        for (int i = 1; i <= threads; i++)
            post(URLHelper.POST_THREAD_V1, ownerSso, "gid", "" + gid, "content", "t" + i, "attach", "[]");
        return gid;
    }

    /** Signs in a new user, joining the group first when member is set. */
    String user(long gid, boolean member) throws Exception {
        String sso = TestSupport.signIn("gfu" + System.nanoTime()).getString("sso");
        // Without the join the user stays outside the group, which the join tests depend on.
        if (member)
            post(URLHelper.JOIN_GROUP, sso, "gid", "" + gid);
        return sso;
    }

    /** The intent that opens the group's chat, as UIHelper.startGroupChat makes it. */
    static Intent chat(long gid) {
        // A throwaway host lets startGroupChat run unchanged. The intent it starts is taken back
        // from the host's shadow instead of being launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        com.pelvovik.mobile.common.UIHelper.startGroupChat(host, gid);
        return shadowOf(host).getNextStartedActivity();
    }

    void open(long gid, int rows) {
        gcc = Robolectric.buildActivity(GroupChatActivity.class, chat(gid)).setup();
        gca = gcc.get();
        rv = gca.findViewById(R.id.mRecyclerView);
        idleUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        // One extra frame lets the rows lay out after the adapter count is reached.
        frame();
    }

    void frame() {
        // Advances the paused main looper by 200 ms of clock time, so posted layout and delayed
        // tasks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    View row(int pos) {
        frame();
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so callers
        // scroll far rows into view first.
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    String text(int pos) {
        // A thread row's text is the first child of its content group.
        return ((TextView) ((android.view.ViewGroup) row(pos).findViewById(R.id.content)).getChildAt(0)).getText().toString();
    }

    void send(String s) {
        EditText e = gca.findViewById(R.id.chatContent);
        e.setText(s);
        // This fires the IME send action, the same path as the keyboard's send key. In the tests,
        // an empty text still posts when an attachment is waiting.
        e.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /** The newest thread of the group as the server lists it. */
    JSONObject first(long gid) {
        try {
            // Page 0, size 10, newest first. The results field is a JSON string holding the array,
            // so it is parsed a second time.
            return new JSONArray(post(URLHelper.ThreadAll(gid, 0L, 10), ownerSso).getString("results")).getJSONObject(0);
        } catch (Exception e) {
            // The checked exceptions are wrapped so first() can be called inside idleUntil
            // lambdas.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void memberSeesNewestFirstAndNextPageOnScroll() throws Exception {
        long gid = group(12);
        user(gid, true);
        open(gid, 12);
        // Opening the chat starts GifGuideActivity first. Reading it here also takes it off the
        // started-activity queue.
        assertEquals(GifGuideActivity.class.getName(), shadowOf(gca).getNextStartedActivity().getComponent().getClassName());
        assertEquals("t12", text(1));
        assertEquals("t11", text(2));
        // Scrolling far past the end loads the next page: 12 threads plus head and footer gives 14
        // rows.
        rv.scrollBy(0, 100000);
        idleUntil(() -> rv.getAdapter().getItemCount() == 14);
        // The footer row and the last thread only get view holders once they are scrolled into
        // view.
        rv.scrollToPosition(13);
        assertEquals("t1", text(12));
        assertEquals(View.VISIBLE, row(13).findViewById(R.id.load_finish).getVisibility());
        // The footer row is 50 dp tall once the list is finished.
        assertEquals(DensityUtil.dip2px(gca, 50), row(13).getHeight());
        // All 12 threads are also cached locally as ChatThread rows for this gid.
        assertEquals(12, new Select().from(ChatThread.class).where("gid = ?", gid).execute().size());
    }

    @Test
    public void anotherGroupOpenedAfterScrollingShowsItsFirstPage() throws Exception {
        long a = group(12);
        user(a, true);
        open(a, 12);
        rv.scrollBy(0, 100000);
        idleUntil(() -> rv.getAdapter().getItemCount() == 14);
        long b = group(3);
        // The same activity is reused for group b after a scroll in group a. It must restart at
        // b's first page: 3 threads plus 2 gives 5 rows, with t3 at row 1 and t1 at row 3.
        gcc.newIntent(chat(b));
        idleUntil(() -> rv.getAdapter().getItemCount() == 5);
        assertEquals("t3", text(1));
        assertEquals("t1", text(3));
    }

    @Test
    public void loggedOutMemberLogsInFromThePromptThenPosts() throws Exception {
        long gid = group(1);
        String account = "gfu" + System.nanoTime() + "@t.example";
        // Membership is made on the server before signing out.
        post(URLHelper.JOIN_GROUP, TestSupport.signIn(account).getString("sso"), "gid", "" + gid);
        // The app is signed out here while the server still counts the user as a member.
        AppContext.clearLoginStatus("test");
        AppContext.initDB();
        open(gid, 3);
        // Tapping the text box while signed out starts LoginActivity, which the test then drives
        // with the same account.
        gca.findViewById(R.id.chatContent).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(gca).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.loginUserName)).setText(account);
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        idleUntil(login::isFinishing);
        // After login the feed is loaded again with the same 3 rows, and posting then works.
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        send("hi");
        idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("hi", first(gid).getString("content"));
    }

    @Test
    public void postTextItineraryAndNoteRefusingEmpty() throws Exception {
        long gid = group(1);
        String sso = user(gid, true);
        open(gid, 3);
        gca.findViewById(R.id.replyBtn).performClick();
        // An empty text box with no attachment is refused with a toast, and nothing is sent.
        assertEquals("内容为空", ShadowToast.getTextOfLatestToast());
        send("hello");
        idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("hello", text(1));
        assertEquals("hello", first(gid).getString("content"));
        // A successful send clears the text box.
        assertEquals("", ((EditText) gca.findViewById(R.id.chatContent)).getText().toString());
        // an itinerary from custom/list.htm, picked in the simple_list dialog
        long cid = TestSupport.server().api.addCustom(AppContext.getUid(), "trip");
        gca.findViewById(R.id.attachBtn).performClick();
        frame();
        // The note button keeps a nonzero width when the attach bar is laid out.
        assertTrue(gca.findViewById(R.id.noteSelect).getWidth() > 0); // the HOT badge leaves 游记 shown
        gca.findViewById(R.id.customSelect).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ListView lv = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.attachListSimple);
        // Picking the first itinerary arms it as the attachment, so the empty send that follows
        // still posts a thread.
        shadowOf(lv).performItemClick(0);
        send("");
        idleUntil(() -> rv.getAdapter().getItemCount() == 5);
        JSONObject at = first(gid).getJSONArray("attach").getJSONObject(0);
        // An itinerary goes out as attachment type 1, with the itinerary id as a string value.
        assertEquals(1, at.getInt("type"));
        assertEquals("" + cid, at.getString("value"));
        // a quick note handed back by NoteListActivity in select mode
        long nid = post(URLHelper.CREATE_QUICK_NOTE, sso, "title", "n", "content", "[]", "type", "2", "picCount", "0",
                "startTime", "1500000000", "endTime", "1500086400").getJSONObject("results").getLong("id");
        gca.findViewById(R.id.noteSelect).performClick();
        // The note button starts NoteListActivity for a result. The test builds that screen from
        // the captured intent and feeds its result back to the chat.
        Intent sel = shadowOf(gca).getNextStartedActivityForResult().intent;
        Activity notes = Robolectric.buildActivity(NoteListActivity.class, sel).setup().get();
        ListView nl = notes.findViewById(R.id.noteList);
        idleUntil(() -> nl.getAdapter().getCount() == 1);
        shadowOf(nl).performItemClick(0);
        shadowOf(gca).receiveResult(sel, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        send("");
        idleUntil(() -> rv.getAdapter().getItemCount() == 6);
        at = first(gid).getJSONArray("attach").getJSONObject(0);
        // A note goes out as attachment type 4, whose value is the note itself as a JSON string.
        // Its id and end time must come through unchanged.
        assertEquals(4, at.getInt("type"));
        JSONObject note = new JSONObject(at.getString("value"));
        assertEquals(nid, note.getLong("id"));
        assertEquals(1500086400, note.getLong("endTime"));
    }

    @Test
    public void headButtonsAndEmoji() throws Exception {
        long gid = group(0);
        user(gid, true);
        open(gid, 2);
        // Drains the GifGuideActivity start, so the next read returns the share screen.
        shadowOf(gca).getNextStartedActivity();
        gca.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(gca).getNextStartedActivity();
        assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
        assertEquals(URLHelper.group(gid), share.getStringExtra("page_url"));
        gca.findViewById(R.id.group_float_tab).performClick();
        assertEquals(URLHelper.groupActList(gid), shadowOf(gca).getNextStartedActivity().getStringExtra("page_url"));
        // settings page (2345), then the group is read again
        gca.findViewById(R.id.headGroupSetting).performClick();
        ShadowActivity.IntentForResult set = shadowOf(gca).getNextStartedActivityForResult();
        // The settings page is started with request code 2345. When it returns RESULT_OK, the chat
        // reads the group again, so the owner's rename to G2 shows in the head row.
        assertEquals(2345, set.requestCode);
        assertEquals(URLHelper.getGroupSetting(gid), set.intent.getStringExtra("page_url"));
        post(URLHelper.UPDATE_GROUP_V1, ownerSso, "gid", "" + gid, "name", "G2");
        shadowOf(gca).receiveResult(set.intent, Activity.RESULT_OK, null);
        idleUntil(() -> ((TextView) row(0).findViewById(R.id.groupTitle)).getText().toString().equals("G2"));
        // an emoji goes in at the cursor
        EditText e = gca.findViewById(R.id.chatContent);
        e.setText("ab");
        // With the cursor between a and b, the first face in the grid is inserted at the cursor
        // and not appended.
        e.setSelection(1);
        gca.findViewById(R.id.faceBtn).performClick();
        GridView faces = gca.findViewById(R.id.faceGrid);
        assertEquals(View.VISIBLE, faces.getVisibility());
        shadowOf(faces).performItemClick(0);
        assertEquals("a\uD83D\uDE04b", e.getText().toString());
    }

    @Test
    public void imageThreadReplyLikeUnlike() throws Exception {
        long gid = group(0);
        user(gid, true);
        open(gid, 2);
        gca.findViewById(R.id.attachBtn).performClick();
        gca.findViewById(R.id.imageSelect).performClick();
        Intent pick = shadowOf(gca).getNextStartedActivityForResult().intent;
        // The chat's image picker is CameraImplActivity. It is built from the captured intent so
        // its capture button can be used.
        CameraImplActivity cam = Robolectric.buildActivity(CameraImplActivity.class, pick).setup().get();
        cam.findViewById(R.id.captureImage).performClick();
        // the system camera writes the photo where it was asked to
        Intent shot = shadowOf(cam).getNextStartedActivity();
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 300x200 JPEG to the EXTRA_OUTPUT path, as the camera would, before the camera
        // result is delivered.
        try (FileOutputStream f = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, null);
        assertTrue(cam.isFinishing());
        // The camera's own result is handed back to the chat, which then sends the photo with the
        // text.
        shadowOf(gca).receiveResult(pick, shadowOf(cam).getResultCode(), shadowOf(cam).getResultIntent());
        send("photo");
        idleUntil(() -> rv.getAdapter().getItemCount() == 3);
        JSONObject t = first(gid);
        JSONObject at = t.getJSONArray("attach").getJSONObject(0);
        // An image goes out as attachment type 3, with the uploaded image's URL as the value. The
        // URL's path must exist on the server.
        assertEquals(3, at.getInt("type"));
        String url = at.getString("value");
        assertTrue(url, url.startsWith("http://img.app.example/group/" + gid + "/"));
        assertNotNull(TestSupport.server().image(Uri.parse(url).getPath()));
        // the image opens big
        row(1).findViewById(R.id.imageView).performClick();
        Intent big = shadowOf(gca).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), big.getComponent().getClassName());
        assertEquals(url, big.getStringExtra("img"));
        // reply to the thread, then refuse a reply to my own reply
        row(1).findViewById(R.id.toReply).performClick();
        frame();
        send("nice");
        idleUntil(() -> first(gid).optInt("comment_count") == 1);
        idleUntil(() -> ((TextView) row(1).findViewById(R.id.replyNum)).getText().toString().equals("1"));
        assertTrue(((TextView) row(1).findViewById(R.id.replyC)).getText().toString().startsWith("nice"));
        // Tapping one's own reply is refused with a toast.
        row(1).findViewById(R.id.replyC).performClick();
        frame();
        assertEquals("不能对自己评论", ShadowToast.getTextOfLatestToast());
        // like, then unlike
        row(1).findViewById(R.id.toLike).performClick();
        idleUntil(() -> ((TextView) row(1).findViewById(R.id.likeNum)).getText().toString().equals("1"));
        assertEquals(1, first(gid).getInt("like_count"));
        row(1).findViewById(R.id.toLike).performClick();
        idleUntil(() -> ((TextView) row(1).findViewById(R.id.likeNum)).getText().toString().equals("0"));
        assertEquals(0, first(gid).getInt("like_count"));
    }

    @Test
    public void nonMemberJoinsFromTheHeadThenPosts() throws Exception {
        long gid = group(1);
        user(gid, false);
        open(gid, 3);
        View join = row(0).findViewById(R.id.joinGroup);
        assertEquals(View.VISIBLE, join.getVisibility());
        // Before joining, sending is refused with a toast and nothing is posted.
        send("hi");
        assertEquals("请加入圈子再发言", ShadowToast.getTextOfLatestToast());
        join.performClick();
        // The join button hides once the open group accepts the user, and sending then posts.
        idleUntil(() -> row(0).findViewById(R.id.joinGroup).getVisibility() == View.GONE);
        send("hi");
        idleUntil(() -> rv.getAdapter().getItemCount() == 4);
        assertEquals("hi", first(gid).getString("content"));
    }

    /** Touches v at its middle and lets go, as a finger does. */
    void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        frame();
    }

    @Test
    public void aRecycledRowWithLikesOpensNoPopupForTheThreadItShowedBefore() throws Exception {
        long gid = group(2);
        // The owner likes the newest thread, t2, so only t2 has a like.
        post(URLHelper.likeThread(), ownerSso, "gid", "" + gid, "tid", "" + first(gid).getLong("tid"));
        user(gid, true);
        open(gid, 4);
        // t1 has no likes or replies: tapping its content opens the like/reply popup
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(2);
        tap(h.itemView.findViewById(R.id.content));
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        pop.dismiss();
        // the same row now shows the liked t2, whose bar is inline: its content opens nothing
        rv.getAdapter().onBindViewHolder(h, 1);
        frame();
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.threadOpHolder).getVisibility());
        tap(h.itemView.findViewById(R.id.content));
        // No new popup was made, so the latest one is still the dismissed one from t1.
        assertSame(pop, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void joinRefusedByTheServerLeavesTheGroupUnjoined() throws Exception {
        long gid = group(1);
        user(gid, false);
        open(gid, 3);
        // Keeps the user id and nick but swaps in a session token the server does not know.
        AppContext.setLoginStatus("expired", AppContext.getUid(), AppContext.getUnick()); // a session the server has dropped
        row(0).findViewById(R.id.joinGroup).performClick();
        idleUntil(() -> "申请失败".equals(ShadowToast.getTextOfLatestToast()));
        // A refused join leaves the join button shown and sends the user to LoginActivity.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.joinGroup).getVisibility());
        assertEquals(LoginActivity.class.getName(), shadowOf(gca).getNextStartedActivity().getComponent().getClassName());
    }
}

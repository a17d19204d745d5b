/*
 * Robolectric tests that drive the note screens against a server from TestSupport and check both
 * the views and the server's records. The helpers share one pattern: every action is followed by
 * waitFor, which advances the main looper in 50 ms steps until a condition holds, so delayed posts
 * and uploads finish before the next assertion. open builds an activity from an intent and idles
 * once. next takes started intents off Robolectric's record, so a test can chain screens by hand:
 * it opens the next activity and hands its result back with receiveResult. The tests cover
 * writing, previewing and publishing a note, refusing an incomplete note, opening, selecting and
 * deleting notes, picking photos from an album, and the share dialog.
 */
package com.pelvovik.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.bean.Note;
import com.pelvovik.mobile.bean.PhotoAlbum;
import com.pelvovik.mobile.common.MD5Generator;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.AlbumListActivity;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.MultiPhotoSelectActivity;
import com.pelvovik.mobile.ui.NoteListActivity;
import com.pelvovik.mobile.ui.PreviewQuickNoteActivity;
import com.pelvovik.mobile.ui.ShareDialog;
import com.pelvovik.mobile.ui.ShareNoteActivity;
import com.pelvovik.mobile.ui.WebViewActivity;
import com.pelvovik.mobile.ui.WriteQuickNoteActivity;
import com.pelvovik.mobile.widget.NWebView;
import com.pelvovik.mobile.widget.TagView;

import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /** Waits as idleUntil does, letting the looper's clock run on (delayed posts, layout frames). */
    static void waitFor(BooleanSupplier c) {
        // Each check first moves the looper clock on by 50 ms and then asks the condition. A task
        // posted with a 2 s delay therefore runs after about 40 checks, which a plain idle without
        // a clock step would never reach.
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return c.getAsBoolean();
        });
    }

    static <A extends Activity> ActivityController<A> open(Class<A> c, Intent i) {
        // setup() takes the activity through create, start, resume and visible. The single waitFor
        // step then lets work posted during creation run before the caller looks at views.
        ActivityController<A> a = Robolectric.buildActivity(c, i).setup();
        waitFor(() -> true);
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The idle step after the click lets handlers posted by the click run, so callers can read
        // the resulting toast or started intent at once.
        waitFor(() -> true);
    }

    static void pick(ViewGroup list, int pos) {
        // This works only for AbsListView subclasses such as ListView and GridView, and getChildAt
        // only returns laid-out rows, so pos must be visible. Unlike click, it does not idle
        // afterwards.
        AbsListView l = (AbsListView) list;
        l.performItemClick(l.getChildAt(pos), pos, l.getAdapter().getItemId(pos));
    }

    /** The activity started last (Robolectric keeps started intents as a stack). */
    static Intent next(Activity a) {
        // Each call consumes one intent, so a second call gives an earlier start or null. A test
        // that expects nothing to start can assert null.
        return shadowOf(a).getNextStartedActivity();
    }

    /** Picks the first two photos of the album that MultiPhotoSelectActivity opens with, and confirms. */
    static void pickTwo(Activity from) {
        // The same intent object is passed to receiveResult below, so the result matches the
        // caller's pending request.
        Intent req = next(from);
        Activity mps = open(MultiPhotoSelectActivity.class, req).get();
        pick(mps.findViewById(R.id.gridview), 0);
        pick(mps.findViewById(R.id.gridview), 1);
        click(mps, R.id.finishChoose);
        // Hands the picker's result back to the caller as its activity result, as the system would
        // after the picker finishes.
        shadowOf(from).receiveResult(req, Activity.RESULT_OK, shadowOf(mps).getResultIntent());
    }

    @Test
    public void writeWithPhotosAndTagPreviewPublish() throws Exception {
        // The nanoTime suffix gives every run its own user, so notes and groups from other tests
        // do not show in the counts asserted here.
        JSONObject me = TestSupport.signIn("note" + System.nanoTime());
        String sso = me.getString("sso");
        long uid = me.getLong("uid");
        long gid = TestSupport.group(sso, "海岛", 0);
        AppContext.currentGid = gid; // as opening the group's chat sets it
        String a = TestSupport.photo("a" + uid);
        // b is created after a, so the gallery lists it first. Picking grid positions 0 and 1
        // therefore yields this order, which the preview's img extra must match.
        List<String> paths = List.of(TestSupport.photo("b" + uid), a); // newest first
        MD5Generator md5 = new MD5Generator();

        // "my notes" is empty; it indexes the gallery after 2 s; its empty view writes a note
        Activity list = open(NoteListActivity.class, null).get();
        waitFor(() -> list.findViewById(R.id.noteEmpty).getVisibility() == View.VISIBLE);
        // The two Image rows appear only after the delayed gallery indexing. About forty 50 ms
        // steps pass before this can hold.
        waitFor(() -> new Select().from(Image.class).execute().size() == 2);
        click(list, R.id.noteEmpty);
        // This intent is kept and reused twice: to reopen the editor so the draft is restored, and
        // after publishing to see that the draft is empty.
        Intent write = next(list);
        ActivityController<WriteQuickNoteActivity> wc = open(WriteQuickNoteActivity.class, write);
        Activity w = wc.get();
        ((EditText) w.findViewById(R.id.noteTitle)).setText("海边");
        click(w, R.id.addNotePhoto);
        pickTwo(w);
        ViewGroup holder = w.findViewById(R.id.noteHolder);
        assertEquals(2, holder.getChildCount());
        // Hidden progress views mark both uploads as done. Only then does the server hold each
        // photo under /note/uid/ plus the MD5 of its local path.
        waitFor(() -> holder.getChildAt(0).findViewById(R.id.progressHolder).getVisibility() == View.GONE
                && holder.getChildAt(1).findViewById(R.id.progressHolder).getVisibility() == View.GONE);
        for (String p : paths)
            assertNotNull(TestSupport.server().image("/note/" + uid + "/" + md5.generate(p)));

        AutoCompleteTextView tag = holder.getChildAt(0).findViewById(R.id.addTag);
        tag.requestFocus();
        tag.setText("日落");
        waitFor(() -> tag.getAdapter().getCount() == 1); // the typed text is the suggestion
        tag.showDropDown();
        // The drop-down shows in a popup window, so its list is found through the application's
        // latest popup rather than the activity's views.
        ListView drop = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        waitFor(() -> drop.getChildCount() == 1);
        pick(drop, 0);
        ViewGroup tags = holder.getChildAt(0).findViewById(R.id.tagsHolder);
        assertEquals("日落", ((TagView) tags.getChildAt(0)).getText().toString());

        // leaving the screen keeps the draft: title, both photos and the tag come back
        wc.pause().stop().destroy();
        // The editor is reopened without saved instance state, so the title, photos and tag seen
        // here must come from the stored draft.
        wc = open(WriteQuickNoteActivity.class, write);
        w = wc.get();
        assertEquals("海边", ((EditText) w.findViewById(R.id.noteTitle)).getText().toString());
        ViewGroup again = w.findViewById(R.id.noteHolder);
        assertEquals(2, again.getChildCount());
        ViewGroup tags2 = again.getChildAt(0).findViewById(R.id.tagsHolder);
        // The restored tag view appears only later, hence the wait. Its tag object holds the text.
        waitFor(() -> tags2.getChildCount() == 1);
        assertEquals("日落", ((TagView) tags2.getChildAt(0)).getTag());

        click(w, R.id.cancelBtn); // 预览
        Intent preview = next(w);
        assertEquals(paths, preview.getStringArrayListExtra("img"));
        assertTrue(preview.getStringExtra("note_content").contains("日落"));
        // The editor is paused as it would be behind the preview screen.
        wc.pause();
        Activity pq = open(PreviewQuickNoteActivity.class, preview).get();
        assertTrue(shadowOf(((NWebView) pq.findViewById(R.id.webView)).getWebView()).getLastLoadedUrl().startsWith("https://"));
        click(pq, R.id.cancelBtn); // 下一步
        Activity share = open(ShareNoteActivity.class, next(pq)).get();
        click(share, R.id.cancelBtn); // 发布
        // Publishing waits on the server, so the chat screen starts some time after the click.
        waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
        Intent chat = next(share);
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(gid, chat.getLongExtra("gid", 0));

        // Reads the newest of the user's notes from the server, which must be the one just
        // published.
        JSONObject note = TestSupport.post(URLHelper.getPersonalNotes(0, 10), sso).getJSONObject("results")
                .getJSONArray("details").getJSONObject(0);
        assertEquals("海边", note.getString("title"));
        assertEquals(2, note.getInt("picCount"));
        for (String p : paths)
            assertTrue(note.getString("content").contains(md5.generate(p)));
        long nid = note.getLong("id");
        // The group's thread must hold exactly one entry whose attachment names the new note's id.
        // Checked exceptions inside the lambda become AssertionError, because BooleanSupplier
        // cannot throw them.
        waitFor(() -> {
            try {
                JSONArray t = TestSupport.post(URLHelper.ThreadAll(gid, 0L, 10), sso).getJSONArray("results");
                return t.length() == 1 && t.getJSONObject(0).getJSONArray("attach").getJSONObject(0)
                        .getString("value").contains("\"id\":" + nid);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // the draft is gone, and the note shows in "my notes"
        Activity fresh = open(WriteQuickNoteActivity.class, write).get();
        // The same write intent now opens an empty editor, so publishing cleared the draft.
        assertEquals("", ((EditText) fresh.findViewById(R.id.noteTitle)).getText().toString());
        assertEquals(0, ((ViewGroup) fresh.findViewById(R.id.noteHolder)).getChildCount());
        Activity mine = open(NoteListActivity.class, null).get();
        ListView notes = mine.findViewById(R.id.noteList);
        waitFor(() -> notes.getAdapter().getCount() == 1);
        assertEquals(nid, ((Note) notes.getAdapter().getItem(0)).getId());
    }

    @Test
    public void previewRefusesNoteWithoutTitleOrPhoto() throws Exception {
        TestSupport.signIn("bare" + System.nanoTime());
        Activity w = open(WriteQuickNoteActivity.class, null).get();
        // The first click has an empty title and the second has a title but no photo. Each shows
        // its own toast, and no preview is started.
        click(w, R.id.cancelBtn);
        assertEquals("标题为空", ShadowToast.getTextOfLatestToast());
        ((EditText) w.findViewById(R.id.noteTitle)).setText("海边");
        click(w, R.id.cancelBtn);
        assertEquals("游记总得有图片吧", ShadowToast.getTextOfLatestToast());
        assertNull(next(w));
    }

    @Test
    public void myNotesOpenSelectAndDelete() throws Exception {
        JSONObject me = TestSupport.signIn("mine" + System.nanoTime());
        String sso = me.getString("sso");
        for (String t : new String[]{"一", "二"})
            TestSupport.post(URLHelper.CREATE_QUICK_NOTE, sso, "title", t, "content", "[]", "type", "2", "picCount", "0");
        ListView list = open(NoteListActivity.class, null).get().findViewById(R.id.noteList);
        waitFor(() -> list.getAdapter().getCount() == 2);
        Note newest = (Note) list.getAdapter().getItem(0);
        assertEquals("二", newest.getTitle());

        pick(list, 0);
        // The list's context is the NoteListActivity that holds it, whose started intents record
        // the tap.
        Intent page = next((Activity) list.getContext());
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(URLHelper.getQuickNote(newest.getId(), false), page.getStringExtra("page_url"));

        // in select mode a tap hands the note back
        Activity sel = open(NoteListActivity.class, new Intent(RuntimeEnvironment.getApplication(), NoteListActivity.class)
                .setAction("com.pelvovik.mobile.selectNote")).get();
        ListView sl = sel.findViewById(R.id.noteList);
        waitFor(() -> sl.getAdapter().getCount() == 2);
        pick(sl, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
        assertEquals("一", ((Note) shadowOf(sel).getResultIntent().getSerializableExtra("com.pelvovik.mobile.selectNote")).getTitle());

        // long press, "删除游记"
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, newest.getId());
        View pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("删除游记", ((TextView) pop.findViewById(R.id.saveImg)).getText().toString());
        pop.findViewById(R.id.saveImg).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        JSONArray left = TestSupport.post(URLHelper.getPersonalNotes(0, 10), sso).getJSONObject("results").getJSONArray("details");
        assertEquals(1, left.length());
        assertEquals("一", left.getJSONObject(0).getString("title"));
    }

    @Test
    public void pickTwoPhotosInAlbumScreen() throws Exception {
        long n = System.nanoTime();
        for (int i = 0; i < 3; i++)
            TestSupport.photo("p" + n + i);
        // The album picker is opened in multi-select mode directly, without a calling screen.
        Intent req = new Intent(RuntimeEnvironment.getApplication(), MultiPhotoSelectActivity.class)
                .putExtra("album_can_select", -1).putExtra("album_is_multi_select", true);
        Activity mps = open(MultiPhotoSelectActivity.class, req).get();
        click(mps, R.id.actionBack); // 相册
        // The back button starts the album list for a result. That request intent is later
        // answered with the chosen album.
        Intent ask = shadowOf(mps).getNextStartedActivityForResult().intent;
        Activity albums = open(AlbumListActivity.class, ask).get();
        ListView al = albums.findViewById(R.id.album_listview);
        assertEquals("最近的照片", ((PhotoAlbum) al.getAdapter().getItem(0)).getName());
        // Position 0 is the recent-photos album, and position 1 is taken here. Its count is
        // reported as the string "3".
        pick(al, 1);
        Intent chosen = shadowOf(albums).getResultIntent();
        PhotoAlbum album = (PhotoAlbum) chosen.getSerializableExtra("album");
        assertEquals("3", album.getCount());
        shadowOf(mps).receiveResult(ask, Activity.RESULT_OK, chosen);
        waitFor(() -> true);
        GridView grid = mps.findViewById(R.id.gridview);
        // Taps 0, 1 and 2 select three photos, and a second tap on 2 clears it again. That leaves
        // two, as the button label and the result show.
        for (int p : new int[]{0, 1, 2, 2})
            pick(grid, p);
        assertEquals("确定(2)", ((TextView) mps.findViewById(R.id.finishChoose)).getText().toString());
        click(mps, R.id.finishChoose);
        ArrayList<String> got = shadowOf(mps).getResultIntent().getStringArrayListExtra("img");
        // The result lists paths in the order they were selected: album entries 0 then 1.
        assertEquals(List.of(album.getBitList().get(0).getPath(), album.getBitList().get(1).getPath()), got);
    }

    @Test
    public void shareDialogWeixinNotInstalledQqNotSent() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ShareDialog.class).putExtra("page_url", URLHelper.getQuickNote(1, false));
        ShareDialog d = open(ShareDialog.class, i).get();
        GridView grid = d.findViewById(R.id.shareGrid);
        // With no WeChat app, the first cell only shows a toast and the dialog stays open.
        grid.getChildAt(0).performClick(); // 微信
        assertEquals("你尚未安装微信", ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        grid.getChildAt(2).performClick(); // QQ: the stand-in reports it not sent
        // The third cell finishes the dialog without a second toast, so the one toast counted is
        // the WeChat one.
        assertTrue(d.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}

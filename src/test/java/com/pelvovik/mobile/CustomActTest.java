/*
 * Robolectric tests for creating a group activity, from the form in CreateCustomActActivity
 * through the preview in PreviewCustomActActivity to what the server stores. Each test signs in a
 * new user through TestSupport, drives the screens' views, and then checks the started intents,
 * the toasts and the server's data. The helpers open, click, next, pickTwo and waitFor come from
 * NotesTest by static import. AppContext.currentGid is global state, so the tests that upload
 * photos set it to the new group before opening the form.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.NotesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.common.MD5Generator;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.AlbumListActivity;
import com.pelvovik.mobile.ui.CreateCustomActActivity;
import com.pelvovik.mobile.ui.GroupActList;
import com.pelvovik.mobile.ui.PreviewCustomActActivity;
import com.pelvovik.mobile.ui.WebViewActivity;
import com.pelvovik.mobile.widget.NWebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomActTest {

    @Test
    public void createActivityWithTwoPhotosForGroup() throws Exception {
        // System.nanoTime keeps the account name unique among tests in the same run, so each test
        // works with a user of its own.
        long uid = TestSupport.signIn("act" + System.nanoTime()).getLong("uid");
        // The later URLs, upload paths and list lookups in this test are all built from this group
        // id.
        long gid = TestSupport.group(AppContext.getSso(), "山野", 0);
        AppContext.currentGid = gid; // as opening the group's chat sets it
        String a = TestSupport.photo("c" + uid);
        // The list is in the picker's newest-first order, which is also the order the loop below
        // expects the server's imgs field to use.
        List<String> paths = List.of(TestSupport.photo("d" + uid), a); // newest first
        AlbumListActivity.scanAllandPersist(); // the gallery index the group chat starts
        // Waiting for exactly two Image rows ensures both photos are in the gallery index before
        // the form is opened.
        waitFor(() -> new Select().from(Image.class).execute().size() == 2);

        Activity c = open(CreateCustomActActivity.class, null).get();
        ((EditText) c.findViewById(R.id.actTitle)).setText("徒步");
        ((EditText) c.findViewById(R.id.maxNum)).setText("10");
        // Opens the photo picker; pickTwo then makes the two-photo selection.
        click(c, R.id.addNotePhoto);
        pickTwo(c);
        ViewGroup holder = c.findViewById(R.id.noteHolder);
        // Each picked photo gets a row in noteHolder with its own progress view. Both views going
        // GONE is taken as both uploads being done before the test moves on to the preview.
        waitFor(() -> holder.getChildAt(0).findViewById(R.id.progressHolder).getVisibility() == View.GONE
                && holder.getChildAt(1).findViewById(R.id.progressHolder).getVisibility() == View.GONE);
        click(c, R.id.cancelBtn); // 预览
        // The preview intent carries the form. u_limit is read back with 0 as the default, so a
        // missing extra fails the check instead of passing.
        Intent preview = next(c);
        assertEquals(10, preview.getIntExtra("u_limit", 0));
        Activity p = open(PreviewCustomActActivity.class, preview).get();
        assertTrue(shadowOf(((NWebView) p.findViewById(R.id.webView)).getWebView()).getLastLoadedUrl().startsWith("https://"));
        click(p, R.id.cancelBtn); // 发布
        // Publishing answers asynchronously, so the test waits for the next started activity
        // before reading it.
        waitFor(() -> shadowOf(p).peekNextStartedActivity() != null);
        Intent page = next(p);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(URLHelper.groupActList(gid), page.getStringExtra("page_url"));

        // Uploaded photos are stored under /group/<gid>/ plus the MD5Generator value of the local
        // path, so each photo is looked up by that key.
        MD5Generator md5 = new MD5Generator();
        List<String> md5s = new ArrayList<>();
        for (String path : paths) {
            md5s.add(md5.generate(path));
            assertNotNull(TestSupport.server().image("/group/" + gid + "/" + md5.generate(path)));
        }
        // With a new group, the activity just published is entry 0 of the list.
        JSONObject act = TestSupport.post(URLHelper.GroupActivityList(gid), null).getJSONArray("results").getJSONObject(0);
        // imgs joins the keys with underscores in picking order. For example, the photos d then c
        // give key(d) + "_" + key(c).
        assertEquals(String.join("_", md5s), act.getString("imgs"));
        assertEquals(10, act.getInt("u_limit"));

        // GroupActList is opened directly with the gid extra, and its activityHolder should fill
        // with a single row showing the title.
        Intent list = new Intent(RuntimeEnvironment.getApplication(), GroupActList.class).putExtra("gid", gid);
        ViewGroup acts = open(GroupActList.class, list).get().findViewById(R.id.activityHolder);
        waitFor(() -> acts.getChildCount() == 1);
        assertEquals("徒步", ((TextView) acts.getChildAt(0).findViewById(R.id.theme)).getText().toString());
    }

    @Test
    public void photosNotYetInTheGalleryIndexUpload() throws Exception {
        // This test does the same upload without scanAllandPersist, so the photos are missing from
        // the Image table and must still reach the server.
        long uid = TestSupport.signIn("actnew" + System.nanoTime()).getLong("uid");
        long gid = TestSupport.group(AppContext.getSso(), "山野", 0);
        AppContext.currentGid = gid;
        String a = TestSupport.photo("g" + uid);
        List<String> paths = List.of(TestSupport.photo("h" + uid), a); // taken after the last gallery scan
        Activity c = open(CreateCustomActActivity.class, null).get();
        click(c, R.id.addNotePhoto);
        pickTwo(c);
        ViewGroup holder = c.findViewById(R.id.noteHolder);
        waitFor(() -> holder.getChildAt(0).findViewById(R.id.progressHolder).getVisibility() == View.GONE
                && holder.getChildAt(1).findViewById(R.id.progressHolder).getVisibility() == View.GONE);
        for (String path : paths)
            assertNotNull(TestSupport.server().image("/group/" + gid + "/" + new MD5Generator().generate(path)));
    }

    @Test
    public void previewRefusesNoTitleOrZeroLimitUnlessUnlimited() throws Exception {
        TestSupport.signIn("actno" + System.nanoTime());
        Activity c = open(CreateCustomActActivity.class, null).get();
        click(c, R.id.cancelBtn);
        assertEquals("标题为空", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.actTitle)).setText("徒步");
        ((EditText) c.findViewById(R.id.maxNum)).setText("0");
        click(c, R.id.cancelBtn);
        assertEquals("参与人数必须大于0", ShadowToast.getTextOfLatestToast());
        ((EditText) c.findViewById(R.id.maxNum)).setText("99999999999");
        click(c, R.id.cancelBtn);
        assertEquals("参与人数过多", ShadowToast.getTextOfLatestToast());
        ((CheckBox) c.findViewById(R.id.chkBox)).setChecked(true); // 不限: the limit passes, the photo check refuses
        click(c, R.id.cancelBtn);
        assertEquals("请至少添加一张图片", ShadowToast.getTextOfLatestToast());
        // No check passed, so no screen was started.
        assertNull(next(c));
    }

    @Test
    public void publishToAGroupNotJoinedShowsServerMessage() throws Exception {
        // The group belongs to another user. The guest who signs in next is not a member, so the
        // server refuses the activity and its message appears as a toast.
        long gid = TestSupport.group(TestSupport.signIn("owner" + System.nanoTime()).getString("sso"), "山野", 0);
        TestSupport.signIn("guest" + System.nanoTime());
        // The intent hands the preview its inputs directly, with a single image entry "x", so the
        // form and uploads are skipped.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PreviewCustomActActivity.class).putExtra("gid", gid)
                .putExtra("note_title", "徒步").putExtra("note_content", "[]").putExtra("u_limit", 10)
                .putStringArrayListExtra("img", new ArrayList<>(List.of("x")));
        Activity p = open(PreviewCustomActActivity.class, i).get();
        click(p, R.id.cancelBtn);
        waitFor(() -> ("创建活动失败没有加入圈子").equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(p));
    }

    @Test
    public void endDatePickerOpensAfterAStartOfTodayAndTakesALaterDay() throws Exception {
        TestSupport.signIn("actdate" + System.nanoTime());
        Activity c = open(CreateCustomActActivity.class, null).get();
        Calendar today = Calendar.getInstance();
        click(c, R.id.startDate);
        DatePickerDialog start = (DatePickerDialog) ShadowDialog.getLatestDialog();
        start.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        start.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(c, R.id.endDate);
        DatePickerDialog end = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The end picker must be a separate dialog and not the start picker shown again.
        assertNotSame(start, end);
        Calendar later = (Calendar) today.clone();
        later.add(Calendar.DAY_OF_MONTH, 3);
        end.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition just lets queued main-thread work run before the text view is
        // read.
        waitFor(() -> true);
        // Calendar.MONTH is 0-based, so January (0) is written as 1. None of the fields is
        // zero-padded.
        assertEquals(later.get(Calendar.YEAR) + "-" + (later.get(Calendar.MONTH) + 1) + "-"
                + later.get(Calendar.DAY_OF_MONTH), ((TextView) c.findViewById(R.id.endDate)).getText().toString());
    }
}

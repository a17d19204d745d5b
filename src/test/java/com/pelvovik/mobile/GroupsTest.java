/*
 * Robolectric tests for the groups tab in Main, for group creation with CreateGroupActivity and
 * the camera-and-crop flow of CameraImplActivity, and for the GroupActList screen. The tests sign
 * in new users with account() and set up groups and memberships by posting to the server directly.
 * They then drive the screens and compare what is shown with what the server returns. main() and
 * actList() open screens the way the app does and wait for their first loads. Several tests stop
 * and restart AppContext's request queue so that answers arrive only after a chosen step.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static com.pelvovik.mobile.TestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.CameraImplActivity;
import com.pelvovik.mobile.ui.CreateGroupActivity;
import com.pelvovik.mobile.ui.GroupActList;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.PublishActivity;
import com.pelvovik.mobile.widget.NWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static String account() {
        // The nanoTime suffix gives a fresh account name on each call.
        return "grp" + System.nanoTime() + "@t.example";
    }

    private static JSONObject relation(JSONObject user, long gid) throws Exception {
        // Reads the group relation as the given user; the tests check its isMember flag.
        return post(URLHelper.getGroupRelation(gid), user.getString("sso")).getJSONObject("results");
    }

    /** Main (its group tab) once the tab shows my groups from the server. */
    private static Main main() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // The tab is ready once the swipe layout exists, the list has an adapter and no refresh is
        // running.
        idleUntil(() -> {
            SwipeRefreshLayout s = m.findViewById(R.id.swipe);
            return s != null && ((ListView) m.findViewById(R.id.listView)).getAdapter() != null && !s.isRefreshing();
        });
        return m;
    }

    /** GroupActList as UIHelper.startActList opens it from a screen. */
    private static GroupActList actList(long gid) {
        // A throwaway activity lets startActList build the real intent, which then starts
        // GroupActList.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        UIHelper.startActList(from, gid);
        return Robolectric.buildActivity(GroupActList.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static Group row(ListView lv, int i) {
        // getItemAtPosition can be null at some positions; the joined-group test expects null at
        // position 1 when the user has created no group.
        return (Group) lv.getItemAtPosition(i);
    }

    @Test
    public void newGroupWithAvatarShowsUnderCreated() throws Exception {
        TestSupport.signIn(account());
        Main m = main();
        ListView lv = m.findViewById(R.id.listView);
        // The header flipper shows child 1 while the user has no group and child 0 once a created
        // group is listed.
        assertEquals(1, ((ViewFlipper) m.findViewById(R.id.header)).getDisplayedChild());
        m.findViewById(R.id.createGroup).performClick();
        Intent create = shadowOf(m).getNextStartedActivityForResult().intent;
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class, create).setup().get();
        ((EditText) c.findViewById(R.id.groupName)).setText("山行");
        ((EditText) c.findViewById(R.id.groupBrief)).setText("周末爬山");

        c.findViewById(R.id.groupTakePhoto).performClick();
        Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
        CameraImplActivity cam = Robolectric.buildActivity(CameraImplActivity.class, pick).setup().get();
        cam.findViewById(R.id.captureImage).performClick();
        // the camera app writes its photo to EXTRA_OUTPUT, the crop app answers the cropped bitmap
        Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
        // The camera screen first asks the system camera for a photo written to EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // A 640x480 JPEG is written where the camera was told to save the photo.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        // After the capture result, the screen asks a crop app to cut the photo it wrote.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop answer is a 160x160 scaled copy of the saved photo, returned in the data extra.
        Bitmap cut = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), 160, 160, true);
        shadowOf(cam).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cut));
        assertTrue(cam.isFinishing());
        // The camera's result is passed on with no data, so the group form must get the bitmap
        // some other way than the intent.
        shadowOf(c).receiveResult(pick, shadowOf(cam).getResultCode(), null);

        c.findViewById(R.id.registerBtn).performClick();
        idleUntil(c::isFinishing);
        // The form finishes with result code 4660 after creating the group, and Main reloads its
        // list on that code.
        assertEquals(4660, shadowOf(c).getResultCode());
        shadowOf(m).receiveResult(create, 4660, null);
        idleUntil(() -> lv.getCount() > 1 && row(lv, 1) != null && row(lv, 1).getName().equals("山行"));
        assertEquals(0, ((ViewFlipper) m.findViewById(R.id.header)).getDisplayedChild());
        byte[] logo = TestSupport.server().image("/group/" + row(lv, 1).getLogo());
        // The uploaded logo is the cropped bitmap, 160 pixels wide.
        assertEquals(160, BitmapFactory.decodeByteArray(logo, 0, logo.length).getWidth());
    }

    @Test
    public void cropAsksTheCallersSizeAndKeepsThePhotoWhenCropAnswersNoData() throws Exception {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), CameraImplActivity.class)
                .putExtra("crop", "true").putExtra("outputX", 240).putExtra("outputY", 240);
        CameraImplActivity cam = Robolectric.buildActivity(CameraImplActivity.class, pick).setup().get();
        cam.findViewById(R.id.captureImage).performClick();
        Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        // The caller's outputX and outputY, 240 each, are passed through to the crop request.
        assertEquals(240, crop.getIntExtra("outputX", 0));
        assertEquals(240, crop.getIntExtra("outputY", 0));
        shadowOf(cam).receiveResult(crop, Activity.RESULT_OK, null); // a crop app that answers no data
        assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
        // With no crop data, AppContext.bitmapTemp holds the uncropped 640-wide photo, and the
        // result is still RESULT_OK.
        assertEquals(640, AppContext.bitmapTemp.getWidth());
    }

    @Test
    public void nameOrBriefOutOfBoundsIsRefused() throws Exception {
        JSONObject me = TestSupport.signIn(account());
        CreateGroupActivity c = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        EditText name = c.findViewById(R.id.groupName), brief = c.findViewById(R.id.groupBrief);
        View btn = c.findViewById(R.id.registerBtn);
        name.setText("x");
        // A one-character name leaves the button disabled.
        assertFalse(btn.isEnabled());
        // A 51-character name enables the button but is refused with a toast on click; 50
        // characters is accepted.
        name.setText(new String(new char[51]).replace('\0', 'n'));
        brief.setText("ok");
        assertTrue(btn.isEnabled());
        btn.performClick();
        assertEquals("圈子名过长", ShadowToast.getTextOfLatestToast());
        name.setText(new String(new char[50]).replace('\0', 'n'));
        // A 256-character brief is refused; 255 is accepted.
        brief.setText(new String(new char[256]).replace('\0', 'b'));
        btn.performClick();
        assertEquals("请输入最长为255的简介", ShadowToast.getTextOfLatestToast());
        // Neither refusal showed a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // in bounds, with the switch tapped: an audited group, no avatar to upload
        View sw = c.findViewById(R.id.groupAuthType);
        // A down and up touch toggles the switch, and the created group then has auth_type 1.
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sw.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 5, 5, 0));
        brief.setText(new String(new char[255]).replace('\0', 'b'));
        btn.performClick();
        idleUntil(c::isFinishing);
        // Page 0 of the user's groups with size 9. The groups array sits in results as a JSON
        // string, so it is parsed again.
        JSONObject g = new JSONArray(post(URLHelper.UserGroups(me.getLong("uid"), 0, 9), me.getString("sso"))
                .getJSONObject("results").getString("groups")).getJSONObject(0);
        assertEquals(name.getText().toString(), g.getString("name"));
        assertEquals(1, g.getInt("auth_type"));
    }

    @Test
    public void groupJoinedFromAnotherUserShowsUnderJoined() throws Exception {
        JSONObject owner = TestSupport.signIn(account());
        long gid = TestSupport.group(owner.getString("sso"), "别人的圈", 0);
        JSONObject me = TestSupport.signIn(account());
        post(URLHelper.JOIN_GROUP, me.getString("sso"), "gid", "" + gid);
        Main m = main();
        ListView lv = m.findViewById(R.id.listView);
        assertEquals(1, ((ViewFlipper) m.findViewById(R.id.header)).getDisplayedChild());
        // With no created group, position 1 is empty and the joined group is at position 2.
        assertNull(row(lv, 1));
        assertEquals(gid, row(lv, 2).getGid().longValue());
        // A user in a group gets no hot-list footer.
        assertEquals(0, lv.getFooterViewsCount());
        // Clicking the joined group opens its chat with its gid.
        lv.performItemClick(null, 2, lv.getItemIdAtPosition(2));
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(gid, chat.getLongExtra("gid", 0));
    }

    @Test
    public void noJoinedGroupShowsHotListAndChangeFlips() throws Exception {
        JSONObject other = TestSupport.signIn(account());
        for (int i = 0; i < 6; i++)
            TestSupport.group(other.getString("sso"), "热门" + i, 0);
        TestSupport.signIn(account());
        Main m = main();
        ListView lv = m.findViewById(R.id.listView);
        ViewFlipper hot = m.findViewById(R.id.footFlipper);
        // The footer flipper fills with two pages of hot groups from the other user's six.
        idleUntil(() -> hot.getChildCount() == 2);
        assertEquals(1, lv.getFooterViewsCount());
        assertEquals(0, hot.getDisplayedChild());
        // The change button flips to the second page, which must show a named group.
        m.findViewById(R.id.change).performClick();
        assertEquals(1, hot.getDisplayedChild());
        TextView first = hot.getChildAt(1).findViewById(R.id.gName);
        assertFalse(first.getText().toString().isEmpty());
    }

    @Test
    public void leavingBeforeTheHotListArrivesKeepsTheAppUp() throws Exception {
        TestSupport.signIn(account());
        boolean[] answered = {false};
        // The listener flags when the hot-list request finishes.
        AppContext.getMQueue().addRequestFinishedListener(r -> answered[0] |= r.getUrl().endsWith("group/indexlist.htm"));
        // With the queue stopped, Main is destroyed before any answer arrives.
        AppContext.getMQueue().stop(); // a slow network: the answers come after the screen is gone
        Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
        AppContext.getMQueue().start();
        // The answer is handled after the screen is gone. The test passes if this wait ends
        // without the app failing.
        idleUntil(() -> answered[0]);
    }

    @Test
    public void signedOutTabLoadsTheHotPageOverHttps() {
        TestSupport.server();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // FragmentPagerAdapter tags its page fragments as "android:switcher:<pager
        // id>:<position>", so this finds the first tab.
        Fragment tab = m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":0");
        WebView wv = ((NWebView) tab.getView().findViewById(R.id.webView)).getWebView();
        idleUntil(() -> wv.getUrl() != null);
        assertEquals("https://www.groups.example/wap/group/wap_hot.html", wv.getUrl());
    }

    @Test
    public void joiningFromActListMakesMember() throws Exception {
        JSONObject owner = TestSupport.signIn(account());
        // Auth type 0 makes an open group and type 1 an audited one, as the two branches below
        // expect.
        long open = TestSupport.group(owner.getString("sso"), "开放圈", 0);
        long audit = TestSupport.group(owner.getString("sso"), "审核圈", 1);
        JSONObject me = TestSupport.signIn(account());
        for (long gid : new long[]{open, audit}) {
            GroupActList a = actList(gid);
            TextView title = a.findViewById(R.id.groupTitle);
            View join = a.findViewById(R.id.joinGroup);
            idleUntil(() -> title.getText().toString().equals(gid == open ? "开放圈" : "审核圈"));
            assertEquals(View.VISIBLE, join.getVisibility());
            join.performClick();
            if (gid == open) {
                // In an open group, joining hides the button and makes the user a member at once.
                idleUntil(() -> join.getVisibility() == View.GONE);
                assertTrue(relation(me, gid).getBoolean("isMember"));
            } else {
                // In an audited group, joining only changes the button text, and the user is not
                // yet a member.
                idleUntil(() -> "已提交申请".contentEquals(((TextView) join).getText()));
                assertFalse(relation(me, gid).getBoolean("isMember"));
            }
        }
    }

    @Test
    public void ownerLoggingInBeforeTheGroupArrivesSeesCreate() throws Exception {
        JSONObject owner = TestSupport.signIn(account());
        long gid = TestSupport.group(owner.getString("sso"), "圈主的圈", 0);
        // The app is signed out when the screen opens, and the stopped queue holds back the
        // group's data.
        AppContext.clearLoginStatus("test");
        AppContext.initDB();
        AppContext.getMQueue().stop(); // the group's data is slow to come
        GroupActList a = actList(gid);
        // the login screen answers before it comes
        AppContext.setLoginStatus(owner.getString("sso"), owner.getLong("uid"), owner.getString("unick"));
        // The login broadcast arrives and is handled, by idling, before any group data. After the
        // queue restarts, the screen must still know the owner and show the create button.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.pelvovik.mobile.login"));
        shadowOf(Looper.getMainLooper()).idle();
        AppContext.getMQueue().start();
        idleUntil(() -> a.findViewById(R.id.createActivity).getVisibility() == View.VISIBLE);
    }

    @Test
    public void ownerSeesActivitiesAndPublishes() throws Exception {
        JSONObject owner = TestSupport.signIn(account());
        long gid = TestSupport.group(owner.getString("sso"), "圈主的圈", 0);
        // The end time is 9999 seconds from now, so the activity has not ended when the list is
        // read.
        post(URLHelper.CREATE_GROUP_ACT, owner.getString("sso"), "gid", "" + gid, "type", "1", "u_limit", "9",
                "theme", "秋游", "detail", "[]", "start_time", "0", "end_time", "" + (System.currentTimeMillis() / 1000 + 9999),
                "imgs", "");
        GroupActList a = actList(gid);
        LinearLayout acts = a.findViewById(R.id.activityHolder);
        idleUntil(() -> acts.getChildCount() == 1);
        assertEquals("秋游", ((TextView) acts.getChildAt(0).findViewById(R.id.theme)).getText().toString());
        // The owner sees no join button.
        assertEquals(View.GONE, a.findViewById(R.id.joinGroup).getVisibility());
        a.findViewById(R.id.createActivity).performClick();
        // The create button starts PublishActivity for a result, with the group's gid.
        Intent p = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PublishActivity.class.getName(), p.getComponent().getClassName());
        assertEquals(gid, p.getLongExtra("gid", 0));
        PublishActivity pub = Robolectric.buildActivity(PublishActivity.class, p).setup().get();
        pub.findViewById(R.id.designAct).performClick();
        // The design button in PublishActivity opens the group's activity design page.
        assertEquals(URLHelper.designGroupActivity(gid), shadowOf(pub).getNextStartedActivity().getStringExtra("page_url"));
    }
}

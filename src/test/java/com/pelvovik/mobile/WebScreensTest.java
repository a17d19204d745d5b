/*
 * Robolectric tests of the app's web screens. open() builds WebViewActivity with a page_url extra
 * and keeps the inner WebView of NWebView and the BJsBridge registered on it as "mobileInterface".
 * Tests call bridge methods as page script would, or call the WebViewClient's methods as the
 * WebView would. They then idle the main looper and check started intents, toasts, history, reload
 * counts and finishing. Tests that need a user sign in against the StubServer first; pickAndCrop
 * plays the camera and crop apps for the avatar and group logo tests.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.CameraImplActivity;
import com.pelvovik.mobile.ui.DestIndexFragment;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.GuideActivity;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.ShareDialog;
import com.pelvovik.mobile.ui.WebViewActivity;
import com.pelvovik.mobile.ui.WebViewFragment;
import com.pelvovik.mobile.widget.NWebView;
import com.pelvovik.mobile.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/** Web screens: the page's calls reach BJsBridge, the WebView's reach BWebViewClient/BWebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static final String WAP = "http://www.travelapp.example/wap/";
    /**
     * It is static, so it keeps counting across the tests of this class; signIn raises it, and
     * later steps reuse it in order ids, image keys and group names.
     */
    private static int n;
    private WebViewActivity a;
    private WebView wv;
    private BJsBridge page;

    private static JSONObject signIn() throws Exception {
        return TestSupport.signIn("web" + System.nanoTime() + "_" + (++n) + "@t.example");
    }

    /** Opens the page as UIHelper.startWebView does. */
    private void open(String url) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("page_url", url);
        a = Robolectric.buildActivity(WebViewActivity.class, i).setup().get();
        wv = ((NWebView) a.findViewById(R.id.webView)).getWebView();
        // This is null, and later calls throw NullPointerException, if the activity registered no
        // interface under that name.
        page = (BJsBridge) shadowOf(wv).getJavascriptInterface("mobileInterface");
    }

    /**
     * Tests idle after bridge calls so that work posted to the main looper has run before they
     * assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picker the page asked for: take a photo, the crop app answers 160x160, back to the page. */
    private void pickAndCrop() throws Exception {
        // Idling first lets the picker request made by the bridge call reach
        // startActivityForResult.
        idle();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        CameraImplActivity cam = Robolectric.buildActivity(CameraImplActivity.class, pick).setup().get();
        cam.findViewById(R.id.captureImage).performClick();
        Intent shot = shadowOf(cam).getNextStartedActivityForResult().intent;
        // Writes a 64x48 JPEG to the EXTRA_OUTPUT path of the capture intent, where the camera app
        // would save its shot.
        try (FileOutputStream out = new FileOutputStream(((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(cam).receiveResult(shot, Activity.RESULT_OK, new Intent());
        Intent crop = shadowOf(cam).getNextStartedActivityForResult().intent;
        // The crop app's answer is the shot, decoded from the crop intent's data path and scaled
        // to 160x160, returned in the "data" extra.
        Bitmap cut = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(crop.getData().getPath()), 160, 160, true);
        shadowOf(cam).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cut));
        // The camera screen's own result code goes back to the web activity with null data.
        shadowOf(a).receiveResult(pick, shadowOf(cam).getResultCode(), null);
    }

    @Test
    public void pageShareButtonOpensShareAndFinishCloses() {
        open(WAP + "note.html?id=1");
        assertNull(a.findViewById(R.id.share_btn));
        // The share button is added only once the page sends share info; the &nbsp; entity in the
        // title is dropped, so "游记&nbsp;一" arrives as "游记一".
        page.setShareInfo("游记&nbsp;一", "简介", "");
        idle();
        a.findViewById(R.id.share_btn).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareDialog.class.getName(), share.getComponent().getClassName());
        assertEquals("游记一", share.getStringExtra(Constants.SHARE_TITLE));
        assertEquals(WAP + "note.html?id=1", share.getStringExtra("page_url"));
        page.finish();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void linksRouteByWhiteList() {
        open(WAP + "list.html");
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // A group page on the allowed host opens GroupChatActivity with gid 12, parsed from its
        // query, instead of loading.
        c.shouldOverrideUrlLoading(wv, WAP + "group/wap_group.html?gid=12");
        Intent group = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatActivity.class.getName(), group.getComponent().getClassName());
        assertEquals(12L, group.getLongExtra("gid", 0));
        // true means the WebView does not load the link; an outside host starts nothing and the
        // current page stays.
        assertTrue(c.shouldOverrideUrlLoading(wv, "http://www.elsewhere.example/wap/a.html"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(WAP + "list.html", wv.getUrl());
        c.shouldOverrideUrlLoading(wv, "http://www.app.example/wap/app_login.html");
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // target=_blank opens the link in a new screen whose page_url is the same URL.
        c.shouldOverrideUrlLoading(wv, WAP + "b.html?target=_blank");
        assertEquals(WAP + "b.html?target=_blank", shadowOf(a).getNextStartedActivity().getStringExtra("page_url"));
        // tel: links leave the app as an intent whose data is the tel: URI.
        c.shouldOverrideUrlLoading(wv, "tel:10086");
        assertEquals(Uri.parse("tel:10086"), shadowOf(a).getNextStartedActivity().getData());
        // An ordinary allowed page loads in place.
        c.shouldOverrideUrlLoading(wv, WAP + "c.html");
        assertEquals(WAP + "c.html", wv.getUrl());
        // another host that names an allowed one in its query stays out; the group index opens Main alone
        assertTrue(c.shouldOverrideUrlLoading(wv, "http://www.elsewhere.example/a.html?from=http://www.travelapp.example/"));
        assertNull(shadowOf(a).getNextStartedActivity());
        c.shouldOverrideUrlLoading(wv, "http://www.app.example/wap/group/wap_index.html");
        assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WAP + "c.html", wv.getUrl());
    }

    @Test
    public void backSkipsClearedHistoryThenStepsBackToFirstPage() {
        open(WAP + "back0.html");
        // Four entries, back0 to back3, are pushed, so the history has pages before the current
        // one to step back over.
        for (int i = 0; i < 4; i++)
            shadowOf(wv).pushEntryToHistory(WAP + "back" + i + ".html");
        page.clearHisStack(1);
        idle();
        // The action bar back button and the back key go through the same history handling.
        a.findViewById(R.id.actionBack).performClick();
        assertEquals(WAP + "back1.html", wv.getUrl());
        // back from the middle of the history (pages ahead of it) goes on back, not out
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(WAP + "back0.html", wv.getUrl());
        assertFalse(a.isFinishing());
        // Once back0.html is reached nothing older is left, so the next back key finishes the
        // activity.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
    }

    @Test
    public void backWithPagesAheadAndTheRestClearedCloses() {
        open(WAP + "ahead0.html");
        for (int i = 0; i < 3; i++)
            shadowOf(wv).pushEntryToHistory(WAP + "ahead" + i + ".html");
        // The first back key steps from the last pushed entry to ahead1.html, which leaves
        // ahead2.html ahead of it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(WAP + "ahead1.html", wv.getUrl());
        page.clearHisStack(1);
        idle();
        // The page has now cleared the history behind it, so back finishes instead of stepping to
        // ahead0.html.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals("", AppContext.currentURL); // closed through the exit, which forgets the page
    }

    @Test
    public void interceptionServesStoredImagesAndBundledScripts() throws Exception {
        // signIn runs AppContext.initDB, so the Image row saved below has a database to go into.
        signIn();
        open(WAP + "custom.html");
        File f = new File(a.getCacheDir(), "p.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The key md5of<n> uses the counter signIn just raised, so it differs from keys saved by
        // earlier tests in this run.
        new Image(f.getPath(), "md5of" + n, 70 + n).save();
        WebViewClient c = shadowOf(wv).getWebViewClient();
        // Both forms are answered with the 30x20 JPEG as image/jpg: md5: is looked up through the
        // saved Image row, and loadlocalimage: names the file path.
        for (String u : new String[]{"md5:md5of" + n, "loadlocalimage:" + f.getPath()}) {
            WebResourceResponse r = c.shouldInterceptRequest(wv, u);
            assertEquals("image/jpg", r.getMimeType());
            assertEquals(30, BitmapFactory.decodeStream(r.getData()).getWidth());
        }
        // An unknown key gives null, which leaves the request to the WebView.
        assertNull(c.shouldInterceptRequest(wv, "md5:unknown"));
        // These scripts, requested from res.travelapp.example, are served byte for byte from the
        // app's assets.
        for (String js : new String[]{"jquery.min.js", "handlebars.min.js"}) {
            WebResourceResponse r = c.shouldInterceptRequest(wv, "http://res.travelapp.example/js/" + js);
            assertArrayEquals(a.getAssets().open(js).readAllBytes(), r.getData().readAllBytes());
        }
    }

    @Test
    public void payFromPageEndsUnpaidWithoutReload() throws Exception {
        signIn();
        open(WAP + "pay/order.html");
        page.openAliPay("ord" + n, "9.9");
        idleUntil(() -> AppContext.exePath.toString().contains("other 用户中途取消")); // the unpaid branch logs the memo
        assertNotEquals("支付成功", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(wv).getReloadInvocations());
        page.openWxPay("ord" + n, "9.9");
        idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent wx = shadowOf(a).getNextStartedActivityForResult().intent;
        // The WeChat prepay info travels as JSON in an extra; the prepayid checked is the order id
        // with wx before it, as the StubServer answers.
        assertEquals("wxord" + n, new JSONObject(wx.getStringExtra("com.pelvovik.mobile.WxPayInfo")).getString("prepayid"));
        // WXPayEntryActivity finishes at once; its result code goes back to the web screen as the
        // pay result, which shows the failure toast without reloading.
        Activity w = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
        assertTrue(w.isFinishing());
        shadowOf(a).receiveResult(wx, shadowOf(w).getResultCode(), null);
        assertEquals("支付失败，请重试", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void newAvatarReachesImageStoreAndIsPurged() throws Exception {
        long uid = signIn().getLong("uid");
        open(URLHelper.WAP_EDIT_PERSONAL_INFO);
        page.chooseAvatar();
        pickAndCrop();
        // s exposes the uploaded images by path and the list of purged URLs.
        StubServer s = TestSupport.server();
        String img = URLHelper.UserAvatar(uid, 160);
        // The cropped avatar must be stored under /head/<uid>/160/1, and both the avatar URL and
        // its !gt form must be purged.
        idleUntil(() -> s.image("/head/" + uid + "/160/1") != null && s.purged.contains(img + "!gt"));
        assertTrue(s.purged.contains(img));
        // Advancing the looper clock by 3 s runs the delayed reload; after that the page has
        // reloaded once and result code 547 is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        assertEquals(547, shadowOf(a).getResultCode());
    }

    @Test
    public void groupLogoChangeReachesServerAndGroupIsReRead() throws Exception {
        JSONObject owner = signIn();
        // auth 0 is passed; per TestSupport.group, auth 1 would make joining ask the owner.
        long gid = TestSupport.group(owner.getString("sso"), "logo" + n, 0);
        AppContext.currentGid = gid; // set by the group screen the settings page is opened from
        open(URLHelper.getGroupSetting(gid));
        // selectImage with the gid starts the picker for the group logo.
        page.selectImage("" + gid, "");
        pickAndCrop();
        idleUntil(() -> {
            Group g = new Select().from(Group.class).where("gid = ?", gid).executeSingle();
            return g != null && g.getLogo() != null && !g.getLogo().isEmpty();
        });
        Group g = new Select().from(Group.class).where("gid = ?", gid).executeSingle();
        // The logo name stored in the local Group row must also name an image the server received
        // under /group/.
        assertNotNull(TestSupport.server().image("/group/" + g.getLogo()));
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void forcedUpdateCheckSaysThereIsNone() {
        open(WAP + "center/about.html");
        // With false no toast appears; only the forced check reports "没有更新" when there is no
        // update.
        page.showUpdate(false);
        idle();
        assertEquals(0, ShadowToast.shownToastCount());
        page.showUpdate(true);
        idle();
        assertEquals("没有更新", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureMaskOpensGuide() {
        open(WAP + "note.html");
        page.showPictureMask("note_guide");
        // The guide is started from the application context, not from the web activity, and
        // carries the drawable id of note_guide in the img extra.
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(R.drawable.note_guide, i.getIntExtra("img", 0));
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, i).setup().get();
        // Tapping the guide image finishes it.
        g.findViewById(R.id.guide).performClick();
        assertTrue(g.isFinishing());
    }

    @Test
    public void webTabLoadsOnFirstViewAndPageTogglesTouch() throws Exception {
        signIn();
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        // The tag is the one FragmentPagerAdapter gives page 1 of the pager, so the web tab is
        // found without going through the adapter.
        Fragment tab = m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vPager + ":1");
        WebView tw = ((NWebView) tab.getView().findViewById(R.id.webView)).getWebView();
        // The tab's page loads only when the tab is first shown, so the URL is still null after
        // Main starts.
        assertNull(tw.getUrl());
        m.viewPager.setCurrentItem(1);
        idle();
        assertEquals("https://www.site.example/wap/theme.html", tw.getUrl());
        BJsBridge tp = (BJsBridge) shadowOf(tw).getJavascriptInterface("mobileInterface");
        View swipe = tab.getView().findViewById(R.id.swipe);
        // closetouch disables the tab's swipe view, and opentouch enables it again.
        tp.closetouch();
        idle();
        assertFalse(swipe.isEnabled());
        tp.opentouch();
        // setExtraBtn(3, 0) shows headCreateGroup in Main's header; leaving the tab and coming
        // back hides it again.
        tp.setExtraBtn(3, 0);
        idle();
        assertTrue(swipe.isEnabled());
        assertEquals(View.VISIBLE, m.findViewById(R.id.headCreateGroup).getVisibility());
        m.viewPager.setCurrentItem(2);
        m.viewPager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, m.findViewById(R.id.headCreateGroup).getVisibility());
    }

    @Test
    public void webTabWhoseViewIsMadeAgainListensOnce() {
        // A bare FragmentActivity hosts the fragment, so only this fragment's receivers are
        // counted.
        FragmentActivity h = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("page_url", WAP + "tab.html");
        f.setArguments(args);
        h.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Detach then attach destroys the fragment's view and makes it again while the fragment
        // lives on; only SysMSGBCReceiver instances are counted below.
        h.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        h.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof SysMSGBCReceiver).count());
        h.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
    }

    @Test
    public void destIndexShowsSavedBannerAndSlots() {
        // The JSON saved under destString holds one banner with a remote image and one slot whose
        // imgUrl is note_guide, the name of a drawable.
        SPUtils.put(RuntimeEnvironment.getApplication(), "destString", "{\"banner\":[{\"imgUrl\":\"http://img.travelapp.example/b.jpg\","
                + "\"redirectUrl\":\"" + WAP + "b.html\"}],\"slot\":[{\"imgUrl\":\"note_guide\",\"redirectUrl\":\"" + WAP + "s.html\"}]}");
        FragmentActivity h = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DestIndexFragment f = new DestIndexFragment();
        Bundle args = new Bundle();
        args.putString("page_url", URLHelper.DEST_INDEX);
        f.setArguments(args);
        f.setUserVisibleHint(true);
        h.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        idle();
        assertEquals(1, ((ViewPager) h.findViewById(R.id.vPager)).getAdapter().getCount());
        GridView slots = h.findViewById(R.id.slots);
        assertEquals(1, slots.getCount());
        // A slot click opens its redirectUrl as the page_url of a new screen.
        slots.performItemClick(null, 0, 0);
        assertEquals(WAP + "s.html", shadowOf(h).getNextStartedActivity().getStringExtra("page_url"));
        h.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
    }
}

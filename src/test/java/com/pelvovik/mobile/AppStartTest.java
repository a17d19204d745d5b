/*
 * Runs Robolectric tests against a stub server from TestSupport. They cover the start flow
 * (AppStart opening Main and a splash screen), tab switching in Main, URL white-list loading,
 * crash log upload on Wi-Fi, request queue threads, https request URLs and the group bar for a
 * signed-in user.
 */
package com.pelvovik.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.pelvovik.mobile.common.Config;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.PushMsgActivity;
import com.pelvovik.mobile.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startOpensMainUnderSplashThatThenCloses() {
        TestSupport.server();
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // AppStart only dispatches: it finishes at once after starting two activities.
        assertTrue(start.isFinishing());
        // The test expects the splash intent to come out first and Main second.
        Intent splash = shadowOf(start).getNextStartedActivity();
        Intent main = shadowOf(start).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Robolectric.buildActivity(Main.class, main).setup();
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        assertFalse(s.isFinishing());
        // The splash has to close on its own within two seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(s.isFinishing());
    }

    @Test
    public void tappingATabShowsItsPageTitleAndHighlight() {
        TestSupport.server();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        int[] tabs = {R.id.groupTab, R.id.destTab, R.id.selectTab, R.id.meTab};
        int[] titles = {R.string.foot_group_title, R.string.foot_dest_title, R.string.foot_select_title,
                R.string.foot_me_title};
        // Walking from the last tab back to the first makes every click move the selection away
        // from another tab, so a highlight that is not cleared fails the inner loop.
        for (int i = 3; i >= 0; i--) {
            assertEquals(main.getString(titles[i]), text(main.findViewById(tabs[i]).findViewById(R.id.tabText)));
            main.findViewById(tabs[i]).performClick();
            // Each tab index must equal its pager page, and the action bar title must follow.
            assertEquals(i, main.viewPager.getCurrentItem());
            assertEquals(main.getString(titles[i]), text(main.findViewById(R.id.actionBarTitle)));
            // Exactly one tab icon is selected, the one just clicked.
            for (int j = 0; j < 4; j++)
                assertEquals(i == j, main.findViewById(tabs[j]).findViewById(R.id.tabImage).isSelected());
        }
    }

    @Test
    public void urlConfigComesFromAssetsThenFromTheServer() {
        StubServer server = TestSupport.server();
        // These answers come before any server reply, so they rely on the white list bundled with
        // the app.
        assertTrue(AppContext.isInWhiteList("http://www.travelapp.example/wap/theme.html"));
        assertFalse(AppContext.isInWhiteList("http://www.other.example/wap/theme.html"));
        // Waits until the server's config has been fetched and saved under the url_black key.
        TestSupport.idleUntil(() -> server.api.urlConfig.equals(SPUtils.get(AppContext.instance, "url_black", "")));
        String was = server.api.urlConfig;
        // The new config lists only the other host, so the URL rejected above must become accepted
        // after updateUrlConfig.
        server.api.urlConfig = "{\"whiteUrl\":[\"://www.other.example\"],\"historyBlackUrl\":[]}";
        try {
            AppContext.updateUrlConfig();
            TestSupport.idleUntil(() -> AppContext.isInWhiteList("http://www.other.example/wap/theme.html"));
            assertEquals(server.api.urlConfig, SPUtils.get(AppContext.instance, "url_black", ""));
        } finally {
            // Restores the stub's config even when an assertion above fails.
            server.api.urlConfig = was;
        }
    }

    @Test
    public void mainUploadsCrashLogsOnlyOnWifi() throws Exception {
        StubServer server = TestSupport.server();
        File log = new File(Config.CRASH_PATH + "crash_t.log");
        Files.write(log.toPath(), "boom".getBytes());
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // The log survives Main's startup while no Wi-Fi network is reported.
        assertTrue(log.exists());
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming Main makes it check the network again, now on Wi-Fi.
        main.pause().resume();
        // The local file is deleted once it has been uploaded.
        TestSupport.idleUntil(() -> !log.exists());
        // The server must have stored the file under a name ending in _crash_t.log, with the exact
        // bytes written.
        assertTrue(server.logFiles.entrySet().stream()
                .anyMatch(e -> e.getKey().endsWith("_crash_t.log") && "boom".equals(new String(e.getValue()))));
        // the upload thread ends
        TestSupport.idleUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(s -> Arrays.stream(s)
                .anyMatch(f -> f.getClassName().startsWith(AppContext.class.getName() + "$"))));
    }

    @Test
    public void startScreenStopsItsRequestThreadsWhenDestroyed() {
        // Creating the shared queue first keeps its threads out of the set of new threads compared
        // below.
        AppContext.getMQueue();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AppStart> start = Robolectric.buildActivity(AppStart.class).setup();
        List<Thread> mine = new ArrayList<>(Thread.getAllStackTraces().keySet());
        // Keeps only the Volley dispatcher threads that appeared while AppStart started.
        mine.removeIf(t -> before.contains(t) || !(t instanceof NetworkDispatcher || t instanceof CacheDispatcher));
        assertFalse(mine.isEmpty());
        start.destroy();
        // Destroying AppStart must stop every one of those threads.
        TestSupport.idleUntil(() -> mine.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void configAndSessionRequestsGoOverHttps() throws Exception {
        // The unique address gives each run a fresh sign-in.
        TestSupport.signIn("tls" + System.nanoTime() + "@t.example");
        AppContext.updateUrlConfig();
        AppContext.getMsg();
        List<String> urls = new ArrayList<>();
        // The filter records each queued URL and returns false, so nothing is cancelled. cancelAll
        // is used only to list the pending requests.
        AppContext.getMQueue().cancelAll(r -> !urls.add(r.getUrl()));
        assertTrue(urls.stream().anyMatch(u -> u.endsWith("/app/urlConfig.json")));
        // Every queued request, not only the config one, must use https.
        for (String u : urls)
            assertTrue(u, u.startsWith("https://"));
    }

    @Test
    public void signedInFirstStartShowsTheGroupBarButtonsAndMessagesOpens() throws Exception {
        TestSupport.signIn("bar" + System.nanoTime());
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // Discards the splash intent, leaving Main's intent as the next one.
        shadowOf(start).getNextStartedActivity(); // the splash
        Main main = Robolectric.buildActivity(Main.class, shadowOf(start).getNextStartedActivity()).setup().get();
        // Waits for layout, which is reached once the group bar's more button has a width.
        NotesTest.waitFor(() -> main.findViewById(R.id.headMoreGroup).getWidth() > 0);
        View msg = main.findViewById(R.id.headGroupMsg);
        assertTrue(msg.isShown() && msg.getWidth() > 0);
        msg.performClick();
        // Tapping the messages button must open PushMsgActivity.
        assertEquals(PushMsgActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(android.view.View v) {
        return ((TextView) v).getText().toString();
    }
}

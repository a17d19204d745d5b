/*
 * Robolectric tests of the user tab held by UserIndexFragment, checked against the StubServer.
 * open() signs a fresh account in through TestSupport, stores its profile on the server with a
 * form POST, starts AppStart, then Main from an intent AppStart started, and clicks the me tab.
 * main, tab, sso and account are set only there, so each test calls open() first. Volley answers
 * arrive on the main looper, so checks wait with idleUntil, and server state is read back with
 * another POST carrying the sso cookie.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.activeandroid.ActiveAndroid;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.UserIndexFragment;
import com.pelvovik.mobile.ui.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    private static int n;
    private Main main;
    private View tab;
    private String sso, account;

    /** Signs a fresh user in, stores the profile on the server, starts the app and opens tab 4. */
    private void open(String... profile) throws Exception {
        account = "centre" + (++n) + System.nanoTime() % 100000 + "@mail.example";
        sso = TestSupport.signIn(account).getString("sso");
        TestSupport.post(URLHelper.UPDATE_PERSONAL_BASE_INFO, sso, profile);
        AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
        // The first started intent is taken and dropped; Main is built from the second one
        // AppStart started.
        shadowOf(start).getNextStartedActivity();
        main = Robolectric.buildActivity(Main.class, shadowOf(start).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.meTab).performClick();
        // If no UserIndexFragment is attached, tab stays null and text() fails with a
        // NullPointerException.
        for (Object f : main.getSupportFragmentManager().getFragments())
            if (f instanceof UserIndexFragment)
                tab = ((UserIndexFragment) f).getView();
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private String serverSign() throws Exception {
        return TestSupport.post(URLHelper.FIND_CUR_USER_INFO, sso).getJSONObject("results").getString("sign");
    }

    @Test
    public void showsServerProfileAndSavesSign() throws Exception {
        // Arguments alternate field name and value, as TestSupport.post joins them into a form
        // body.
        open("nickName", "Lan", "sign", "hello", "sexType", "2", "areaCode", "330100");
        idleUntil(() -> text(R.id.nick).equals("Lan"));
        // Child 1 of the flipper is the signed-in profile panel; the log-out test shows child 0 is
        // the signed-out one.
        assertEquals(1, ((ViewFlipper) tab.findViewById(R.id.flipper)).getDisplayedChild());
        assertEquals("hello", text(R.id.sign));
        assertEquals("浙江省 杭州市", text(R.id.region));
        assertEquals(R.drawable.logo_female, shadowOf(((android.widget.ImageView) tab.findViewById(R.id.sex))
                .getDrawable()).getCreatedFromResId());

        // Clicking the sign is what makes the save button visible, so the new text is set only
        // after that.
        tab.findViewById(R.id.sign).performClick();
        View save = tab.findViewById(R.id.signSave);
        assertEquals(View.VISIBLE, save.getVisibility());
        ((TextView) tab.findViewById(R.id.sign)).setText("new sign");
        save.performClick();
        // The save is asynchronous, so the server is polled; the lambda has to wrap the checked
        // exception of serverSign.
        idleUntil(() -> {
            try {
                return serverSign().equals("new sign");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void editedProfilePageRefreshesTab() throws Exception {
        open("nickName", "Old");
        idleUntil(() -> text(R.id.nick).equals("Old"));
        tab.findViewById(R.id.avatar).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(URLHelper.WAP_EDIT_PERSONAL_INFO, page.getStringExtra("page_url"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The nickname is changed on the server behind the app's back, so "New" can appear only if
        // the tab re-reads the profile after the page result.
        TestSupport.post(URLHelper.UPDATE_PERSONAL_BASE_INFO, sso, "nickName", "New");
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back in the page sets result code 4661; handing that code to Main with receiveResult is
        // what the wait below depends on.
        assertEquals(4661, shadowOf(web).getResultCode());
        shadowOf(main).receiveResult(page, 4661, null);
        idleUntil(() -> text(R.id.nick).equals("New"));
    }

    @Test
    public void logOutShowsPanelAndLogInFromItShowsProfile() throws Exception {
        open();
        idleUntil(() -> ((ViewFlipper) tab.findViewById(R.id.flipper)).getDisplayedChild() == 1);
        tab.findViewById(R.id.log_out).performClick();
        idleUntil(() -> ((ViewFlipper) tab.findViewById(R.id.flipper)).getDisplayedChild() == 0);
        assertFalse(AppContext.isLogin());
        assertEquals("", AppContext.getCookie());
        assertEquals("", text(R.id.nick));
        // Logging out also leaves ActiveAndroid on a database file whose path ends in bequ_0.db.
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("bequ_0.db"));

        tab.findViewById(R.id.emptyLogin).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ((TextView) login.findViewById(R.id.loginUserName)).setText(account);
        ((TextView) login.findViewById(R.id.loginPassword)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        // The non-empty check matters: before the login completes, both the nick view and the
        // unick can be empty and would already match.
        idleUntil(() -> text(R.id.nick).equals(AppContext.getUnick()) && !text(R.id.nick).isEmpty());
        assertEquals(1, ((ViewFlipper) tab.findViewById(R.id.flipper)).getDisplayedChild());
    }
}

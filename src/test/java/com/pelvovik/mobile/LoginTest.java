/*
 * Drives the login and registration screens under Robolectric and checks what a sign-in leaves
 * behind: the login flag, the per-user database file, the cookie, the login broadcasts and the
 * toasts. Each test gets its own account name from an instance field, and setUp clears the login
 * state first. The static helpers open a LoginActivity, click a view found by its text or fill an
 * EditText by id. Server work finishes later on the main looper, so outcomes are awaited with
 * TestSupport.idleUntil before they are asserted.
 */
package com.pelvovik.mobile;

import static com.pelvovik.mobile.TestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.activeandroid.ActiveAndroid;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.RegisterActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit makes a new instance for each test, so this static counter plus the low digits of
     * nanoTime give every test a different account, such as "login3" followed by 41207.
     */
    private static int n;
    private final String account = "login" + (++n) + System.nanoTime() % 100000 + "@mail.example";

    @Before
    public void setUp() {
        TestSupport.server();
        AppContext.clearLoginStatus("test");
    }

    static LoginActivity openLogin() {
        return Robolectric.buildActivity(LoginActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
    }

    static void click(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        // The search covers the whole window. get(0) throws when nothing matched, and performClick
        // returns true only if a click listener ran, so a label without a handler fails here.
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(out.get(0).performClick());
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private void logIn(LoginActivity a, String password) {
        type(a, R.id.loginUserName, account);
        type(a, R.id.loginPassword, password);
        a.findViewById(R.id.loginBtn).performClick();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        LoginActivity login = openLogin();
        click(login, "注册新账号");
        // The register link only records the intent under Robolectric, so the test builds
        // RegisterActivity from that same intent.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        type(reg, R.id.userName, account);
        type(reg, R.id.password, "pw1");
        reg.findViewById(R.id.registerBtn).performClick();
        // Registration must sign in and close both screens; the database path must carry the new
        // uid.
        idleUntil(reg::isFinishing);
        assertTrue(AppContext.isLogin());
        assertTrue(login.isFinishing());
        long uid = AppContext.getUid();
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("bequ_" + uid + ".db"));

        // Logging out and disposing of the ActiveAndroid database makes the second half sign in
        // from nothing.
        AppContext.clearLoginStatus("test");
        ActiveAndroid.dispose();
        // A blank 120×120 PNG is served at this uid's avatar path. Waiting for width 120 shows
        // that typing the account made the screen load that image rather than a default.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB), "png", png);
        TestSupport.server().images.put("/head/" + uid + "/160/1", png.toByteArray());
        login = openLogin();
        ImageView avatar = login.findViewById(R.id.avatar);
        type(login, R.id.loginUserName, account);
        idleUntil(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 120);
        logIn(login, "pw1");
        idleUntil(login::isFinishing);
        assertEquals(uid, (long) AppContext.getUid());
        assertTrue(ActiveAndroid.getDatabase().getPath().endsWith("bequ_" + uid + ".db"));
        assertTrue(AppContext.getCookie().contains("sso=" + AppContext.getSso()));
        // One login broadcast comes from the registration and one from the later sign-in, so
        // exactly two must have been sent.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.pelvovik.mobile.login".equals(i.getAction())).count());
        // The server's profile for the stored sso must name the same nick the app keeps.
        JSONObject me = TestSupport.post(URLHelper.FIND_CUR_USER_INFO, AppContext.getSso());
        assertEquals(AppContext.getUnick(), me.getJSONObject("results").getString("nickName"));
    }

    @Test
    public void wrongPasswordKeepsScreenWithServerMessage() throws Exception {
        // The account is registered through the server directly with password "right", so no
        // screen is involved.
        TestSupport.post(URLHelper.REGISTER, null, "user_name", account, "password", "right");
        LoginActivity login = openLogin();
        logIn(login, "wrong");
        // The toast must carry the server's message, and the progress dialog must be closed again.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("登录失败 账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(AppContext.isLogin());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyOrBadAccountOrPasswordRefusedBeforeAnyRequest() {
        LoginActivity login = openLogin();
        // Read before any input. The final check requires the number to end exactly one past this
        // value, so none of the refused clicks may add a request.
        int seq = AppContext.getMQueue().getSequenceNumber();
        type(login, R.id.loginUserName, "13800138000");
        type(login, R.id.loginPassword, "pw");
        // The delete button empties the name field, so the first click meets an empty account.
        login.findViewById(R.id.userNameDel).performClick();
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("用户名必须是手机号或邮箱", ShadowToast.getTextOfLatestToast());
        type(login, R.id.loginUserName, "nobody");
        login.findViewById(R.id.loginBtn).performClick();
        // "nobody" is neither phone nor mail, so a second toast appears.
        assertEquals(2, ShadowToast.shownToastCount());
        type(login, R.id.loginUserName, "13800138000");
        // A valid phone with the password cleared by its delete button gives the empty-password
        // toast.
        login.findViewById(R.id.passwordDel).performClick();
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("密码为空", ShadowToast.getTextOfLatestToast());
        assertEquals(seq + 1, AppContext.getMQueue().getSequenceNumber());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());
    }

    @Test
    public void otherSignInsLeaveUserOnLoginScreen() {
        LoginActivity login = openLogin();
        // The first button ends in a cancel toast with its dialog closed. The second reports the
        // app as missing. The third, after the looper drains, leaves no open dialog, no login and
        // no started screen.
        click(login, "QQ");
        idleUntil(() -> "取消".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(login, "微信");
        assertEquals("你尚未安装微信", ShadowToast.getTextOfLatestToast());
        click(login, "微博");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertFalse(AppContext.isLogin());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}

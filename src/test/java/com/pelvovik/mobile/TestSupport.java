package com.pelvovik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Shared by the tests: the stand-in server, waiting on the main looper, and a signed-in user. */
public final class TestSupport {

    private TestSupport() {
    }

    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until cond holds (Volley answers arrive there); fails after 10 s. */
    public static void idleUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** POSTs a form to the stand-in server and returns its JSON answer. */
    public static JSONObject post(String url, String sso, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (sso != null)
            c.setRequestProperty("Cookie", "sso=" + sso);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(buf);
        }
        return new JSONObject(buf.toString("UTF-8"));
    }

    /** Registers the account on the stand-in server (first time) and signs in as the app does after login. */
    public static JSONObject signIn(String account) throws Exception {
        server();
        JSONObject r = post(com.pelvovik.mobile.common.URLHelper.REGISTER, null, "user_name", account, "password", "secret");
        if (!"SUCCESS".equals(r.optString("code")))
            r = post(com.pelvovik.mobile.common.URLHelper.LOGIN, null, "user_name", account, "password", "secret");
        JSONObject res = r.getJSONObject("results");
        AppContext.clearLoginStatus("test");
        AppContext.setLoginStatus(res.getString("sso"), res.getLong("uid"), res.getString("unick"));
        AppContext.initDB();
        return res;
    }

    /** Creates a group on the stand-in server as the user with this sso (auth 1: joining asks the owner); returns its gid. */
    public static long group(String sso, String name, int auth) throws Exception {
        return post(com.pelvovik.mobile.common.URLHelper.CREATE_GROUP_V1, sso, "gtype", "0", "auth_type", "" + auth,
                "name", name, "brief", "b").getJSONObject("results").getLong("id");
    }

    private static long taken;

    /** Adds a real JPEG (over 10 KB) to the device's media store in DCIM/Camera, as a camera app would; returns its path. */
    public static String photo(String name) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name + ".jpg");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        v.put(MediaStore.Images.Media.BUCKET_ID, 1);
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        v.put(MediaStore.Images.Media.DATE_TAKEN, taken = Math.max(System.currentTimeMillis(), taken + 1));
        Uri u = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        BufferedImage img = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
        Random r = new Random();
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 150; y++)
                img.setRGB(x, y, r.nextInt());
        try (OutputStream out = cr.openOutputStream(u)) {
            ImageIO.write(img, "jpg", out);
        }
        try (Cursor c = cr.query(u, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}

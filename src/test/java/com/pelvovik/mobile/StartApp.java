/*
 * A Robolectric run that launches AppStart with a MAIN intent and follows the screens it starts.
 * The started intents are taken from a stack, so the first one taken is the last one started: the
 * splash intent, then Main. shoot idles the looper, prints each screen's class and title, and
 * draws its window into a numbered PNG under target/screens. The splash is shot again after three
 * seconds of looper time, so work it delays has run.
 */
package com.pelvovik.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.StubServer;

/**
 * The start command (README): launches AppStart as the launcher would, against the stand-in server, and for each
 * screen that opens prints its class and title and writes target/screens/N-Class.png (not for one that is
 * already finishing).
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Numbers the image files, counting only screens actually drawn, so the first file is
     * 1-AppStart.png.
     */
    private int n;

    @Test
    public void start() throws Exception {
        StubServer.start();
        Activity start = Robolectric.buildActivity(AppStart.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        shoot(start);
        Intent splash = shadowOf(start).getNextStartedActivity(), main = shadowOf(start).getNextStartedActivity();
        Main m = Robolectric.buildActivity(Main.class, main).setup().get();
        SplashActivity s = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        shoot(s);
        // Three seconds of looper time let the splash's delayed posts run. The second shot may
        // find it finishing and print only.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shoot(s);
        shoot(m);
    }

    private void shoot(Activity a) throws Exception {
        // Idling first lets pending layout and posted work finish before the title is read and the
        // window drawn.
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = a.findViewById(R.id.actionBarTitle);
        String name = a.getClass().getSimpleName();
        System.out.println("screen " + name + ", title \"" + (t != null ? t.getText() : a.getTitle())
                + "\"" + (a.isFinishing() ? ", finishing" : ""));
        View d = a.getWindow().getDecorView();
        // A finishing screen is not drawn, and a window never laid out has width 0, which
        // createBitmap rejects.
        if (a.isFinishing() || d.getWidth() == 0)
            return;
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        File f = new File("target/screens/" + ++n + "-" + name + ".png");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect on the file.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

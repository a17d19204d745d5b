package com.pelvovik.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void startOpensMainUnderSplash() {
        ActivityController<AppStart> c = Robolectric.buildActivity(AppStart.class).setup();
        Intent last = shadowOf(c.get()).getNextStartedActivity();
        Intent first = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Main.class.getName(), first.getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), last.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, first).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.findViewById(R.id.vPager));
    }
}

package com.pelvovik.mobile;

/**
 * Robolectric starts this in place of AppContext (its "Test" + application name rule). Each test is a new
 * start of the app, so the shared Volley queue starts anew as in a new process: one kept from an earlier test
 * may hold a request whose answer Robolectric dropped with that test's looper, and Volley then holds back every
 * later request for the same URL.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        if (mQueue != null)
            mQueue.stop();
        mQueue = null;
        super.onCreate();
    }
}

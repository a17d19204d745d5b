/*
 * Turns broadcasts into messages on the Handler given to the constructor. The intent action, and
 * for background broadcasts the MSG.CODE extra, picks the message code, and intent extras are
 * copied into arg1, arg2 or obj.
 */
package com.pelvovik.mobile.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class SysMSGBCReceiver extends BroadcastReceiver {

    Handler mHandler;
    private static final String TAG = SysMSGBCReceiver.class.getName();

    public SysMSGBCReceiver(Handler handler) {
        this.mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // MSG.CODE defaults to 0, which matches neither check below, so a background broadcast
        // without a known code sends nothing.
        if ("com.pelvovik.mobile.BG.MSG".equals(intent.getAction())) {

            // image upload finished
            if (547 == intent.getIntExtra("MSG.CODE", 0)) {
                Message msg = mHandler.obtainMessage();
                msg.what = 538482;
                msg.arg1 = intent.getIntExtra("upload_type", 0);
                if (intent.hasExtra("SUCCESS")) {
                    // arg2 is set only when SUCCESS is present; otherwise obtainMessage leaves it
                    // at 0, the same value as a failure.
                    msg.arg2 = intent.getBooleanExtra("SUCCESS", true) ? 1 : 0;
                }
                msg.sendToTarget();
            }

            // image operation finished
            if (819 == intent.getIntExtra("MSG.CODE", 0)) {
                if (intent.hasExtra("intent_image")) {
                    // The image bytes go in obj; without the extra, obj stays null.
                    mHandler.obtainMessage(604018, intent.getByteArrayExtra("intent_image")).sendToTarget();
                } else {
                    mHandler.obtainMessage(604018).sendToTarget();
                }
            }


        } else if ("com.pelvovik.mobile.push.MSG".equals(intent.getAction())) {
            mHandler.obtainMessage(8704, intent.getSerializableExtra("thread_serialize")).sendToTarget();
        } else if ("com.pelvovik.mobile.login".equals(intent.getAction())) {
            mHandler.obtainMessage(153).sendToTarget();

        } else if ("com.pelvovik.mobile.logout".equals(intent.getAction())) {
            mHandler.obtainMessage(136).sendToTarget();
        }

    }
}

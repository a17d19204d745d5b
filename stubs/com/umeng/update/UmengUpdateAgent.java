// Stand-in for the Umeng update SDK; it does no outside work: every check answers "no update".
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    private static UmengUpdateListener listener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener l) {
        listener = l;
    }

    public static void update(Context context) {
        final UmengUpdateListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onUpdateReturned(1, null));
        }
    }

    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}

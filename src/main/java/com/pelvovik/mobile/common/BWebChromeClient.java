/*
 * Relays WebView loading progress and page titles to the hosting activity. Once a page finishes,
 * it stores the page's load timing and network class as cookies.
 */
package com.pelvovik.mobile.common;

import android.app.Activity;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.bean.Stat;
import com.pelvovik.mobile.ui.WebViewActivity;

public class BWebChromeClient extends WebChromeClient {
    private final static String TAG = BWebChromeClient.class.getName();
    Handler mHandler;
    Activity mContext;
    public BWebChromeClient(Activity activity,Handler h) {
        mContext = activity;
        mHandler = h;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        L.d(TAG, "onProgressChanged " + newProgress);
        // Each progress step reaches the Handler as message 2336, with the percentage in arg1.
        mHandler.obtainMessage(2336, newProgress, 0).sendToTarget();
        // At 100, looks up the Stat recorded for the current URL. If one exists, startTS, readyTS
        // and the network class are set as the startTime, endTime and network cookies on the
        // site's domain.
        if (newProgress >= 100) {
            Stat s = AppContext.getStat(view.getUrl());
            int type = NetworkUtil.getNetworkClass(AppContext.instance);
            if (s != null) {
                CookieManager.getInstance().setCookie(".app.example", "startTime=" + s.startTS);
                CookieManager.getInstance().setCookie(".app.example", "endTime=" + s.readyTS);
                CookieManager.getInstance().setCookie(".app.example", "network=" + type);
                L.d(TAG, "stat time " + s.toString() + " network " + type);
            }
        }
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Grants twice the requested size: a request for 5 MB raises the quota to 10 MB.
        quotaUpdater.updateQuota(requiredStorage * 2);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // A title containing "404" stops the load and broadcasts code 30615 with the URL. Any
        // other title, minus the bracketed app tag, becomes the activity title, but only in a
        // WebViewActivity.
        if (!title.contains("404")) {
            if (mContext instanceof WebViewActivity)
                mContext.setTitle(title.replace("【示例应用】", ""));
        } else {
            view.stopLoading();
            UIHelper.sendWebLoadBCMsg(view.getContext(), view.getUrl(), 30615);
        }
    }
}

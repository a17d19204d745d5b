/*
 * Exposes native actions to page JavaScript in a WebView and lets native code run script back in
 * that page. Most bridge methods either post a numbered Message to the supplied Handler, which
 * does the real work, or call UIHelper and AppContext directly with the WebView's context. execJS
 * loads script at once as a javascript: URL, except between lockJS and runLockedJS, when it queues
 * the script in mPendingJS under SYNC_LOCK. Either runLockedJS or the page itself, through
 * getPendingJS, drains that queue. Methods marked @JavascriptInterface are called on a WebView
 * background thread, not the main thread.
 */
package com.pelvovik.mobile.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.bean.ShareInfo;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class BJsBridge {
    private final static String TAG = BJsBridge.class.getName();
    WebView webView;
    Handler mHandler;
    private Gson gson;
    private DisplayImageOptions options;

    /**
     * Guards mPendingJS, which execJS fills and getPendingJS empties, possibly on different
     * threads.
     */
    private final Object SYNC_LOCK = new Object();
    /**
     * True between lockJS and runLockedJS; while it is set, execJS queues script instead of
     * loading it.
     */
    private boolean RUN_LOCK = false;
    /**
     * Queued script, with each piece followed by "; " so that the whole buffer runs as one
     * statement list.
     */
    private StringBuilder mPendingJS = new StringBuilder();

    public BJsBridge(Handler mHandler, WebView webView) {
        this.mHandler = mHandler;
        this.webView = webView;
        gson = new Gson();
        options = ImageUtil.getDisplayImageOptions();
    }

    /**
     * Sends the button type and id to the Handler as message 10009, in a Bundle under the keys
     * extraButtonType and extraID.
     */
    @JavascriptInterface
    public void setExtraBtn(int type, long id) {
        L.d(TAG, "set type:" + type);
        Message msg = mHandler.obtainMessage(10009);
        Bundle bundle = new Bundle();
        bundle.putInt("extraButtonType", type);
        bundle.putLong("extraID", id);
        msg.setData(bundle);
        msg.sendToTarget();
    }


    /**
     * 打开创建圈子的页面
     */
    @JavascriptInterface
    public void creatGroup() {
        UIHelper.startCreateGroup(webView.getContext());
    }

    /**
     * 打开创建活动的页面
     *
     * @param gid groupid
     */
    @JavascriptInterface
    public void creatActivity(long gid) {
        UIHelper.startCreateCustomAct(webView.getContext());
    }

    @JavascriptInterface
    public void callSetExtraBtn() {

    }


    /**
     * The Handler receives payId and price joined by an underscore: payId "A1" and price "9.90"
     * give "A1_9.90". openWxPay builds the same string under a different message code.
     */
    @JavascriptInterface
    public void openAliPay(String payId, String price) {
        L.d(TAG, "payId " + payId + " price " + price);
        mHandler.obtainMessage(43520, payId + "_" + price).sendToTarget();
    }

    @JavascriptInterface
    public void openWxPay(String payId, String price) {
        L.d(TAG, "payId " + payId + " price " + price);
        mHandler.obtainMessage(4352, payId + "_" + price).sendToTarget();
    }

    /**
     * Strips every &nbsp; from title and brief, so a null title or brief throws. A non-empty
     * imgUrl that does not start with "!" is first loaded synchronously through ImageLoader with
     * the shared options, and any failure is ignored. The ShareInfo is then posted to the Handler
     * as message 559240.
     */
    @JavascriptInterface
    public void setShareInfo(String title, String brief, String imgUrl) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.shareTitle = title.replaceAll("&nbsp;", "");
        shareInfo.shareBrief = brief.replaceAll("&nbsp;", "");
        shareInfo.shareImgUrl = imgUrl;
        if (!StringUtils.isEmpty(imgUrl) && !imgUrl.startsWith("!")) {
            try {
                ImageLoader.getInstance().loadImageSync(imgUrl, options);
            } catch (Exception e) {
            }
        }
        L.d(TAG, "shareTitle " + title + " shareBrief " + brief + " shareImgUrl " + imgUrl);
        mHandler.obtainMessage(559240, shareInfo).sendToTarget();
    }

    @JavascriptInterface
    public void logHtml(String html) {
        L.Log2File(html, "html");
    }

    @JavascriptInterface
    public void goDetailGallery(String url) {
        UIHelper.startGallery(webView.getContext(), url);
    }

    @JavascriptInterface
    public void finish() {
        mHandler.obtainMessage(33).sendToTarget();
    }

    @JavascriptInterface
    public void cancelNotice(int id) {
        UIHelper.cancelNotice(webView.getContext(), id);
    }

    @JavascriptInterface
    public String getChannel() {
        return AppContext.getChannel();
    }

    @JavascriptInterface
    public String getCurrentVersion() {
        return AppContext.getCurrentVersion();
    }

    /**
     * 设置要刷新 group index
     */
    @JavascriptInterface
    public void setRefreshGroupIndex() {
        AppContext.reloadGroupIndex = true;
    }

    /**
     * @param targetURL 目标页面
     * @param jsString  被执行命令
     */
    @JavascriptInterface
    public void exeJSOnTargetURL(String targetURL, String jsString) {
        Intent i = new Intent("javascript://");
        i.setPackage(AppContext.instance.getPackageName());
        i.putExtra("page_url", targetURL);
        i.putExtra("javascript://", jsString);
        AppContext.instance.sendBroadcast(i);
    }

    @JavascriptInterface
    public void showUpdate(final boolean force) {
        //需要从wap端触发去检查更新
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(AppContext.instance, updateInfo);
                        break;
                    case 1: // has no update
                        if (force)
                            Toast.makeText(AppContext.instance, "没有更新", Toast.LENGTH_SHORT).show();
                        break;
                    case 3: // time out
                        if (force)
                            Toast.makeText(AppContext.instance, "超时", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        });
        UmengUpdateAgent.update(AppContext.instance);
    }

    @JavascriptInterface
    public int getHeight() {
        return webView.getHeight();
    }

    //引导用户操作
    @JavascriptInterface
    public void showPictureMask(String guideVersion) {
        UIHelper.showPictureMask(guideVersion);
    }


    @JavascriptInterface
    public void chooseAvatar() {
        mHandler.obtainMessage(30583).sendToTarget();
    }

    @JavascriptInterface
    public void clearHisStack(int num) {
        mHandler.obtainMessage(628871, num).sendToTarget();
    }

    @JavascriptInterface
    public void disablePTR() {
        mHandler.obtainMessage(3281187).sendToTarget();
    }

    @JavascriptInterface
    public void enablePTR() {
        mHandler.obtainMessage(3281188).sendToTarget();
    }

    @JavascriptInterface
    public void goQuickNote() {
        UIHelper.goQuickNote(webView.getContext());
    }

    public void addImageClickListner() {

    }

    /**
     * gid must be a decimal long, or Long.parseLong throws NumberFormatException. The images
     * string goes into the Bundle unchanged under the PICK_IMAGE.ALREADY key and is posted as
     * message 35.
     */
    @JavascriptInterface
    public void selectImage(String gid, String imgs) {
        L.d(TAG, "receive command: " + gid + " images " + imgs);
        Bundle bundle = new Bundle();
        bundle.putLong("id", Long.parseLong(gid));
        bundle.putString("com.pelvovik.mobile.PICK_IMAGE.ALREADY", imgs);
        mHandler.obtainMessage(35, bundle).sendToTarget();
    }

    /**
     * Reads and clears the whole queue in one locked step, so no script is returned twice or lost
     * between the read and the reset; returns null when the queue is empty. It is also exposed to
     * the page, so page script can pull queued commands itself.
     */
    @JavascriptInterface
    public String getPendingJS() {
        String js = null;
        synchronized (SYNC_LOCK) {
            if (!StringUtils.isEmpty(mPendingJS.toString())) {
                js = mPendingJS.toString();
                mPendingJS.setLength(0);
            }
        }
        return js;
    }

    /**
     * Posts the same message code as chooseAvatar, while closetouch posts 30566.
     */
    @JavascriptInterface
    public void opentouch() {
        mHandler.obtainMessage(30583).sendToTarget();
        L.d(TAG, "openTouch");
    }

    @JavascriptInterface
    public void closetouch() {
        mHandler.obtainMessage(30566).sendToTarget();
        L.d(TAG, "closeTouch");
    }

    @JavascriptInterface
    public boolean isInstallWx() {
        boolean result = WXAPIFactory.createWXAPI(AppContext.instance, "YOUR_WX_APP_ID").isWXAppInstalled();
        L.d(TAG, "isInstallWx " + result);
        return result;
    }

    @JavascriptInterface
    public String getNetworkType() {
        return NetworkUtil.checkNetworkType(AppContext.instance);
    }

    //以下方法用于从其他页面执行命令
    public void execJS(String js) {
        // Loads the script now or queues it, depending on RUN_LOCK. Loading adds a javascript:
        // prefix if it is missing and skips null or empty script. Queuing keeps the raw text, and
        // the prefix is added once when the queue runs. For example, execJS("a()") then
        // execJS("b()") while locked leave "a(); b(); " in the queue.
        L.d(TAG, "run js: " + js);
        if (RUN_LOCK) {
            synchronized (SYNC_LOCK) {
                mPendingJS.append(js).append("; ");
            }
        } else {
            if (!StringUtils.isEmpty(js)) {
                if (!js.startsWith("javascript:")) {
                    js = "javascript:" + js;
                }
                webView.loadUrl(js);
            }
        }
    }

    /**
     * files is pasted into the call as raw script, so it must already be a valid JavaScript
     * expression such as a quoted string or an array literal.
     */
    public void showImg(String files) {
        webView.loadUrl("javascript:wap_customAjax.showImg(" + files + ")");
    }

    public void uploadImageFinish() {
        webView.loadUrl("javascript:wap_customAjax.uploadFinish();");
    }

    /**
     * Login and logout both just reload the current page.
     */
    public void loginCallBack() {
        webView.reload();
    }

    public void logoutCallBack() {
        webView.reload();
    }

    /**
     * From here until runLockedJS, execJS calls are queued instead of run.
     */
    public synchronized void lockJS() {
        RUN_LOCK = true;
    }

    /**
     * Clears the lock first so that later execJS calls load directly, then drains the queue and
     * loads it as one javascript: URL. With the execJS example this loads "javascript:a(); b(); ",
     * and nothing loads if the queue was empty.
     */
    public synchronized void runLockedJS() {
        RUN_LOCK = false;
        String js = getPendingJS();
        if (!StringUtils.isEmpty(js)) {
            if (!js.startsWith("javascript:")) {
                js = "javascript:" + js;
            }
            webView.loadUrl(js);
        }
    }

}

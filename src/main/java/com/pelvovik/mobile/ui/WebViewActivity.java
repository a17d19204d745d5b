/*
 * Hosts a web page in an NWebView, loaded from the "page_url" intent extra, with pull-to-refresh
 * and a JavaScript bridge registered as "mobileInterface". The chrome client, the view client, the
 * bridge and a broadcast receiver all send numbered messages to mHandler, which runs them on the
 * main thread: login callbacks, image picking, starting payments, upload results, the share button
 * and load progress. A payment message carries "payId_price" and queues a server request for order
 * data. That data goes either to PayTask on a worker thread, whose result returns as SDK_PAY_FLAG,
 * or to UIHelper.startWxPay. Picker and avatar results arrive in onActivityResult. Back navigation
 * walks the WebView history and skips some entries.
 */
package com.pelvovik.mobile.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.widget.Toast;

import com.activeandroid.Model;
import com.alipay.sdk.app.PayTask;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.bean.PayResult;
import com.pelvovik.mobile.bean.ShareInfo;
import com.pelvovik.mobile.common.ActiveAndroidStrategy;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.BWebChromeClient;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BSwipeRefresh;
import com.pelvovik.mobile.widget.NWebView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends BaseActivity {
    private static final String TAG = WebViewActivity.class.getName();
    /**
     * Message codes that worker threads use to hand PayTask results back to mHandler; they must
     * not collide with the other case labels in handleMessage.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_CHECK_FLAG = 2;
    /**
     * Shared by the payment requests and the avatar upload; each flow replaces it with a new
     * dialog and closes it through UIHelper.dismisDialog in its callbacks.
     */
    private ProgressDialog progressDialog;
    /**
     * Number of extra history entries that goBackOrExit must skip. It grows with each message
     * 628871 and returns to 0 only after a successful goBackOrForward.
     */
    int clearHistoryNum = 0;
    /**
     * 289 selects the personal-avatar branch of message 547 and 290 the group-logo branch;
     * onActivityResult sets it before each upload.
     */
    int uploadType = 289;
    private NWebView webView;
    /**
     * Bitmap taken from AppContext.bitmapTemp for an upload; after a personal avatar upload
     * succeeds, case 547 writes it into the image cache.
     */
    private Bitmap image;
    private BJsBridge jsBridge;
    private BSwipeRefresh swipe;
    private Gson gson;
    private SysMSGBCReceiver sysMSGBCReceiver;
    /**
     * Holds only the first page URL, so goBackOrExit, getUrl and the group-settings match all see
     * that page, not the one now shown.
     */
    private String url;

    /**
     * Built with the no-argument Handler constructor on the main thread, so every case below runs
     * on the UI thread and may touch views. Workers, web clients, the bridge and the receiver all
     * send messages here.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String imgs = null;
            switch (msg.what) {
                case 153:       //触发登录回调
                    jsBridge.loginCallBack();
                    break;
                case 136:       //触发登出回调
                    jsBridge.logoutCallBack();
                    break;
                case 33:
                    AppManager.getAppManager().finishActivity(WebViewActivity.this);
                    break;
                case 17476:
                    AppContext.reloadGroupIndex = true;
                    break;
                case 30583:
                    UIHelper.showPickPopupDialog(WebViewActivity.this, true, 1);
                    break;
                case 4352:
                    // msg.obj must hold at least one underscore, or reading wx_info[1] throws; for
                    // example "A12_9.90" gives payId "A12" and price "9.90".
                    String[] wx_info = ((String) msg.obj).split("_");
                    to_wx_pay(wx_info[0], wx_info[1]);
                    // The start time is stored after the request is queued. Volley delivers the
                    // response later on this same thread, so the listener always reads the new
                    // value when it computes elapsed time.
                    AppContext.payStatSt = System.currentTimeMillis();
                    break;
                case 43520:
                    String[] ali_info = ((String) msg.obj).split("_");
                    to_ali_pay(ali_info[0], ali_info[1]);
                    AppContext.payStatSt = System.currentTimeMillis();
                    break;
                case 35:
                    if (msg.obj != null && msg.obj instanceof Bundle) {
                        imgs = ((Bundle) msg.obj).getString("com.pelvovik.mobile.PICK_IMAGE.ALREADY");
                    }
                    // The picker limit is 9 minus the underscore-separated images already chosen;
                    // for example "a_b_c" leaves 9 - 3 = 6.
                    int canSelect = 9;
                    if (!StringUtils.isEmpty(imgs)) {
                        canSelect = canSelect - imgs.split("_").length;
                    }
                    UIHelper.showPickPopupDialog(WebViewActivity.this, true, canSelect);
                    break;
                case 209442:
                    String url = (String) msg.obj;
                    UIHelper.startGallery(WebViewActivity.this, url);
                    break;
                case 1048729:
                    // msg.obj must be an Integer, because it is unboxed for the notice id.
                    UIHelper.cancelNotice(getApplication(), (Integer) msg.obj);
                    break;
                case 10009:
                    Bundle bundle = msg.getData();
                    int type = bundle.getInt("extraButtonType");
                    long id = bundle.getLong("extraID");
                    // The bridge supplies the button type and id in the message's data Bundle, not
                    // in obj.
                    UIHelper.setExtraBtns(extraBtnHolder, type, id);
                    break;
                case 628871:
                    // Several messages add up; for example obj values 1 and 2 make the next back
                    // press skip 3 more entries.
                    clearHistoryNum += (Integer) msg.obj;
                    L.d(TAG, "clearHistoryNum " + clearHistoryNum);
                    break;
                case 3281188:
                    swipe.setEnabled(true);
                    break;
                case 3281187:
                    swipe.setEnabled(false);
                    break;
                case 547:
                    // For a personal avatar, the 160-pixel avatar URL is purged, cleared from the
                    // local cache and rewritten with the new bitmap. The page is then reloaded
                    // after 3000 ms, and the dialog stays open until then.
                    if (uploadType == 289) {
                        String imgUrl = URLHelper.UserAvatar(AppContext.getUid(), 160);
                        Client.purgeRes(imgUrl);
                        ImageUtil.clearImageCache(imgUrl);
                        ImageUtil.writeImageCache(imgUrl, image);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismisDialog(progressDialog);
                                webView.getWebView().reload();//延时刷新
                            }
                        }, 3000);              //载入延迟

                    } else {
                        // For a group logo, the dialog closes at once, group data is updated with
                        // null and the group index is flagged for reload before the page reloads.
                        UIHelper.dismisDialog(progressDialog);
                        AppContext.updateGroupDB(null);
                        AppContext.reloadGroupIndex = true;
                        webView.getWebView().reload();
                    }
                    // Both upload branches report 547 to the calling activity.
                    setResult(547);
                    break;
                case -547:
                    T.showShort(WebViewActivity.this, "上传失败");
                    UIHelper.dismisDialog(progressDialog);
                    break;
                case -546:
                    webView.show404();
                    break;
                case 2336:
                    // arg1 is the load progress; the spinner stays on until it reaches 100, and
                    // then the page title becomes the activity title.
                    swipe.setRefreshing(true);
                    webView.setProgress(msg.arg1);
                    if (msg.arg1 >= 100) {
                        WebViewActivity.this.setTitle(webView.getWebView().getTitle());
                        swipe.setRefreshing(false);
                    }
                    break;
                case 559240:
                    if (extraBtnHolder != null) {
                        ShareInfo shareInfo = (ShareInfo) msg.obj;
                        // Any existing share button is removed first, so each page has at most
                        // one. The new button is inserted at index 0 and shares the current page
                        // URL.
                        if (extraBtnHolder.findViewById(R.id.share_btn)!=null){
                            extraBtnHolder.removeView(extraBtnHolder.findViewById(R.id.share_btn));
                        }
                        extraBtnHolder.addView(
                                UIHelper.getShareBtn(WebViewActivity.this,
                                        shareInfo.shareTitle,
                                        shareInfo.shareBrief,
                                        shareInfo.shareImgUrl,
                                        webView.getWebView().getUrl()), 0
                        );
                    }
                    break;
                case SDK_PAY_FLAG:
                    // msg.obj is the raw string returned by PayTask.pay; the value returned by
                    // getResult() is discarded.
                    PayResult payResult = new PayResult((String) msg.obj);
                    L.d(TAG, payResult.toString());
                    payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        T.showShort(WebViewActivity.this, "支付成功");
                        webView.getWebView().reload();
                        L.lp("pay success", payResult.getMemo());
                        // Only status 9000 reloads the page; 8000 shows a pending notice, and any
                        // other status shows nothing to the user.
                        L.Log2File(AppContext.getAndClearExePath(), "ali_pay");
                    } else if (TextUtils.equals(resultStatus, "8000")) {
                        // "8000"代表支付结果还在等待确认
                        T.showShort(WebViewActivity.this, "支付结果确认中");
                    } else {
                        L.lp("other", payResult.getMemo());
                    }
                    break;
                case SDK_CHECK_FLAG: {
                    // msg.obj is the Boolean from checkAccountIfExist.
                    Toast.makeText(WebViewActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup below finishes before any handler message is handled, because mHandler runs on
        // this same thread after onCreate returns.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_webview);
        // The exit button uses the same history-aware logic as the back key.
        setExitButton(
                new CallBack() {
                    @Override
                    public void call() {
                        goBackOrExit();
                    }
                }
        );
        // Nulls are kept, so the JSON sent to the page in onActivityResult keeps keys whose value
        // is null; fields are filtered by ActiveAndroidStrategy with Model.class.
        gson = new GsonBuilder()
                .setExclusionStrategies(new ActiveAndroidStrategy(null, Model.class))
                .serializeNulls()
                .create();
        webView = (NWebView) findViewById(R.id.webView);
        title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Runs script in the page that hands the whole html innerHTML to the bridge's
                // logHtml method.
                webView.getWebView().loadUrl("javascript:mobileInterface.logHtml(document.getElementsByTagName('html')[0].innerHTML);");
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        webView.setWebChromeClient(new BWebChromeClient(WebViewActivity.this, mHandler));
        webView.setWebViewClient(new BWebViewClient(WebViewActivity.this, mHandler));
        jsBridge = new BJsBridge(mHandler, webView.getWebView());
        // The name must match the object that page scripts call, including the long-press script
        // above.
        webView.addJavascriptInterface(jsBridge, "mobileInterface");
        swipe = (BSwipeRefresh) findViewById(R.id.swipe);
        swipe.setColorScheme(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        swipe.setViewGroup(webView);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe.setRefreshing(true);
                // A pull reloads the current URL through NWebView.loadUrl instead of
                // WebView.reload.
                webView.loadUrl(webView.getWebView().getUrl());
            }
        });
        // If the extra is absent, url is null; url.equals in goBackOrExit then throws, and its
        // catch finishes the activity.
        url = getIntent().getStringExtra("page_url");
        AppContext.setSession();
        AppContext.setStatReady(url, System.currentTimeMillis());
        webView.loadUrl(url);
        swipe.setRefreshing(true);
        // Type 0 and id 0 set up the initial extra buttons before the page asks for its own.
        UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
        registerReceiver();

    }

    private void registerReceiver() {
        // The receiver gets mHandler, so broadcasts become handler messages; onDestroy unregisters
        // it.
        sysMSGBCReceiver = new SysMSGBCReceiver(mHandler);
        UIHelper.registerSysMSGBCReceiver(this, sysMSGBCReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so the page re-sends
        // its extra-button setup.
        jsBridge.callSetExtraBtn();
    }


    /**
     * Fetches order data for payId and price, then passes the signed order string to aliPay; the
     * progress dialog covers only the server request.
     */
    private void to_ali_pay(final String payId, final String price) {
        progressDialog = ProgressDialog.show(this, "", "获取订单数据", true);
        mQueue.add(new StringRequest(URLHelper.toAliPay(payId, price),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject msg = new JSONObject(s);
                            int code = msg.getInt("code");
                            // Statistic 1065 is sent before the code is checked, so failed and
                            // rejected requests are timed as well.
                            Client.sendStatistics(1065, System.currentTimeMillis() - AppContext.payStatSt, code);
                            // orderStr is read only when checkIsLogin passes and the code is
                            // SUCCESS; ORDER_PAID shows a notice, and other codes show nothing
                            // here.
                            if (checkIsLogin(msg, progressDialog) && code == BequCode.SUCCESS.code) {
                                String sign = msg.getJSONObject("results").getString("orderStr");
                                aliPay(sign);
                            } else if (code == BequCode.ORDER_PAID.code) {
                                T.showShort(WebViewActivity.this, "订单已支付,请勿重复提交!");
                            }
                        } catch (JSONException e) {
                            L.lp("to_pay", e.getMessage(), payId, price);
                        }
                        // Runs after every parse, even after a JSONException; by then aliPay has
                        // started its own thread, so the dialog closes while the SDK is running.
                        UIHelper.dismisDialog(progressDialog);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        T.showShort(WebViewActivity.this, "支付出错");
                        L.lp("to_pay", volleyError.getMessage(), payId, price);
                        UIHelper.dismisDialog(progressDialog);
                    }
                }
        ));
    }

    /**
     * Same flow as to_ali_pay, but with statistic 1066; the whole "results" object goes to wxPay.
     * A JSON error also shows an error notice and writes the log file.
     */
    private void to_wx_pay(final String payId, final String price) {
        progressDialog = ProgressDialog.show(this, "", "获取订单数据", true);
        mQueue.add(new StringRequest(URLHelper.toWxPay(payId, price),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject msg = new JSONObject(s);
                            L.d(TAG, "result " + s);
                            int code = msg.getInt("code");
                            Client.sendStatistics(1066, System.currentTimeMillis() - AppContext.payStatSt, code);
                            if (checkIsLogin(msg, progressDialog) && code == BequCode.SUCCESS.code) {
                                JSONObject sign = msg.getJSONObject("results");
                                wxPay(sign);
                            } else if (code == BequCode.ORDER_PAID.code) {
                                T.showShort(WebViewActivity.this, "订单已支付,请勿重复提交!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            T.showShort(WebViewActivity.this, "支付出错");
                            L.lp("to_pay", e.getMessage(), payId, price);
                            L.Log2File(AppContext.getAndClearExePath(), "pay");
                        }
                        UIHelper.dismisDialog(progressDialog);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        T.showShort(WebViewActivity.this, "支付出错");
                        L.lp("to_pay", volleyError.getMessage(), payId, price);
                        L.Log2File(AppContext.getAndClearExePath(), "pay");
                        UIHelper.dismisDialog(progressDialog);
                    }
                }
        ));
    }

    /**
     * PayTask.pay blocks, so it runs on a new thread; the result string returns to the UI thread
     * as SDK_PAY_FLAG.
     */
    private void aliPay(String s) {
        final String payInfo = s;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {

                PayTask alipay = new PayTask(WebViewActivity.this);
                String result = alipay.pay(payInfo);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * onActivityResult handles request code 4352, the same code the handler uses to start this
     * flow.
     */
    private void wxPay(JSONObject info) {
        UIHelper.startWxPay(this, info);
    }

    /**
     * Uses the same worker-thread pattern as aliPay; the Boolean from checkAccountIfExist is
     * posted as SDK_CHECK_FLAG.
     */
    public void check(View v) {
        Runnable checkRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask payTask = new PayTask(WebViewActivity.this);
                // 调用查询接口，获取查询结果
                boolean isExist = payTask.checkAccountIfExist();

                Message msg = new Message();
                msg.what = SDK_CHECK_FLAG;
                msg.obj = isExist;
                mHandler.sendMessage(msg);
            }
        };
        Thread checkThread = new Thread(checkRunnable);
        checkThread.start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);
        // A result code of 0 (RESULT_CANCELED) skips every request code; for 4352, only -1
        // (RESULT_OK) counts as success.
        if (resultCode == 0) {
            L.d(TAG, "canceled");
        } else {
            switch (requestCode) {
                case 4352:
                    if (resultCode == -1) {
                        webView.getWebView().reload();
                        T.showShort(this, "支付成功");
                    } else {
                        T.showShort(this, "支付失败，请重试");
                    }
                    break;
                case 35:
                    try {
                        ArrayList<Image> selectedItems = (ArrayList<Image>) data.getSerializableExtra("com.pelvovik.mobile.PICK_IMAGE.ALREADY");
                        for (int i = 0; i < selectedItems.size(); i++) {
                            selectedItems.get(i).src = selectedItems.get(i).src.replace("file://", "loadlocalimage:");
                        }
                        String imagesJson = gson.toJson(selectedItems);
                        L.d(TAG, "result " + imagesJson);
                        jsBridge.showImg(imagesJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3359829:
                    // The fifth argument makes this dialog cancelable, unlike the payment dialogs.
                    progressDialog = ProgressDialog.show(this, "", "正在更新头像", true, true);
                    image = AppContext.bitmapTemp;
                    try {
                        final long st = System.currentTimeMillis();
                        // If the first page URL matches groupSettingP, a group logo is updated,
                        // with group(1) as the gid; otherwise the user's own avatar is uploaded.
                        Matcher groupM = URLHelper.groupSettingP.matcher(url);
                        if (groupM.find()) {
                            // The same hash is both the logo form field and the upload path
                            // "/group/<md5>".
                            final String md5 = ImageUtil.Bitmap2Md5(image);
                            AppContext.getMQueue().add(new StringRequest(Request.Method.POST,
                                    "https://www.webapp.example/v1/group/update.htm",
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            try {
                                                JSONObject msg = new JSONObject(s);
                                                Client.sendStatistics(1020, System.currentTimeMillis() - st, msg.getInt("code"));
                                                // The bitmap is uploaded only after the server
                                                // accepts the new logo reference. uploadType becomes
                                                // 290 first, so the 547 that follows takes the group
                                                // branch.
                                                if (checkIsLogin(msg, progressDialog) && Integer.valueOf(BequCode.SUCCESS.code) == msg.get("code")) {
                                                    if (WebViewActivity.this.image != null) {
                                                        uploadType = 290;
                                                        String path = "/group/" + md5;
                                                        ImageUtil.uploadImg(path, ImageUtil.bmpToByteArray(WebViewActivity.this.image, false), mHandler);
                                                    } else {
                                                        // With no bitmap, success is reported directly
                                                        // without an upload.
                                                        mHandler.obtainMessage(547).sendToTarget();
                                                    }
                                                } else {
                                                    mHandler.obtainMessage(-547).sendToTarget();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                mHandler.obtainMessage(-547).sendToTarget();
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            volleyError.printStackTrace();
                                            mHandler.obtainMessage(-547).sendToTarget();
                                        }
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String> params = new HashMap<String, String>();
                                    params.put("logo", md5);
                                    params.put("gid", groupM.group(1));
                                    return params;
                                }
                            });
                        } else {
                            if (image != null) {
                                uploadType = 289;
                                // Path for the user's 160-pixel avatar; with a null bitmap nothing
                                // is uploaded.
                                String path = "/head/" + AppContext.getUid() + "/160/1";
                                ImageUtil.uploadImg(path, ImageUtil.bmpToByteArray(image, false), mHandler);
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions such as a null url passed to the matcher end here, and the
                        // dialog is dismissed.
                        e.printStackTrace();
                        T.showShort(this, "更新出错");
                        UIHelper.dismisDialog(progressDialog);
                    }
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so failures are only reported.
        try {
            unregisterReceiver(sysMSGBCReceiver);
        } catch (Exception e) {
            L.e(TAG, "出错了 " + e);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; every other key goes to the superclass.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrExit();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Goes back in history, skipping entries, or finishes the activity when no entry is left to
     * show; any exception also ends in finishing.
     */
    private void goBackOrExit() {        //退出处理
        long st = System.currentTimeMillis();
        try {
            if (webView.canGoBack()) {
                WebBackForwardList mWebBackForwardList = webView.getWebView().copyBackForwardList();
                // step begins one entry back and gets more negative for each entry to skip.
                int step = -1;
                // Every earlier entry is scanned, not only the nearest one. A URL that is both
                // blacklisted and equal to currentURL counts twice.
                for (int i = 1; i <= mWebBackForwardList.getCurrentIndex(); i++) {
                    String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - i).getUrl();
                    L.d(TAG, "historyUrl " + historyUrl);
                    if (AppContext.isInBlackList(historyUrl)) {
                        L.d(TAG, historyUrl + " in black ");
                        step--;
                    }
                    if (historyUrl.equals(AppContext.currentURL)) {
                        step--;
                    }
                }
                step = step - clearHistoryNum;
                // Example: current index 3, two blacklisted entries and clearHistoryNum 1 give
                // step -4, and 3 + 1 - 4 = 0 finishes. With clearHistoryNum 0, step is -3 and the
                // WebView goes to index 0.
                if (mWebBackForwardList.getCurrentIndex() + 1 + step <= 0) {
                    AppManager.getAppManager().finishActivity(this);
                    AppContext.currentURL = "";
                } else {
                    webView.getWebView().goBackOrForward(step);
                    clearHistoryNum = 0;
                    // Read from the list copied before navigating, at the target index current +
                    // step.
                    AppContext.currentURL = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() + step).getUrl();
                    L.d(TAG, "current url is " + AppContext.currentURL);
                    // The share button belongs to the page being left; a new page can add its own
                    // through message 559240.
                    if (extraBtnHolder.findViewById(R.id.share_btn)!=null){
                        extraBtnHolder.removeView(extraBtnHolder.findViewById(R.id.share_btn));
                    }
                }
            } else {
                actionBack.setVisibility(View.GONE);
                // Reports 4661 to the caller only when the first page was the personal-info edit
                // page.
                if (url.equals(URLHelper.WAP_EDIT_PERSONAL_INFO)) {
                    setResult(4661);
                }
                AppManager.getAppManager().finishActivity(this);
            }
        } catch (Exception e) {
            // The failure is reported with elapsed time and the exception message before the
            // activity finishes.
            Client.sendStatistics("goBackOrExit", System.currentTimeMillis() - st, e.getMessage());
            AppManager.getAppManager().finishActivity(this);
        }
    }


    public void loadUrlWithoutHistory(String url) {
        // Clears the history first, so the pages visited before this call no longer count in
        // goBackOrExit's history walk.
        webView.getWebView().clearHistory();
        webView.loadUrl(url);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Returns the first page URL from the intent, not the page now shown.
     */
    public String getUrl() {
        return url;
    }
}

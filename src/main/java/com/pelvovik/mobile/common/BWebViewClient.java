/*
 * Routes WebView navigation and resource loads for an activity. shouldOverrideUrlLoading handles
 * every link itself: it drops URLs outside AppContext's white list and hands tel: links to
 * ACTION_VIEW. It maps some pages to native screens through handleHtml2NativePage and otherwise
 * opens a new WebView screen or loads in place, recording the start time that BWebChromeClient
 * later writes as a cookie. shouldInterceptRequest serves bundled assets, local image files and
 * images found by md5 instead of fetching them, and falls back to the WebView's own loading.
 */
package com.pelvovik.mobile.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.activeandroid.query.Select;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.bean.Image;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.Main;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.regex.Matcher;

public class BWebViewClient extends WebViewClient {
    private final static String TAG = BWebChromeClient.class.getName();
    Activity mContext;
    Handler mHandler;

    DisplayImageOptions options;

    public BWebViewClient(Activity ctx, Handler handler) {
        mContext = ctx;
        mHandler = handler;
        options = ImageUtil.getDisplayImageOptions();
    }


    @Override
    public void onReceivedError(final WebView view,
                                final int errorCode, final String description, final String failingUrl) {
        L.d(TAG, "receive error" + errorCode + " desc " + description);
        // Each load error goes to the Handler as message -546, with the error code as its object.
        mHandler.obtainMessage(-546, errorCode).sendToTarget();
    }

    //核心的webview事件处理部分
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Set before the white-list check, so even a dropped URL becomes the current one.
        AppContext.currentURL = url;
        if (AppContext.isInWhiteList(url)) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(intent);
            } else {
                // Navigating to the page already shown reloads it in place and skips the timing
                // record.
                if (view.getUrl().equals(url)) {
                    loadWithOriginal(view, url);
                } else {
                    // 记录页面开始加载的时间
                    AppContext.setStatStart(url, System.currentTimeMillis());
                    if (!handleHtml2NativePage(mContext, url)) {
                        // target=_blank always opens a new screen. In Main and GroupChatActivity
                        // only target=_this stays in the current view, and in any other activity
                        // links load in place.
                        if (url.contains("target=_blank")) {
                            UIHelper.startWebView(mContext, url);
                        } else if (mContext instanceof Main || mContext instanceof GroupChatActivity) {
                            if (url.contains("target=_this")) {
                                loadWithOriginal(view, url);
                            } else {
                                UIHelper.startWebView(mContext, url);
                            }
                        } else {
                            //如果是从webview打开的,在当前的webview
                            loadWithOriginal(view, url);
                        }
                    }
                }
            }
        }
        // Always true, so the WebView never follows a link by itself, and a URL outside the white
        // list is simply not loaded.
        return true;
    }

    /**
     * Before loading, posts 3281188, the same code that enablePTR sends, and message 2336 with
     * progress 0, the code BWebChromeClient uses for progress.
     */
    private void loadWithOriginal(WebView webView, String url) {
        mHandler.obtainMessage(3281188).sendToTarget();
        mHandler.obtainMessage(2336, 0, 0).sendToTarget();
        webView.loadUrl(url);
    }


    /**
     * Checks in this order: the login page path anywhere in the URL, then URLHelper.groupP with
     * its first group parsed as the group id for the chat screen, then an exact match on the group
     * index URL for the main screen. Returns true only when it started a native screen. A
     * non-numeric group capture throws NumberFormatException.
     */
    public static boolean handleHtml2NativePage(Context ctx, String url) {
        boolean HANDLED = false;
        if (url.contains("www.app.example/wap/app_login.html")) {
            UIHelper.startLogin(ctx);
            HANDLED = true;
        } else {
            Matcher groupM = URLHelper.groupP.matcher(url);
            if (groupM.find()) {
                UIHelper.startGroupChat(ctx, Long.parseLong(groupM.group(1)));
                HANDLED = true;
            }else {
                if (url.equals("http://www.app.example/wap/group/wap_index.html")) {
                    UIHelper.startMain(ctx);
                    HANDLED = true;
                }
            }
        }
        return HANDLED;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Each SSL error cancels the load, so no failing certificate is accepted.
        handler.cancel();
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        L.d(TAG, "loading " + url);
        // Bundled assets take precedence over both custom schemes.
        WebResourceResponse result = getStaticResource(url);
        if (result == null) {
            if (url.startsWith("loadlocalimage:")) {
                long t1 = System.currentTimeMillis();
                String imgPath = url.replace("loadlocalimage:", "file://");
                Bitmap bm = ImageLoader.getInstance().loadImageSync(imgPath, options);
                L.e(TAG, "intercept " + url + "cost: " + (System.currentTimeMillis() - t1));
                if (bm == null) {
                    return null;
                } else {
                    result = new WebResourceResponse("image/jpg", "utf-8", ImageUtil.bitmap2InputStream(bm));
                }
            } else if (url.startsWith("md5:")) {
                // An md5: URL is looked up in the Image table by md5Code. A found record serves
                // the file at its src, and an unknown hash falls back to the default handling.
                String md5 = url.replace("md5:", "");
                Image i = new Select().from(Image.class).where("md5Code = ?", md5).executeSingle();
                if (i != null) {
                    String imgPath = i.getSrc();
                    Bitmap bm = ImageLoader.getInstance().loadImageSync("file://" + imgPath, options);
                    if (bm == null) {
                        return null;
                    } else {
                        result = new WebResourceResponse("image/jpg", "utf-8", ImageUtil.bitmap2InputStream(bm));
                        return result;
                    }
                } else {
                    result = super.shouldInterceptRequest(view, url);
                    return result;
                }
            } else {
                result = super.shouldInterceptRequest(view, url);
            }
        }
        return result;
    }

    //拦截静态资源
    private WebResourceResponse getStaticResource(String url) {
        WebResourceResponse result = null;
        try {
            // String.matches needs the whole URL to match, so a query string after the file name
            // stops the interception.
            if (url.matches("http.*/jquery.min.js")) {
                L.d(TAG, "intercept " + url);
                result = new WebResourceResponse("text/javascript", "utf-8", mContext.getAssets().open("jquery.min.js"));
            } else if (url.matches("http.*/handlebars.min.js")) {
                L.d(TAG, "intercept " + url);
                result = new WebResourceResponse("text/javascript", "utf-8", mContext.getAssets().open("handlebars.min.js"));
            } else {
                Matcher imgMatcher = URLHelper.ImageP.matcher(url);
                // Image URLs containing "!" are never served locally. Other URLs matching
                // URLHelper.ImageP get img/ plus the first captured group from the assets.
                if (!url.contains("!") && imgMatcher.find()) {
                    String imageName = "img/" + imgMatcher.group(1);
                    L.d(TAG, "intercept with " + imageName);
                    result = new WebResourceResponse("image/jpg", "utf-8", mContext.getAssets().open(imageName));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing asset, is logged and leaves null, so the request goes
            // to the network.
            L.e(TAG, "拦截资源失败:" + url);
        }
        return result;
    }

}

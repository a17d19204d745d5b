/*
 * Stacks three children in a FrameLayout: a WebView with JavaScript and DOM storage enabled, a 3dp
 * horizontal progress bar pinned to the top, and an error layout covering both. Later children
 * draw above earlier ones, so the add order sets that stacking. Progress and failures are not
 * detected here. The owner reports them through setProgress and show404, and can reach the WebView
 * itself through getWebView and the client setters.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.DensityUtil;

/**
 * A WebView with a thin progress bar along its top and an error page (act_404) laid over it.
 * A tap on the error page hides it and reloads.
 */
public class NWebView extends FrameLayout {

    private final WebView webView;
    private final ProgressBar bar;
    private final View page404;

    public NWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The horizontal style turns the bar into a determinate strip, and a max of 100 matches
        // the 0..100 range that setProgress is fed.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 3), Gravity.TOP));

        // The layout is inflated with a null root, so its own root size is ignored and the params
        // come from the addView call below.
        page404 = inflate(context, R.layout.act_404, null);
        page404.setVisibility(GONE);
        // A tap on the error page is the retry: it hides the page and reloads whatever URL the
        // WebView last had.
        page404.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                page404.setVisibility(GONE);
                webView.reload();
            }
        });
        addView(page404, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        // Hides any earlier error first, so a failed page does not stay over a new load.
        page404.setVisibility(GONE);
        webView.loadUrl(url);
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void setProgress(int progress) {
        bar.setProgress(progress);
        // The bar is shown for any value below 100, including 0, and is removed from layout (GONE)
        // once it reaches 100.
        bar.setVisibility(progress < 100 ? VISIBLE : GONE);
    }

    public void show404() {
        page404.setVisibility(VISIBLE);
    }

    /**
     * Answers for the inner WebView, because this FrameLayout never scrolls itself. A parent that
     * asks whether the content can scroll therefore gets the page's real position.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return webView.canScrollVertically(direction);
    }
}

/*
 * Shows one web page in a pull-to-refresh layout and funnels events from the chrome and page
 * clients, the JavaScript bridge and the system-message receiver through the single mHandler into
 * handleMsg. onCreateView wires these together, registers the receiver and reads the page address
 * from the "page_url" argument. The page is not loaded there: onFirstUserVisible loads it on first
 * display, and each pull reloads the same url. Progress messages end the spinner that either path
 * starts, and onDestroyView unregisters the receiver that setBC registered.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.BWebChromeClient;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.BSwipeRefresh;
import com.pelvovik.mobile.widget.NWebView;

public class WebViewFragment extends LazyFragment {

    private static final String TAG = WebViewFragment.class.getName();
    protected NWebView webView;
    private BJsBridge jsBridge;
    protected BSwipeRefresh swipe;

    protected LinearLayout extraBtnHolder;

    /**
     * Built with no Looper argument, so it posts to the thread that constructs the fragment; every
     * producer given this handler ends up in handleMsg on that thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleMsg(msg);
        }
    };

    protected SysMSGBCReceiver sysMSGBCReceiver;
    protected String url;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_webview, null);

        // Looked up in the host activity rather than the inflated view, so the activity's layout
        // must contain extraBtnHolder.
        extraBtnHolder = (LinearLayout) getActivity().findViewById(R.id.extraBtnHolder);

        webView = (NWebView) view.findViewById(R.id.webView);
        webView.setWebChromeClient(new BWebChromeClient(getActivity(), mHandler));
        webView.setWebViewClient(new BWebViewClient(getActivity(), mHandler));

        jsBridge = new BJsBridge(mHandler, webView.getWebView());
        // Page scripts reach the bridge under the name "mobileInterface".
        webView.addJavascriptInterface(jsBridge, "mobileInterface");

        swipe = (BSwipeRefresh) view.findViewById(R.id.swipe);

        swipe.setColorScheme(android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);


        // The swipe layout asks the web view, not its direct child, whether it can scroll up, so a
        // pull only starts a refresh when the page is at its top.
        swipe.setViewGroup(webView);

        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner set here is cleared by the progress case in handleMsg once arg1
                // reaches 100.
                swipe.setRefreshing(true);
                webView.loadUrl(url);
            }
        });

        setBC();
        // The refresh listener above reads this field when a refresh happens, so it sees this
        // value; the fragment must be created with an arguments bundle.
        url = getArguments().getString("page_url");
        AppContext.setStatReady(url, System.currentTimeMillis());
        AppContext.setSession();

        return view;
    }


    /**
     * Dispatches on msg.what, and each case reads its payload from its own slot: arg1 for
     * progress, obj for strings and the Integer id, the data bundle for buttons. Unlisted codes
     * fall to default and are ignored.
     */
    protected void handleMsg(Message msg) {
        L.d(TAG, "receive " + msg);
        switch (msg.what) {
            case -546:
                //网络打开超时或失败
                webView.show404();
                break;

            case 136:
                //退出登录回调
                jsBridge.logoutCallBack();
                break;

            case 153:
                //登录回调
                jsBridge.loginCallBack();
                break;

            case 2336:
                //进度更新
                webView.setProgress(msg.arg1);
                // Any value of 100 or more ends the refresh spinner; for example arg1 = 40 only
                // advances the bar.
                if (msg.arg1 >= 100) {
                    swipe.setRefreshing(false);
                }
                break;

            case 209442:
                //显示图片组
                final String imgs = (String) msg.obj;
                UIHelper.startGallery(getActivity(), imgs);
                break;

            case 10009:
                //渲染按钮
                L.d(TAG, "set extra: " + msg);
                Bundle bundle = msg.getData();
                // Missing keys read as 0 and 0L, the same values onUserVisible passes.
                int type = bundle.getInt("extraButtonType");
                long id = bundle.getLong("extraID");
                UIHelper.setExtraBtns(extraBtnHolder, type, id);
                break;


            case 7484023:
                //执行js
                final String jsString = (String) msg.obj;
                jsBridge.execJS(jsString);
                break;

            case 30566:
                //禁用刷新和轮播
                ((Main) getActivity()).viewPager.requestDisallowInterceptTouchEvent(true);
                swipe.setEnabled(false);
                break;

            case 30583:
                //启用刷新和轮播
                ((Main) getActivity()).viewPager.requestDisallowInterceptTouchEvent(false);
                swipe.setEnabled(true);
                break;

            case 3281187:
                //暂停下拉刷新
                swipe.setEnabled(false);
                break;

            case 3281188:
                //启用下拉刷新
                swipe.setEnabled(true);
                break;

            case 1048729:
                //取消系统消息通知
                final Integer noticeId = (Integer) msg.obj;
                UIHelper.cancelNotice(getActivity(), noticeId);
                break;


            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // Re-runs the bridge's extra-button call on every resume, not only the first.
        super.onResume();
        jsBridge.callSetExtraBtn();
    }


    @Override
    public void onFirstUserVisible() {
        // Loading waits until the fragment is first shown; the buttons are then reset with type 0
        // and id 0.
        L.d(TAG, "load..." + url);
        webView.loadUrl(url);
        swipe.setRefreshing(true);
        UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
    }


    /**
     * Later displays only reset the buttons and do not reload the page.
     */
    @Override
    public void onUserVisible() {
        UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
    }

    @Override
    public void onFirstUserInvisible() {
    }

    @Override
    public void onUserInvisible() {
    }


    /**
     * Runs from each onCreateView, so each new view gets a new receiver bound to mHandler.
     */
    protected void setBC() {
        try {
            sysMSGBCReceiver = new SysMSGBCReceiver(mHandler);
            // Registered once per view creation and unregistered in onDestroyView; failures are
            // only logged.
            UIHelper.registerSysMSGBCReceiver(getActivity(), sysMSGBCReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // If registration failed, this unregister throws, and the empty catch swallows that.
            getActivity().unregisterReceiver(sysMSGBCReceiver);
        } catch (Exception e) {

        }
    }
}

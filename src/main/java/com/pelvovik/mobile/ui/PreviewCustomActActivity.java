/*
 * Previews a custom group activity in a web page and then publishes it. The title, content, times,
 * group id, member limit and images come from the launching intent. When the web client reports
 * load progress of 100 through the handler, those values are pushed into the page with a
 * JavaScript call. The publish button posts the same values to the server and, on success, closes
 * the creation screens and opens the group's activity list.
 */
package com.pelvovik.mobile.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.BWebChromeClient;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.NWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewCustomActActivity extends BaseActivity {

    private static final String TAG = PreviewCustomActActivity.class.getName();
    private NWebView webView;
    private BJsBridge jsBridge;
    //活动数据
    String theme;
    String content;
    List<String> imgs;
    /**
     * Start and end times and the group id, read as long extras that default to 0 when missing.
     */
    long st, et, gid;
    int u_limit;
    private ProgressDialog progressDialog;

    /**
     * Receives messages from the web view clients and the JS bridge; what is the message type and
     * arg1 carries the load progress.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2336:// 页面加载进度
                    webView.setProgress(msg.arg1);
                    // Once loading reaches 100, the page has the init function, so the activity
                    // data can be passed to it.
                    if (msg.arg1 >= 100) {
                        JSONObject activity = new JSONObject();
                        try {
                            // The page gets start and end times converted by
                            // TimeUtil.parse2Second, while publish sends the raw long values.
                            activity.put("end_time", TimeUtil.parse2Second(et));
                            activity.put("start_time", TimeUtil.parse2Second(st));
                            activity.put("detail", content);
                            activity.put("gid", gid);
                            activity.put("theme", theme);
                            activity.put("u_limit", u_limit);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Example: theme "Hike" and gid 7 produce
                        // wap_customAjax.myactivity_init({"activity":{...,"gid":7,"theme":"Hike",...}},true).
                        String js = "javascript:wap_customAjax.myactivity_init(" + "{\"activity\":" + activity + "}" + ",true);";
                        webView.loadUrl(js);
                        L.d(js);
                    }
                    break;
                case -546://404

                    webView.show404();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.lp("PreviewQuickNoteActivity");
        setContentView(R.layout.act_preview_quick_note);
        //设置页面
        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(PreviewCustomActActivity.this);
            }
        });
        setCancelButton("发布", new CallBack() {
            @Override
            public void call() {
                //发布活动、即关闭此页面
                publish();
            }
        });
        setTitle("发起活动");
        theme = getIntent().getStringExtra("note_title");
        content = getIntent().getStringExtra("note_content");
        st = getIntent().getLongExtra("start_time", 0);
        et = getIntent().getLongExtra("end_time", 0);
        gid = getIntent().getLongExtra("gid", 0);
        u_limit = getIntent().getIntExtra("u_limit", 0);
        // The image paths are only joined into the publish request; the preview page does not
        // receive them.
        imgs = getIntent().getStringArrayListExtra("img");
        webView = (NWebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new BWebChromeClient(this, mHandler));
        webView.setWebViewClient(new BWebViewClient(this, mHandler));
        // The bridge gets the same handler, so page callbacks arrive in handleMessage next to the
        // web client events.
        jsBridge = new BJsBridge(mHandler, webView.getWebView());
        webView.addJavascriptInterface(jsBridge, "mobileInterface");
        // The data is injected only after this page reports full load progress.
        webView.loadUrl("https://www.travelnotes.example/wap/group/activity/myactivity.html?pre=true");
    }

    /**
     * 发布自定义活动
     */
    private void publish() {
        // The dialog is shown before the request is queued, and it is dismissed on every response
        // path and on network error.
        progressDialog = ProgressDialog.show(this, "", "正在创建活动", true);
        mQueue.add(new StringRequest(Request.Method.POST, "https://www.travelnotes.example/groupActivity/create.htm",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        L.d(TAG, "response " + s);
                        try {
                            JSONObject msg = new JSONObject(s);
                            // Success needs both the login check and the SUCCESS code; it then
                            // closes the web view, create and preview screens and opens the list
                            // for the same gid.
                            if (checkIsLogin(msg, progressDialog) && BequCode.SUCCESS.code == msg.getInt("code")) {
                                AppManager.getAppManager().finishActivity(WebViewActivity.class);
                                AppManager.getAppManager().finishActivity(CreateCustomActActivity.class);
                                AppManager.getAppManager().finishActivity(PreviewCustomActActivity.this);
                                UIHelper.startWebView(PreviewCustomActActivity.this, URLHelper.groupActList(gid));
                            } else {
                                // If the response has no errorMsg, getString throws, and the catch
                                // below shows the plain failure toast.
                                T.showShort(PreviewCustomActActivity.this, "创建活动失败" + msg.getString("errorMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            T.showShort(PreviewCustomActActivity.this, "创建活动失败");
                        }
                        UIHelper.dismisDialog(progressDialog);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                T.showShort(PreviewCustomActActivity.this, "创建活动失败");
                UIHelper.dismisDialog(progressDialog);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parmas = new HashMap<String, String>();
                parmas.put("gid", gid + "");
                parmas.put("type", "1");
                parmas.put("u_limit", u_limit + "");
                parmas.put("theme", theme + "");
                parmas.put("detail", content + "");
                parmas.put("start_time", st + "");
                parmas.put("end_time", et + "");
                parmas.put("imgs", StringUtils.join(imgs) + "");
                return parmas;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

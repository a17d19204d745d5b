/*
 * Previews a quick travel note by loading a mobile web page and, once the web client reports load
 * progress of 100, calling the page's init function. It passes a JSON object built to look like a
 * server success response, filled from the intent extras, the current user and the current time.
 * The next button forwards the unchanged intent to the share screen.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.BWebChromeClient;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.NWebView;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PreviewQuickNoteActivity extends BaseActivity {

    private static final String TAG = PreviewQuickNoteActivity.class.getName();
    private NWebView webView;
    private BJsBridge jsBridge;
    //游记数据
    String noteTitle;
    String content;
    List<String> imgs;
    /**
     * Start and end times from the intent, defaulting to 0 when missing; both go through
     * TimeUtil.parse2Second before reaching the page.
     */
    long st, et;



    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 2336:// 页面加载进度
                    webView.setProgress(msg.arg1);
                    // Runs once progress reaches 100; the type is fixed at 2 and createTime is the
                    // preview moment, not a stored value.
                    if (msg.arg1 >= 100) {

                        Date currentTime = new Date();
                        // 标题和昵称作为JSON字符串转义，内容按JSON值重新序列化后再拼入脚本
                        String wapData = "{\"code\":\"SUCCESS\",\"results\":{\"type\":2,\"uid\":" + AppContext.getUid() + ",\"picCount\":" + imgs.size() + ",\"createTime\":" + TimeUtil.parse2Second(currentTime.getTime()) + ",\"startTime\":" + TimeUtil.parse2Second(st) + ",\"endTime\":" + TimeUtil.parse2Second(et) + ",\"title\":" + JSONObject.quote(noteTitle) + ",\"uname\":" + JSONObject.quote(AppContext.getUnick()) + ",\"content\":" + toJsonValue(content) + "}}";
                        String js = "javascript:wap_center.init_travel_fast(" + wapData + ",true);";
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
                AppManager.getAppManager().finishActivity(PreviewQuickNoteActivity.this);
            }
        });
        setCancelButton("下一步", new CallBack() {
            @Override
            public void call() {
                // The original intent goes on to the share screen, so it gets the same note
                // extras.
                UIHelper.goShareNote(PreviewQuickNoteActivity.this, getIntent());
            }
        });
        noteTitle = getIntent().getStringExtra("note_title");
        content = getIntent().getStringExtra("note_content");
        st = getIntent().getLongExtra("start_time", 0);
        et = getIntent().getLongExtra("end_time", 0);
        imgs = getIntent().getStringArrayListExtra("img");
        webView = (NWebView) findViewById(R.id.webView);
        webView.setWebChromeClient(new BWebChromeClient(this, mHandler));
        webView.setWebViewClient(new BWebViewClient(this, mHandler));
        jsBridge = new BJsBridge(mHandler, webView.getWebView());
        webView.addJavascriptInterface(jsBridge, "mobileInterface");
        webView.loadUrl("https://www.travelnotes.example/wap/center/wap_travel_info.html");
    }





    /**
     * Turns text into a JSON literal for splicing into script: null gives null, and text that
     * parses as an object, array, number or boolean is used as parsed, so "[1,2]" stays [1,2] and
     * "42" becomes 42. Plain text such as hi, or any parse failure, ends as the quoted string
     * "hi".
     */
    private static String toJsonValue(String value) {
        if (value == null) {
            return "null";
        }
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof JSONObject || parsed instanceof JSONArray
                    || parsed instanceof Number || parsed instanceof Boolean) {
                return parsed.toString();
            }
        } catch (JSONException e) {
            // 非JSON内容按字符串处理
        }
        return JSONObject.quote(value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}

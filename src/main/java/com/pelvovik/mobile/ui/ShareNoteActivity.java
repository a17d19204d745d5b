/*
 * Publishes a quick travel note and then shares it. onCreate reads the note's title, JSON content,
 * cover md5, time range and image paths from the launching intent, shows the first image as the
 * cover, and wires the publish, exit and share-toggle buttons. Publishing posts the note on this
 * activity's own Volley queue. On success the returned id goes into noteAttach and postThread
 * runs: it posts that attachment to the current group, when one is set, on the app-wide queue,
 * then calls share. share picks the next screen from weixinS's tag and the group id.
 */
package com.pelvovik.mobile.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.RoundCornerImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareNoteActivity extends BaseActivity {

    private static final String TAG = ShareNoteActivity.class.getName();
    String noteTitle;
    String content;
    String firstMd5;
    private Long startTime;
    private Long endTime;
    ImageView coverImg;
    List<String> imgs;
    private Integer picCount;
    EditText shareBrief;
    DisplayImageOptions options;
    RequestQueue mQueue;

    private long gid;
    /**
     * Filled only after the server returns the new note id; postThread sends it as a string inside
     * a type 4 attachment.
     */
    private JSONObject noteAttach;
    private RoundCornerImageView weixinS;
    private long nid;
    private Integer type;

    /**
     * Set from the image loader callback to what ImageUtil.compressImg2Size returns for the loaded
     * cover with a 32768 limit.
     */
    private byte[] thumbData;

    ProgressDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        L.lp("shareNoteActivity");
        setContentView(R.layout.act_share_quick_note);

        options = ImageUtil.getDisplayImageOptions();

        // Private queue for the publish request; onDestroy stops it.
        mQueue = Volley.newRequestQueue(this);
        coverImg = (ImageView) findViewById(R.id.coverImg);
        Intent intent = getIntent();
        noteTitle = intent.getStringExtra("note_title");
        content = intent.getStringExtra("note_content");
        firstMd5 = getIntent().getStringExtra("md5");

        // Missing extras default to 0 before TimeUtil.parse2Second converts them; both values go
        // out with the note and in noteAttach.
        startTime = TimeUtil.parse2Second(getIntent().getLongExtra("start_time", 0));
        endTime = TimeUtil.parse2Second(getIntent().getLongExtra("end_time", 0));

        shareBrief = (EditText) findViewById(R.id.shareBrief);
        noteAttach = new JSONObject();

        weixinS = (RoundCornerImageView) findViewById(R.id.shareWeixin);
        weixinS.setOnClickListener(checkShare);

        // The returned list is discarded; the image list used below comes from the intent's img
        // extra instead.
        getQuickImgs(content, AppContext.getUid());

        imgs = getIntent().getStringArrayListExtra("img");
        // picCount is sent both as the picCount form field and as pic_count in the group
        // attachment.
        picCount = imgs.size();
        L.d(TAG, "picCount " + picCount);

        String path = picCount.intValue() > 0 ?  "file://" + imgs.get(0) : "drawable://" + R.drawable.ic_launcher;
        L.lp("imgSize", imgs.size(), "path", path);

        ImageLoader.getInstance().displayImage(path, coverImg, options, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                thumbData = ImageUtil.compressImg2Size(loadedImage, 32768);
            }
        });

        // The button set through setCancelButton acts as the publish button here; its callback
        // builds and queues the create request.
        setCancelButton("发布", new CallBack() {
            @Override
            public void call() {
                L.lp("createNote");

                // The dialog is cancelable; every failure path below dismisses it, and on success
                // postThread does.
                dialog = ProgressDialog.show(ShareNoteActivity.this,"","发送中",true,true);
                String url = "https://www.travelnotes.example/note/add.htm";
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String s) {
                                L.d(TAG, s);
                                L.lp("response", s);

                                try {
                                    JSONObject jo = new JSONObject(s);

                                    // checkIsLogin runs first, and both tests must pass. equals(0)
                                    // compares against a boxed Integer, so the code must parse as
                                    // an integer 0.
                                    if (checkIsLogin(jo,dialog) && (jo.get("code").equals(0))) {
                                        // The saved draft is cleared only once the server has
                                        // accepted the note.
                                        WriteQuickNoteActivity.clearSavedNote();
                                        JSONObject results = jo.getJSONObject("results");
                                        nid = results.getLong("id");
                                        noteAttach.put("id", nid);
                                        noteAttach.put("uid", AppContext.getUid());
                                        noteAttach.put("title", noteTitle);
                                        noteAttach.put("cover", firstMd5);
                                        noteAttach.put("pic_count", picCount);
                                        // The creation time comes from the device clock, not from
                                        // the server response.
                                        noteAttach.put("create_time", TimeUtil.parse2Second(new Date().getTime()));
                                        noteAttach.put("startTime", startTime);
                                        noteAttach.put("endTime", endTime);
                                        postThread();
                                    } else {
                                        UIHelper.dismisDialog(dialog);
                                        T.showShort(ShareNoteActivity.this, "创建游记失败");
                                    }
                                } catch (Exception e) {
                                    UIHelper.dismisDialog(dialog);
                                    T.showShort(ShareNoteActivity.this, "创建游记失败");
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        UIHelper.dismisDialog(dialog);
                        T.showShort(ShareNoteActivity.this,"创建游记失败");
                        volleyError.printStackTrace();
                    }
                }
                ) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("title", noteTitle);
                        params.put("content", content);
                        params.put("type", String.valueOf(Constants.TRAVLE_NOTE_TYPE_QUICK));
                        params.put("picCount", String.valueOf(picCount));
                        params.put("startTime", String.valueOf(startTime));
                        params.put("endTime", String.valueOf(endTime));
                        params.put("noteName", noteTitle);
                        params.put("status", "1");
                        return params;
                    }
                };
                mQueue.add(stringRequest);
            }
        });

        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(ShareNoteActivity.this);
            }
        });
    }

    // 发送游记
    private void postThread() {
        // The progress dialog is closed before any navigation that share may start.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // With no current group the thread post is skipped, but share still runs.
        if (AppContext.currentGid != 0) {
            final long st = System.currentTimeMillis();
            // This goes on the app-wide queue, so stopping mQueue in onDestroy does not stop it.
            AppContext.getMQueue().add(new StringRequest(Request.Method.POST, URLHelper.POST_THREAD_V1, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                    try {
                        JSONObject jo = new JSONObject(s);
                        int code = jo.getInt("code");
                        // Reports the round-trip time in milliseconds since st together with the
                        // server's code.
                        Client.sendStatistics(1022,
                                System.currentTimeMillis() - st, code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Client.FooError()) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Read when the body is built, not when postThread is called. This local
                    // shadows the content field, so the note body is not sent here.
                    String content = shareBrief.getText().toString();
                    if (StringUtils.isEmpty(content)) {
                        content = "发表了一篇游记";
                    }

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("gid", "" + AppContext.currentGid);
                    params.put("content", content);
                    JSONArray att = new JSONArray();
                    JSONObject jo = new JSONObject();
                    try {
                        // The attach parameter is a one-element array, and its value holds
                        // noteAttach as JSON text nested inside the outer JSON.
                        jo.put("type", 4);
                        jo.put("value", noteAttach.toString());
                        att.put(jo);
                        params.put("attach", att.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return params;
                }
            });
        }
        // Runs at once, without waiting for the thread post to finish.
        share(nid);
    }

    private void share(long nid) {
        String shareUrl = URLHelper.getQuickNote(nid, false);
        String brief = shareBrief.getText().toString();
        L.d(TAG, "finish load image");
        L.lp("shareUrl", shareUrl, "brief", brief);
        // With no images, share neither shares nor navigates, and the user stays on this screen.
        if (imgs.size() > 0) {
            String imgUri = URLHelper.getNoteImagePath(AppContext.getUid(), firstMd5);
            // A non-null tag means the user switched the share toggle on through checkShare.
            if (weixinS.getTag() != null) {
                String weixinDisplay;
                // An empty brief falls back to the note title for the displayed text.
                if (StringUtils.isEmpty(brief)) {
                    weixinDisplay = noteTitle + " [必趣游记]";
                } else {
                    weixinDisplay = brief + " [必趣游记]";
                }
                // 微信分享到朋友圈
                ShareDialog.shareWeixinCircle(this, imgUri, noteTitle + " [必趣游记]", shareUrl, weixinDisplay, new ShareDialog.CallBack() {
                    @Override
                    public void complete() {
                        // After the share completes, the group chat for AppContext.currentGid
                        // opens.
                        UIHelper.startGroupChat(ShareNoteActivity.this, AppContext.currentGid);
                    }
                });


            }
            else {  // 只是分享游记
                // Without the toggle, the user goes to the group chat if a group is set, otherwise
                // to the note list.
                if (AppContext.currentGid != 0) { // 跳转聊天界面
                    UIHelper.startGroupChat(this, AppContext.currentGid);
                } else {
                    UIHelper.startNoteList(this);
                }
            }
        }
    }

    private View.OnClickListener checkShare = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.shareWeixin: {
                    // The tag doubles as the toggle state: null turns it on (green, tag 1), and
                    // any other value turns it off (grey, tag cleared).
                    if (view.getTag() == null) {
                        view.setBackgroundColor(getResources().getColor(R.color.green));
                        view.setTag(Integer.valueOf(1));
                    }
                    else {
                        view.setBackgroundColor(getResources().getColor(R.color.grey));
                        view.setTag(null);
                    }
                    break;
                }
                default: break;
            }
        }
    };

    /**
     * Parses the note content as a JSON array of blocks and logs each block's md5; the returned
     * list is never added to.
     */
    private List<String> getQuickImgs(String noteContent, Long uid) {
        List<String> imgs = new ArrayList<String>();
        try {
            // Content that is not a JSON array throws here, and the empty list is returned.
            JSONArray noteDataArray = new JSONArray(noteContent);
            for (int i = 0; i < noteDataArray.length(); i++) {
                JSONObject block = noteDataArray.getJSONObject(i);
                // A block without md5 throws, which ends the loop at that block.
                Object fileMd5 = block.get("md5");
                L.d("file md5 " + fileMd5);
            }
        } catch (Exception e) {
            // content that isn't a valid block array is ignored
        }
        return imgs;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of this activity's queue, so a publish request still waiting on it
        // is not processed after the screen is gone.
        mQueue.stop();

        L.Log2File(AppContext.getAndClearExePath(), "run");
        // Also removes this activity from AppManager's tracking, as the exit button does.
        AppManager.getAppManager().finishActivity(this);
    }
}

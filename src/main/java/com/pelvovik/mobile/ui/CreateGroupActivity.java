/*
 * Lets the user enter a group name and brief, pick who may join, and optionally attach a logo,
 * then creates the group with a POST. If a logo was picked, it is uploaded before the screen
 * closes. The slide switch sets the group's auth type. The picked bitmap arrives through
 * onActivityResult from AppContext.bitmapTemp. createGroup validates the input, hashes the bitmap
 * into md5, and sends the request. On success it either uploads the logo with mHandler as the
 * callback or posts 547 to mHandler directly. mHandler then finishes with result 4660. md5 links
 * the "logo" parameter to the upload path, so both always name the same digest.
 */
package com.pelvovik.mobile.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.CircleImageView;
import com.pelvovik.mobile.widget.SlideSwitch;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity {

    /**
     * Created in createGroup and dismissed by the response listeners or by mHandler. It stays null
     * until the first valid submit, which is why the dismiss paths check for null.
     */
    private ProgressDialog progressDialog;
    EditText groupName;
    EditText groupBrief;
    SlideSwitch authType;
    CircleImageView groupTakePhoto;
    Button registerBtn;

    /**
     * Collects the auth type from the switch and the name and brief at submit time. getParams
     * reads it again when Volley builds the request body.
     */
    private Group group;
    Bitmap image;
    /**
     * Digest of the picked bitmap, computed in createGroup. It is sent as "logo" and reused in the
     * upload path "/group/" + md5.
     */
    String md5;
    /**
     * Filled from results.id in a successful create response; it is only logged here.
     */
    Long gid;
    private RequestQueue queue;
    private String TAG = CreateGroupActivity.class.getSimpleName();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This queue is stopped in onDestroy.
        queue = Volley.newRequestQueue(this);

        setContentView(R.layout.act_group_create);
        group = new Group();
        // The type is fixed at 0 here, and getParams also sends gtype as the literal "0" rather
        // than reading this field.
        group.setType(0);
        initlizeViews();
    }

    private void initlizeViews() {
        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(CreateGroupActivity.this);
            }
        });
        groupName = (EditText) findViewById(R.id.groupName);
        groupBrief = (EditText) findViewById(R.id.groupBrief);
        authType = (SlideSwitch) findViewById(R.id.groupAuthType);
        groupTakePhoto = (CircleImageView) findViewById(R.id.groupTakePhoto);
        registerBtn = (Button) findViewById(R.id.registerBtn);

        groupName.addTextChangedListener(textWatcher);
        groupBrief.addTextChangedListener(textWatcher);

        // Sets the default before the switch is touched, so a user who never slides it creates an
        // open group. Open switches to AUDIT and close switches back, so the value follows the
        // switch's last move.
        group.setAuth_type(Constants.GROUP_AUTH_TYPE_EVERYONE);
        authType.setSlideListener(new SlideSwitch.SlideListener() {

            @Override
            public void open() {
                group.setAuth_type(Constants.GROUP_AUTH_TYPE_AUDIT);
            }

            @Override
            public void close() {
                group.setAuth_type(Constants.GROUP_AUTH_TYPE_EVERYONE);
            }

        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //根据上面发送过去的请求吗来区别
        switch (requestCode) {
            // Only a RESULT_OK result under request code 3359829 is handled. The bitmap is read
            // from the shared AppContext.bitmapTemp rather than from the Intent, and other request
            // codes are ignored.
            case 3359829:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    image = AppContext.bitmapTemp;
                    groupTakePhoto.setImageBitmap(image);
                }
                break;
        }

    }

    /**
     * Takes a View so it can serve as a click handler; it opens the pick popup whose result
     * returns to onActivityResult.
     */
    public void startAvatarSelector(View v) {
        UIHelper.showPickPopupDialog(this, true, 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this activity's own queue once the screen is torn down.
        queue.stop();
        L.d(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);//友盟统计
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//友盟统计
    }

    /**
     * Receives 547 or -547, either from ImageUtil.uploadImg or from the no-logo success path in
     * createGroup. Both outcomes dismiss the progress dialog.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                case -547:
                    T.showShort(CreateGroupActivity.this, "上传失败");
                    UIHelper.dismisDialog(progressDialog);
                    break;
                // On success it flags AppContext.reloadGroupIndex, returns result 4660 to the
                // caller, and closes through AppManager.
                case 547:
                    UIHelper.dismisDialog(progressDialog);
                    AppContext.reloadGroupIndex = true;
                    setResult(4660);
                    AppManager.getAppManager().finishActivity(CreateGroupActivity.this);
                    break;
            }
        }

    };

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s,
                                      int start, int count, int after) {

        }

        // Both fields share this watcher, so any edit re-checks both. For example, name "a" with
        // an empty brief disables the button and gives the name a blue border and the brief a grey
        // one.
        @Override
        public void onTextChanged(CharSequence s,
                                  int start, int before, int count) {
            if (StringUtils.isEmpty(groupName.getText().toString()) || StringUtils.isEmpty(groupBrief.getText().toString())) {
                registerBtn.setEnabled(false);
            } else {
                registerBtn.setEnabled(true);
            }
            if (!StringUtils.isEmpty(groupName.getText().toString())) groupName.setBackgroundResource(R.drawable.blue_round_stroke_rect);
            else groupName.setBackgroundResource(R.drawable.grey_round_stroke_rect);
            if (!StringUtils.isEmpty(groupBrief.getText().toString())) groupBrief.setBackgroundResource(R.drawable.blue_round_stroke_rect);
            else groupBrief.setBackgroundResource(R.drawable.grey_round_stroke_rect);
        }
    };


    /**
     * Takes a View so it can be bound as a click handler. Checks run in order and the first
     * failure shows a toast and sends nothing. The name must be 1 to 50 chars and the brief 1 to
     * 255 chars. For example, a 51-char name is rejected before the brief is even checked.
     */
    public void createGroup(View v) {
        // Start time used to report the request's elapsed milliseconds to Client.sendStatistics.
        final long st = System.currentTimeMillis();
        final String name = groupName.getText().toString();
        final String brief = groupBrief.getText().toString();

        if (TextUtils.isEmpty(name)) {
            T.showShort(CreateGroupActivity.this, "圈子名为空");
        } else if (name.length() > 50) {
            T.showShort(CreateGroupActivity.this, "圈子名过长");
        } else if (TextUtils.isEmpty(brief)) {
            T.showShort(CreateGroupActivity.this, "圈子简介为空");
        } else if (brief.length() > 255) {
            T.showShort(CreateGroupActivity.this, "请输入最长为255的简介");
        } else {
            group.setName(name);
            group.setBrief(brief);
            // md5 is computed only when a bitmap was picked, and "logo" is sent only in that case.
            if (image != null) {
                md5 = ImageUtil.inputStream2md5(ImageUtil.bitmap2InputStream(image));
            }
            // The dialog is dismissed right away on every failure path. After a successful create
            // it stays up until mHandler receives the upload result or the 547 message.
            progressDialog = ProgressDialog.show(CreateGroupActivity.this, "", "正在创建圈子", true);

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.app.example/v1/group/add.htm",
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject msg = new JSONObject(response);
                                // Runs before any branch, so every parseable response is reported
                                // under 1020 with its elapsed time and code. For example, a reply
                                // 850 ms after st is sent as 850. A missing or non-integer code
                                // throws and falls into the catch below.
                                Client.sendStatistics(1020, System.currentTimeMillis() - st, msg.getInt("code"));

                                // The login check comes first, so a not-logged-in reply opens the
                                // login screen without being treated as success or failure.
                                if (AppContext.checkNotLogin(msg)) {
                                    UIHelper.startLogin(CreateGroupActivity.this);
                                    UIHelper.dismisDialog(progressDialog);
                                } else if (AppContext.checkIsSuccess(msg)) {
                                    gid = msg.getJSONObject("results").getLong("id");
                                    L.d(TAG, "创建圈子成功，id:" + gid);
                                    if (image != null) {
                                        if (progressDialog != null) {
                                            progressDialog.setMessage("正在上传头像");
                                        }
                                        String path = "/group/" + md5;
                                        ImageUtil.uploadImg(path, ImageUtil.bmpToByteArray(image, false), mHandler);
                                    } else {
                                        // Without a logo, success goes straight to mHandler's 547
                                        // branch, the same finish path a completed upload uses.
                                        mHandler.obtainMessage(547).sendToTarget();
                                    }
                                } else {
                                    String str = msg.getString("errorMsg");
                                    T.showShort(CreateGroupActivity.this, "创建圈子失败 " + str);
                                    UIHelper.dismisDialog(progressDialog);
                                }
                            } catch (JSONException e) {
                                T.showShort(CreateGroupActivity.this, "创建失败，再试一次吧");
                                e.printStackTrace();
                                if (progressDialog != null)
                                    progressDialog.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    T.showShort(CreateGroupActivity.this, "出错了" + volleyError.getLocalizedMessage());
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }
            }) {

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("gtype", "0");
                    params.put("auth_type", String.valueOf(group.getAuth_type()));
                    params.put("name", group.getName());
                    params.put("brief", group.getBrief());
                    if (image != null) params.put("logo", md5);
                    return params;
                }
            };
            mQueue.add(stringRequest);

        }


    }


}

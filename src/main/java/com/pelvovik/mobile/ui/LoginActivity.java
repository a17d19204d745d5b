/*
 * Presents the login screen and runs four sign-in paths that end in the same server reply
 * handling: a username/password POST, and QQ, Weibo and WeChat authorizations whose tokens or
 * profile data are posted to the shop's server. Every server login reply goes to loginListener,
 * which on a SUCCESS code stores the session in AppContext, initializes the database, broadcasts a
 * login action and finishes the activity. A progress dialog is shown when a flow starts and is
 * dismissed by the listeners, by the error callbacks or by a progress broadcast. WeChat returns
 * through a broadcast carrying a code, which is exchanged for an openid and access token before
 * the union login request is sent. The layout, views and Volley request queue are rebuilt by
 * processExtraData on both onCreate and onNewIntent.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All flows share the single dialog field, so starting a second flow replaces the reference, and
 * only the newest dialog can be dismissed through it.
 */
public class LoginActivity extends Activity {
    private String TAG = LoginActivity.class.getName();
    private EditText userNameText;
    private EditText passwordText;
    private Handler handler = new Handler();
    private Dialog dialog;
    private Button loginBtn;
    private UMSocialService mController;
    /**
     * Has an HTTPS scheme registered and backs mQueue through HttpClientStack; it is recreated
     * every time processExtraData runs.
     */
    private DefaultHttpClient mHttpClient;
    /**
     * Carries the avatar lookup, the WeChat code exchange and the QQ, Weibo and WeChat union
     * logins; password login uses AppContext.getMQueue() instead.
     */
    private RequestQueue mQueue;
    CircleImageView avatar;
    ImageView userNameDel;
    ImageView passwordDel;

    DisplayImageOptions options = ImageUtil.fadeInOptions();

    /**
     * Moves the hint into the view's tag on focus gain and restores it on focus loss, so the hint
     * text disappears while typing; it relies on a focus gain having stored the tag before any
     * focus loss reads it.
     */
    private android.view.View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            EditText editText = (EditText) v;
            if(!hasFocus){
                editText.setHint(editText.getTag().toString());
            } else{
                String hint = editText.getHint().toString();
                editText.setTag(hint);
                editText.setHint("");
            }
        }
    };

    /**
     * Expects JSON whose code field equals the string "SUCCESS" and whose results object holds
     * sso, uid (a long) and unick; any other code shows the server's errorMsg.
     */
    Response.Listener<String> loginListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                JSONObject msg = new JSONObject(s);
                if ("SUCCESS".equals(msg.get("code"))) {
                    L.e(TAG, "result "+ s);
                    JSONObject results = (JSONObject)msg.get("results");
                    // The previous login status is cleared before the new one is set, and the
                    // database is initialized only after the new uid is stored.
                    AppContext.clearLoginStatus("login");
                    AppContext.setLoginStatus(results.getString("sso"),results.getLong("uid"),results.getString("unick"));
                    AppContext.initDB();
                    // Other components learn of the login through this action; loginReceiver does
                    // not listen for it, since it registers only the progress and wx_union
                    // actions.
                    Intent intent = new Intent("com.pelvovik.mobile.login");
                    sendBroadcast(intent);
                    finish();
                } else {
                    T.showShort(LoginActivity.this,"登录失败 " + msg.getString("errorMsg"));
                }
            } catch (Exception e) {
                T.showShort(LoginActivity.this,"登录失败");
                e.printStackTrace();
            } finally {
                // Runs on success, on a failure code and on a parse exception alike, so the dialog
                // is closed on every path.
                dismissDialog();
            }
        }
    };


    /**
     * Handles the reply to the WeChat code exchange: a null or blank body becomes an empty string,
     * which fails to parse and lands in the catch block.
     */
    Response.Listener<String> wxLoginListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String s) {
            try {
                JSONObject msg = new JSONObject(s == null ? "" : s.trim());
                String openId = msg.getString("openid");
                String token = msg.getString("access_token");
                // The openid and access_token from the exchange are forwarded to the union login,
                // whose reply then goes through loginListener.
                mQueue.add(new StringRequest(Request.Method.POST,URLHelper.wxUnionLogin(openId, token),
                        loginListener,errorListener));
            } catch (Exception e) {
                e.printStackTrace();
                T.showShort(LoginActivity.this,"登录失败" + e.getLocalizedMessage());
            } finally {
                // The dialog is closed as soon as the exchange reply is handled, so no dialog is
                // showing while the union login request is in flight.
                dismissDialog();
            }
        }
    };


    /**
     * Shared by every login request in this class; the avatar lookup uses its own error listener
     * instead.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            T.showShort(LoginActivity.this,"登录失败");
            volleyError.printStackTrace();
            dismissDialog();
        }
    };

    /**
     * Reacts to extras, not to the action: a hide_progress extra closes the dialog, and a wx_union
     * extra carries the WeChat authorization code.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.hasExtra("hide_progress") && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if(intent.hasExtra("com.pelvovik.mobile.wx_union")){
                String code = intent.getStringExtra("com.pelvovik.mobile.wx_union");
                // The code is posted to the exchange URL, and the reply is handled by
                // wxLoginListener.
                mQueue.add(new StringRequest(Request.Method.POST,URLHelper.wxUnionUrl(code),
                        wxLoginListener,errorListener));
            }

        }
    };

    /**
     * The receiver is registered only here and is unregistered in onDestroy, while onNewIntent
     * repeats only the view setup in processExtraData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = AppContext.getUMSS();
        UIHelper.cancelNotice(getApplication(), 4);
        processExtraData();
        IntentFilter filter = new IntentFilter("com.pelvovik.mobile.login.progress");
        filter.addAction("com.pelvovik.mobile.wx_union");
        registerReceiver(loginReceiver, filter);

        AppManager.getAppManager().addActivity(this);
        // Any open registration screen is closed once login is shown.
        AppManager.getAppManager().finishActivity(RegisterActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent() return the new intent from now on, not the one that created the
        // activity.
        setIntent(intent);
        processExtraData();
    }

    /**
     * Inflates the layout and attaches all listeners from scratch, so reusing the activity through
     * onNewIntent gets fresh views and a new queue.
     */
    private void processExtraData() {
        setContentView(R.layout.act_login);
        setTitle("登录");
        mHttpClient = new DefaultHttpClient();
        AppContext.registerHttpsScheme(mHttpClient);

        findViewById(R.id.actionBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The old queue is stopped before it is replaced, so its dispatchers stop and its pending
        // replies are not delivered to the new views.
        if (mQueue != null) {
            mQueue.stop();
        }
        mQueue = Volley.newRequestQueue(this,new HttpClientStack(mHttpClient));
        userNameText = ((EditText) findViewById(R.id.loginUserName));
        avatar = (CircleImageView) findViewById(R.id.avatar);

        userNameDel = (ImageView) findViewById(R.id.userNameDel);
        passwordDel = (ImageView) findViewById(R.id.passwordDel);

        userNameDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNameText.setText("");
                avatar.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar));
            }
        });

        userNameText.clearFocus();

        passwordText = ((EditText) findViewById(R.id.loginPassword));

        passwordDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordText.setText("");
            }
        });

        // On each text change the delete icon is shown only when the field is non-empty, and an
        // avatar lookup is sent for every change that leaves a valid email or phone number.
        userNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String userName = userNameText.getText().toString();
                userNameDel.setVisibility(StringUtils.isEmpty(userName)?View.GONE : View.VISIBLE);
                if(StringUtils.isEmail(userName) || StringUtils.isCellPhone(userName)){
                    showAvatar(userName);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                passwordDel.setVisibility(StringUtils.isEmpty(passwordText.getText().toString())?View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Only the password field gets the hint-swapping focus listener.
        passwordText.setOnFocusChangeListener(listener);
        loginBtn = ((Button) findViewById(R.id.loginBtn));
        // Pressing Done on the keyboard runs the same login as the button; returning false lets
        // the default editor action handling continue.
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    login(v);
                }
                return false;
            }
        });
    }


    /**
     * Looks up the uid for the typed name and loads that user's avatar into the round image view;
     * failures go to Client.FooError, so they neither toast nor touch the dialog.
     */
    private void showAvatar(String userName){
        mQueue.add(new StringRequest(URLHelper.uidByName(userName), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject msg = new JSONObject(s);
                    // Here the code field is compared as an int with BequCode.SUCCESS.code, unlike
                    // the string "SUCCESS" check in loginListener.
                    if(BequCode.SUCCESS.code == msg.getInt("code")){
                        ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(
                                msg.getJSONObject("results").getLong("uid"),160),avatar,options);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },new Client.FooError()));
    }


    /**
     * Unregisters the receiver registered in onCreate and stops the current queue so no reply
     * reaches the destroyed views.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
        mQueue.stop();
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Forwards activity results to the SSO handler that mController has registered for this
     * request code; after weiboLogin, mController is the Weibo service created there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    public void toRegister(View v) {
        UIHelper.startRegister(this);
    }


    public void login(View v) {
        final String userName = userNameText.getText().toString().trim();
        final String password = passwordText.getText().toString().trim();

        if(!StringUtils.isEmail(userName) && !StringUtils.isCellPhone(userName)){
            T.showShort(this,"用户名必须是手机号或邮箱");
            return;
        }

        L.d(TAG, "userName: " + userName);
        if (StringUtils.isEmpty(userName)) {
            T.showShort(this,"用户名为空");
            return;
        }
        if (StringUtils.isEmpty(password)) {
            T.showShort(this,"密码为空");
            return;
        }
        showDialog();

        // Sends user_name and password as form parameters; the reply goes through loginListener
        // and errorListener like the third-party flows.
        AppContext.getMQueue().add(new StringRequest(Request.Method.POST,"https://www.shop.example/mobile/login.htm",loginListener,errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> params = new HashMap<String, String>();
                params.put("user_name",userName);
                params.put("password",password);
                return params;
            }
        });
    }

    /**
     * An existing valid QQ session is logged out first, so each tap starts a new authorization.
     */
    public void qqLogin(View v) {
        showDialog();
        if (AppContext.getQQApi().isSessionValid()) {
            AppContext.getQQApi().logout(this);
        }
        AppContext.getQQApi().login(this, "get_simple_userinfo,", new IUiListener() {
            @Override
            public void onComplete(final Object o) {
                if (dialog != null) {
                    // The dialog title changes to show that authorization succeeded and login has
                    // begun.
                    dialog.setTitle("授权成功，正在登录..");
                }

                try {
                    // The openid from the authorization result is captured here, because the later
                    // profile callback only receives the user info.
                    final String openId = ((JSONObject) o).getString("openid");
                    UserInfo info = new UserInfo(LoginActivity.this, AppContext.getQQApi().getQQToken());
                    info.getUserInfo(new IUiListener() {
                        @Override
                        public void onComplete(Object o) {
                            L.d(TAG, "msg: " + o + " type: " + o.getClass().getName());
                            // Only a JSONObject profile leads to the union login request.
                            if (o instanceof JSONObject) {
                                final JSONObject userInfo = (JSONObject) o;
                                L.d(TAG, "qqLogin" + userInfo);
                                mQueue.add(new StringRequest(Request.Method.POST,"https://www.shop.example/mobile/qqUnion.htm", loginListener, errorListener) {
                                    @Override
                                    protected Map<String, String> getParams() throws AuthFailureError {
                                        Map<String, String> params = new HashMap<String, String>();
                                        try {
                                            params.put("avatar", userInfo.getString("figureurl_qq_2"));
                                            params.put("nick_name", userInfo.getString("nickname"));
                                            // A gender of "男" maps to "1", and any other value
                                            // maps to "2".
                                            params.put("sex", userInfo.getString("gender").equals("男") ? "1" : "2");
                                            params.put("province", userInfo.getString("province"));
                                            params.put("city", userInfo.getString("city"));
                                            params.put("openid", openId);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        return params;
                                    }
                                });

                            }
                        }

                        @Override
                        public void onError(UiError uiError) {
                            T.showShort(LoginActivity.this,"错误" + uiError);
                            L.e(TAG, "error:" + uiError.errorDetail);
                            dismissDialog();
                        }

                        @Override
                        public void onCancel() {
                            T.showShort(LoginActivity.this,"取消");
                            dismissDialog();
                        }
                    });


                } catch (Exception e) {
                    L.d(TAG, "qq login failed !! cause: " + e.getLocalizedMessage());
                    T.showShort(LoginActivity.this,"QQ登录失败");
                    dismissDialog();
                }

            }

            @Override
            public void onError(UiError uiError) {
                T.showShort(LoginActivity.this,"错误" + uiError);
                dismissDialog();
            }

            @Override
            public void onCancel() {
                T.showShort(LoginActivity.this,"取消");
                dismissDialog();
            }
        });
    }

    /**
     * Builds a new Sina SSO handler and a service named com.umeng.login, and replaces mController
     * with it so onActivityResult can route the SSO result to this handler.
     */
    public void weiboLogin(View v) {
        showDialog();
        SinaSsoHandler sinaSsoHandler = new SinaSsoHandler(this);
        sinaSsoHandler.mExtraData.put("appKey", "YOUR_WEIBO_APP_KEY");
        mController = UMServiceFactory.getUMSocialService("com.umeng.login");
        mController.getConfig().setSsoHandler(sinaSsoHandler);
        mController.doOauthVerify(this, SHARE_MEDIA.SINA,
                new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onError(SocializeException e, SHARE_MEDIA share_media) {
                        T.showShort(LoginActivity.this,"登录失败");
                        dismissDialog();
                    }

                    @Override
                    public void onComplete(final Bundle values, SHARE_MEDIA share_media) {
                        // Proceeds only if the bundle is present and holds a non-empty uid;
                        // otherwise the user is shown a failure toast.
                        if (values != null
                                && !TextUtils.isEmpty(values.getString("uid"))) {
                            L.d(TAG, "weiboLogin: " + values);
                            mQueue.add(new StringRequest(Request.Method.POST,"https://www.shop.example/mobile/weiboUnion.htm",loginListener,errorListener) {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String,String> params = new HashMap<String, String>();
                                    try {
                                        params.put("uid",values.getString("uid"));
                                        // access_key is preferred over access_token; if neither is
                                        // present, only uid is sent.
                                        if (values.containsKey("access_key")) {
                                            params.put("access_token",values.getString("access_key"));
                                        } else {
                                            if(values.containsKey("access_token")){
                                                params.put("access_token",values.getString("access_token"));
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        dismissDialog();
                                    }
                                    return params;
                                }
                            });

                             // The dialog is closed right after the request is queued, not when
                             // the server replies.
                             dismissDialog();

                        } else {
                            T.showShort(LoginActivity.this,"分享失败");
                            dismissDialog();
                        }
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {
                        dismissDialog();
                    }

                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }
                });
    }

    /**
     * Checks first that WeChat is installed and then that it supports the API; the authorization
     * result comes back later through a broadcast with the wx_union extra, which loginReceiver
     * handles.
     */
    public void wxLogin(View v) {
        IWXAPI api = AppContext.getWxApi();
        if (!api.isWXAppInstalled())
            T.showShort(this,"你尚未安装微信");
        else if (!api.isWXAppSupportAPI()) {
            T.showShort(this,"你的微信不支持联合登录!");
        } else {
            showDialog();
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "bequ_sdk_demo_test";
            api.sendReq(req);
        }
    }


    /**
     * Shows an indeterminate dialog that the user can cancel, and replaces the dialog reference
     * with it.
     */
    private void showDialog() {
        dialog = ProgressDialog.show(this, "", "登录中", true, true);
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so several callbacks in one flow
     * can each call it.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}

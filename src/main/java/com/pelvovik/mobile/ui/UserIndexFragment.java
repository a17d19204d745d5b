package com.pelvovik.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BadgeView;
import com.pelvovik.mobile.widget.CircleImageView;
import com.pelvovik.pushserver.service.PushServiceV2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile tab shown lazily. Flipper child 0 is the logged-out panel with login and register
 * buttons, and child 1 is the profile. Profile data loads on first visibility and again when
 * mHandler receives user or avatar change messages.
 */
public class UserIndexFragment extends LazyFragment {

    private static final String TAG = UserIndexFragment.class.getName();
    private SysMSGBCReceiver sysMSGBCReceiver;

    private CircleImageView avatar;
    private ImageView userLogo, sex;
    private ImageView newLogo;

    private LinearLayout mask;

    private TextView nick, region;
    private EditText sign;
    private Button signSave;

    private RequestQueue mQueue;

    private ScrollView index;
    private ViewFlipper flipper;
    private Button loginBtn;

    private BadgeView badge;

    private LinearLayout extraBtnHolder;

    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "UserIndexFragment init");
        mQueue = Volley.newRequestQueue(getActivity());
        options = ImageUtil.getDisplayImageOptions();

        View view = inflater.inflate(R.layout.act_user_index, null);
        initView(view);

        // The receiver forwards system broadcasts into mHandler. It is unregistered in
        // onDestroyView.
        sysMSGBCReceiver = new SysMSGBCReceiver(mHandler);
        UIHelper.registerSysMSGBCReceiver(getActivity(), sysMSGBCReceiver);
        return view;
    }

    /**
     * Shared by the sign and banner POST requests, whose success listeners do nothing.
     */
    Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            T.showShort(getActivity(), "出错了,再试试？");
            volleyError.printStackTrace();
        }
    };

    View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.log_out:
                    // Scrolls back to the top so the index starts there when the profile is shown
                    // again after logging in.
                    index.smoothScrollTo(0, 0);
                    // Login state, push service, message manager and database are all reset before
                    // the logout broadcast is sent, so its receivers run against the cleared
                    // state.
                    AppContext.clearLoginStatus("click userIndex logout btn");
                    PushServiceV2.actionStop();
                    AppContext.messageManager.reset();
                    AppContext.initDB();

                    Intent i = new Intent("com.pelvovik.mobile.logout");
                    getActivity().sendBroadcast(i);
                    break;
                case R.id.avatar:
                    UIHelper.startWebViewForResult(getActivity(), URLHelper.WAP_EDIT_PERSONAL_INFO);
                    break;
                case R.id.emptyRegister:
                    UIHelper.startRegister(getActivity());
                    break;
                case R.id.emptyLogin:
                    UIHelper.startLogin(getActivity());
                    break;
                case R.id.userFriends:
                    UIHelper.startWebView(getActivity(), URLHelper.WAP_FRIENDS());
                    break;
                case R.id.userMessages:
                    UIHelper.startMsgList(getActivity());
                    break;
                case R.id.userNotes:
                    UIHelper.startNoteList(getActivity());
                    break;
                case R.id.userCustoms:
                    UIHelper.startWebView(getActivity(), URLHelper.WAP_TRIP());
                    break;
                case R.id.userOrders:
                    UIHelper.startWebView(getActivity(), "https://www.tripsite.example/wap/center/wap_order.html");
                    break;
                case R.id.userAccounts:
                    UIHelper.startWebView(getActivity(), "https://www.tripsite.example/wap/center/wap_account.html");
                    break;
                case R.id.userAboutBequ:
                    UIHelper.startWebView(getActivity(), "https://www.tripsite.example/wap/center/aboutus.html");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs this fragment, so the view updates below
     * run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // user info changed: reload it
                case 136:
                    clearUserInfo();
                    showUserInfo();
                    break;
                // avatar changed: drop the cached image and reload
                case 153:
                    // The cached image for this exact URL must be cleared before showUserInfo;
                    // otherwise ImageLoader serves the old avatar from cache for the same uid and
                    // size.
                    ImageUtil.clearImageCache(URLHelper.UserAvatar(AppContext.getUid(), 160));
                    showUserInfo();
                    AppContext.messageManager.reInit();
                    break;
            }
        }
    };

    private void initView(View view) {

        // Looked up in the activity, not the inflated view, so the activity layout must already
        // contain extraBtnHolder at this point.
        extraBtnHolder = (LinearLayout) getActivity().findViewById(R.id.extraBtnHolder);
        flipper = (ViewFlipper) view.findViewById(R.id.flipper);
        index = (ScrollView) view.findViewById(R.id.index);

        avatar = (CircleImageView) view.findViewById(R.id.avatar);
        userLogo = (ImageView) view.findViewById(R.id.userLogo);
        nick = (TextView) view.findViewById(R.id.nick);
        region = (TextView) view.findViewById(R.id.region);
        sign = (EditText) view.findViewById(R.id.sign);
        newLogo = (ImageView) view.findViewById(R.id.newLogo);
        sex = (ImageView) view.findViewById(R.id.sex);

        mask = (LinearLayout) view.findViewById(R.id.mask);
        signSave = (Button) view.findViewById(R.id.signSave);

        // Tapping the sign field only reveals the save button. Nothing is posted until signSave is
        // tapped.
        sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signSave.setVisibility(View.VISIBLE);
            }
        });

        signSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSign();
            }
        });

        avatar.setOnClickListener(itemClick);

        view.findViewById(R.id.userFriends).setOnClickListener(itemClick);

        view.findViewById(R.id.userMessages).setOnClickListener(itemClick);
        view.findViewById(R.id.userNotes).setOnClickListener(itemClick);
        view.findViewById(R.id.userCustoms).setOnClickListener(itemClick);
        view.findViewById(R.id.userOrders).setOnClickListener(itemClick);
        view.findViewById(R.id.userAccounts).setOnClickListener(itemClick);

        view.findViewById(R.id.userAboutBequ).setOnClickListener(itemClick);

        view.findViewById(R.id.log_out).setOnClickListener(itemClick);

        view.findViewById(R.id.emptyLogin).setOnClickListener(itemClick);
        view.findViewById(R.id.emptyRegister).setOnClickListener(itemClick);

        // The badge shows the total unread count across chat, gAss and sys, not the value sent by
        // the observable. For example, 2 + 0 + 3 gives 5. Each addObserver below has a matching
        // deleteObserver in onDestroyView, and the two lists must stay in step.
        badge = new BadgeView(getActivity(), view.findViewById(R.id.userMsgTxt)) {
            @Override
            public void update(Observable observable, Object data) {
                int num = AppContext.messageManager.chat.getUnreadNum()
                        + AppContext.messageManager.gAss.getUnreadNum()
                        + AppContext.messageManager.sys.getUnreadNum();
                super.update(observable, num);
            }
        };
        badge.setTextSize(12);
        badge.setBadgeMargin(0);
        AppContext.messageManager.chat.addObserver(badge);
        AppContext.messageManager.gAss.addObserver(badge);
        AppContext.messageManager.sys.addObserver(badge);
    }

    private void saveSign() {
        // The text is read once at tap time. getParams runs later when the request is sent, so it
        // posts this captured value even if the field is edited again.
        final String mySign = sign.getText().toString();
        L.d(TAG, "my sign: " + mySign);
        mQueue.add(new StringRequest(com.android.volley.Request.Method.POST, "https://www.tripsite.example/system/updatePersonalBaseInfo.htm", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("sign", mySign);
                return params;
            }
        });
    }

    private void saveBanner() {
        L.d(TAG, "my banner: " + "you md5 string");
        mQueue.add(new StringRequest(com.android.volley.Request.Method.POST, "https://www.tripsite.example/system/updatePersonalBaseInfo.htm", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
            }
        }, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("banner", "you md5 string");
                return params;
            }
        });
    }

    /**
     * Resets the profile views to their blank state and shows the mask. It is called before
     * showUserInfo on a user info change so stale values do not linger while the request is
     * pending.
     */
    private void clearUserInfo() {
        nick.setText(R.string.app_name);
        userLogo.setVisibility(View.GONE);
        region.setText("");
        sign.setText("");
        avatar.setImageResource(R.drawable.empty_avatar);
        nick.setText("");
        if (mask != null)
            mask.setVisibility(View.VISIBLE);
    }

    /**
     * Public entry point that refreshes the view from the current login state. When logged out it
     * shows only the empty panel and makes no request.
     */
    public void showUserInfo() {
        if (AppContext.isLogin()) {
            flipper.setDisplayedChild(1);
            L.d(TAG, "load image " + URLHelper.UserAvatar(AppContext.getUid(), 160));

            ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(AppContext.getUid(), 160), avatar, options);

            mQueue.add(new com.pelvovik.mobile.common.StringRequest(URLHelper.FIND_CUR_USER_INFO,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject msg = new JSONObject(s);
                                // Fields are only read when checkIsLogin returns true and code is
                                // "SUCCESS". Any other response leaves the views as they are.
                                if (checkIsLogin(msg, null)) {
                                    if ("SUCCESS".equals(msg.getString("code"))) {
                                        int sexType = 1;
                                        JSONObject results = msg.getJSONObject("results");
                                        // An empty sexType string is skipped because getInt throws
                                        // JSONException on "". When the key is absent or empty,
                                        // sexType stays 1 and the male icon is shown.
                                        if (results.has("sexType") && !StringUtils.isEmpty(results.getString("sexType"))) {
                                            sexType = results.getInt("sexType");
                                        }
                                        // nickName, ownerCertState and areaCode are required. A
                                        // missing key throws JSONException, the catch shows the
                                        // error toast, and nick, cert logo and region are left
                                        // untouched.
                                        String nickName = results.getString("nickName");
                                        int ownerCertState = results.getInt("ownerCertState");
                                        if (results.has("sign")) {
                                            String signString = results.getString("sign");
                                            sign.setText(signString);
                                        }
                                        // Any sexType other than 1 shows the female icon.
                                        if (sexType == 1) {
                                            sex.setImageResource(R.drawable.logo_male);
                                        } else {
                                            sex.setImageResource(R.drawable.logo_female);
                                        }
                                        nick.setText(nickName);
                                        // The certified logo is shown only for
                                        // OWNER_CERT_STATE_SUC and is hidden for every other
                                        // state.
                                        if (ownerCertState == Constants.OWNER_CERT_STATE_SUC) {
                                            userLogo.setVisibility(View.VISIBLE);
                                        } else {
                                            userLogo.setVisibility(View.GONE);
                                        }
                                        region.setText(analyseRegionInfo(results.getString("areaCode")));
                                    }
                                }
                            } catch (JSONException e) {
                                T.showShort(getActivity(), "获取个人信息出错");
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    T.showShort(getActivity(), "获取个人信息出错");
                    volleyError.printStackTrace();
                }
            }));
        } else {
            flipper.setDisplayedChild(0);
            avatar.setImageResource(R.drawable.empty_avatar);
        }
    }

    /**
     * Maps a region code to "province city" using the cities.json asset, which is read on every
     * call. For example, "110105" looks up key "110105" for the city and "110000" for the
     * province. Any failure, such as a missing asset, a missing key or a code shorter than two
     * characters, returns the fallback text instead.
     */
    private String analyseRegionInfo(String regionCode) {
        try {
            InputStream is = getActivity().getAssets().open("cities.json");
            JSONObject cities = new JSONObject(StringUtils.readInputStream(is));
            String city = cities.getString(regionCode);
            // the province code is the first two digits followed by "0000"
            String province = cities.getString(regionCode.substring(0, 2) + "0000");
            return province + " " + city;
        } catch (Exception e) {
            e.printStackTrace();
            return "有点迷糊...不知道自己在哪里";
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mQueue.stop();
        AppContext.messageManager.chat.deleteObserver(badge);
        AppContext.messageManager.gAss.deleteObserver(badge);
        AppContext.messageManager.sys.deleteObserver(badge);
        // The exception is swallowed so onDestroyView still finishes if this context does not hold
        // the receiver registration.
        try {
            getActivity().unregisterReceiver(sysMSGBCReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onFirstUserVisible() {
        // The holder belongs to the activity, so this tab sets it again every time it becomes
        // visible.
        UIHelper.setExtraBtns(extraBtnHolder, 0, 0L);
        // Within this class, user info is fetched here on first visibility and afterwards only
        // from mHandler messages.
        showUserInfo();
    }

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
}

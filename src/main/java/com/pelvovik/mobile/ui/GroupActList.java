/*
 * Shows one group's header, its list of activities, and buttons to join, create an activity or
 * open the group chat. onCreate reads gid from the Intent, closes other screens, registers a
 * SysMSGBCReceiver bound to handler, then wires the views and loads data. initData asks
 * AppContext.updateGroupDB for the group. Its callback stores the group, draws the header, and
 * only then fetches the activity list, building one row per result with getProduct. The shared
 * fields group, cuid and isOwner decide which buttons show and which role is passed to product
 * pages. Handler message 153 rereads the uid and redraws the header.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActList extends BaseActivity {

    private LinearLayout actHolder;
    private Button floatTab, joinGroup, createActivity;
    private LinearLayout createInfo;
    private TextView groupTitle;
    /**
     * Read from the Intent in onCreate, with 0 if the extra is absent. It goes into every URL
     * built here and into the join request.
     */
    private long gid;

    /**
     * 当前登陆用户是否为圈子的拥有者。
     */
    private boolean isOwner = false;
    /**
     * Set only by initHead from the loaded group and cuid.
     */
    boolean isMember = false;
    /**
     * Read when the activity object is constructed, and again when a login is broadcast.
     */
    long cuid = AppContext.getUid();
    /**
     * Stays null until the updateGroupDB callback stores it; the join response and getProduct read
     * it afterward.
     */
    Group group;

    SysMSGBCReceiver receiver;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Redraws the header from the last loaded group, if any, when the receiver posts 153.
                case 153:
                    // Rereads the uid before redrawing, so the owner and member checks in initHead
                    // use the current user.
                    cuid = AppContext.getUid();
                    if (group != null)
                        initHead(group);
                    break;
                default:
                    break;
            }
        }
    };
    private final String TAG = GroupActList.class.getName();
    private ImageView groupAvatar;
    String groupAvatarName = "default";
    private TextView groupBrief;

    private DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_group_act_list);
        // A missing extra leaves gid at 0.
        gid = getIntent().getLongExtra("gid", 0);
        AppManager.getAppManager().finishAllWebView();
        AppManager.getAppManager().finishOlderActivity(this);
        AppManager.getAppManager().finishActivity(PublishActivity.class);
        AppManager.getAppManager().finishActivity(PreviewCustomActActivity.class);
        AppManager.getAppManager().finishActivity(CreateCustomActActivity.class);
        options = ImageUtil.getDisplayImageOptions();
        // The receiver is registered here with handler and unregistered in onDestroy, so the two
        // calls must stay paired.
        receiver = new SysMSGBCReceiver(handler);
        UIHelper.registerSysMSGBCReceiver(this, receiver);
        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(GroupActList.this);
            }
        });
        initView();
        initData();
    }

    private void initView() {

        groupAvatar = (ImageView) findViewById(R.id.groupLogo);
        groupBrief = (TextView) findViewById(R.id.groupBrief);
        groupTitle = (TextView) findViewById(R.id.groupTitle);
        actHolder = (LinearLayout) findViewById(R.id.activityHolder);
        createInfo = (LinearLayout) findViewById(R.id.createInfo);
        createActivity = (Button) findViewById(R.id.createActivity);
        joinGroup = (Button) findViewById(R.id.joinGroup);

        createActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is only made visible by initHead for the group's owner.
                UIHelper.startPublishActivity(GroupActList.this, gid);
            }
        });
        joinGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not logged in, only the login screen opens and no join request is sent.
                if (!AppContext.isLogin()) {//判断是否登录
                    UIHelper.startLogin(GroupActList.this);
                } else {//已经登陆,则申请加入
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, URLHelper.JOIN_GROUP,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String s) {

                                    try {
                                        JSONObject msg = new JSONObject(s);
                                        if (checkIsLogin(msg, null)) {
                                            // The code is compared as the string "SUCCESS" here,
                                            // whereas initData compares an integer code. A reply
                                            // carrying a numeric code therefore never matches this
                                            // branch.
                                            if ("SUCCESS".equals(msg.get("code"))) {
                                                // An open group joins at once, so the button is
                                                // hidden. Any other auth type leaves the button
                                                // showing the pending-application label. Either way
                                                // the group data is refreshed with no callback.
                                                if(group.getAuth_type() == Constants.GROUP_AUTH_TYPE_EVERYONE.intValue()){
                                                    joinGroup.setVisibility(View.GONE);
                                                    T.showShort(GroupActList.this,"加入圈子成功");
                                                }else {
                                                    joinGroup.setText("已提交申请");
                                                }
                                                AppContext.updateGroupDB(null);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        T.showShort(GroupActList.this,"加入圈子出错");
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            T.showShort(GroupActList.this,"加入圈子出错");
                        }
                    }
                    ) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("gid", gid + "");
                            return map;
                        }
                    };
                    mQueue.add(stringRequest);
                }
            }
        });

        floatTab = (Button) findViewById(R.id.group_float_tab);
        floatTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the chat also finishes this screen, so it is not left underneath.
                UIHelper.startGroupChat(GroupActList.this, gid);
                AppManager.getAppManager().finishActivity(GroupActList.this);
            }

        });
    }

    private void initData() {

        // The rest of initData runs inside this callback, so the list request starts only after
        // the group is known and stored.
        AppContext.updateGroupDB(new AppContext.GCallback() {
            @Override
            public void call(Group group) {
                GroupActList.this.group = group;
                String logo = group.getLogo();
                ImageLoader.getInstance().displayImage(URLHelper.groupAvatar(gid, logo), groupAvatar, options);
                initHead(group);
                mQueue.add(new StringRequest(URLHelper.GroupActivityList(gid), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONObject msg = new JSONObject(s);
                            // A success code replaces all rows; any other positive code shows the
                            // server's errorMsg, and zero or negative codes show a generic error.
                            // The catch covers parse failures of the list reply.
                            if (msg.getInt("code") == BequCode.SUCCESS.code) {
                                // Clearing first keeps a reload from appending duplicate rows.
                                actHolder.removeAllViews();
                                JSONArray results = msg.getJSONArray("results");
                                for (int i = 0; i < results.length(); i++) {
                                    JSONObject product = results.getJSONObject(i);
                                    actHolder.addView(getProduct(product));
                                }
                            } else if (msg.getInt("code") > 0) {
                                T.showShort(GroupActList.this, msg.getString("errorMsg"));
                            } else {
                                T.showShort(GroupActList.this, "出错了");
                            }
                        } catch (Exception e) {
                            T.showShort(GroupActList.this, "出错了");
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        T.showShort(GroupActList.this, "出错了");
                        volleyError.printStackTrace();
                    }
                }));

            }
        });
    }


    /**
     * Only ever makes buttons visible and never hides them, so a button shown once stays shown on
     * later redraws. For example, after a 153 message the owner button stays visible. The user is
     * the owner when the group's uid equals cuid. Join is shown when the user is logged out or not
     * a member.
     */
    private void initHead(Group group) {
        groupTitle.setText(group.getName());
        groupBrief.setText(group.getBrief());
        isMember = group.isMember(cuid);
        isOwner = group.getUid() == cuid;
        if (isOwner) {
            createActivity.setVisibility(View.VISIBLE);
            createInfo.setVisibility(View.VISIBLE);
        }
        if (!AppContext.isLogin() || !isMember) {
            joinGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one ad_activity row. Type 2 becomes a product row that opens a product page; any
     * other type becomes a group-made activity row that opens the detail page for a result. A
     * JSONException is only printed, so the row is still returned, possibly part-filled.
     */
    private View getProduct(JSONObject product) {
        View view = View.inflate(this, R.layout.ad_activity, null);
        try {
            ImageView thumb = (ImageView) view.findViewById(R.id.thumb);
            TextView actTag = (TextView) view.findViewById(R.id.actTag);
            TextView price = (TextView) view.findViewById(R.id.price);
            TextView theme = (TextView) view.findViewById(R.id.theme);
            TextView priceTag = (TextView) view.findViewById(R.id.priceTag);
            TextView description = (TextView) view.findViewById(R.id.description);

            final long aid = product.getLong("id");
            if (product.getInt("type") == 2) {//活动产品
                final long cId = product.getLong("companyId");
                final long pid = product.getLong("pid");
                final int ptype = product.getInt("ptype");
                String img = product.getString("imgs");
                ImageLoader.getInstance().displayImage(URLHelper.productImage(cId, img, true), thumb, options);
                actTag.setText("趣享\n产品");
                // A state other than 1 shows the expired overlay and the expired tag background.
                if(product.getInt("state") != 1){
                    view.findViewById(R.id.expired).setVisibility(View.VISIBLE);
                    actTag.setBackgroundResource(R.drawable.activity_icon_expired);
                }else {
                    actTag.setBackgroundResource(R.drawable.activity_bequ_product);
                }
                // least_price is in cents: 1999 shows "￥19.99", 2000 shows "￥20".
                price.setText("￥" + BigDecimal.valueOf(product.getInt("least_price"), 2).stripTrailingZeros().toPlainString());
                price.setVisibility(View.VISIBLE);
                priceTag.setVisibility(View.VISIBLE);
                description.setVisibility(View.GONE);
                theme.setText(product.getString("theme"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes role 2 to the product page for the owner and 0 for everyone else.
                        UIHelper.startWebView(GroupActList.this, URLHelper.activityProductPage(ptype, gid, pid, aid, isOwner ? 2 : 0));
                    }

                });
            } else {
                // Reads the stored group's logo and falls back to the name "default" when it is
                // empty.
                String logo = group.getLogo();
                if (StringUtils.isEmpty(logo)) {
                    logo = "default";
                }
                ImageLoader.getInstance().displayImage(URLHelper.groupAvatar(gid, logo), thumb, options);
                actTag.setText("圈主\n自制");
                actTag.setBackgroundResource(R.drawable.activity_group_master);
                price.setVisibility(View.GONE);
                priceTag.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);
                int userNum = 0;
                // Counts sign-ups by splitting users on "_". For example, "12_34_56" gives 3 and
                // an empty string gives 0. A missing "users" key throws and is caught below.
                if(!StringUtils.isEmpty(product.getString("users"))){
                    userNum = product.getString("users").split("_").length;
                }
                if(product.getInt("state") != 1){
                    view.findViewById(R.id.expired).setVisibility(View.VISIBLE);
                    actTag.setBackgroundResource(R.drawable.activity_icon_expired);
                }else {
                    actTag.setBackgroundResource(R.drawable.activity_group_master);
                }
                description.setText(userNum + "人已报名");
                theme.setText(product.getString("theme"));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UIHelper.startWebViewForResult(GroupActList.this, URLHelper.activityDetailPage(gid, aid));
                    }
                });
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return view;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().finishActivity(this);
        // Unregisters the receiver registered in onCreate.
        unregisterReceiver(receiver);
    }

    class ViewHolder {
        ImageView thumb;
        TextView actTag;
        TextView price;
        TextView theme;
    }

}

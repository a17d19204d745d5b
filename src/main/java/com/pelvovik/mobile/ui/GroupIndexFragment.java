/*
 * Shows the signed-in user's chat groups, or a web page of popular groups for a signed-out user,
 * and switches between the two each time data is loaded. The first time it becomes visible, the
 * fragment wires the web view, the JavaScript bridge, pull-to-refresh, the list adapter and a
 * broadcast receiver, then calls loadData. A signed-in load fetches the user's groups from the
 * server and shows them split into created and joined sections. A background thread then merges
 * the fetched groups into local storage, and local groups the server no longer returns are
 * deleted. The web clients, the bridge and the receiver all report back through mHandler, which
 * reloads, updates buttons or ends the refresh spinner.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.GroupIndexAdapter;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Member;
import com.pelvovik.mobile.common.BJsBridge;
import com.pelvovik.mobile.common.BWebChromeClient;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BSwipeRefresh;
import com.pelvovik.mobile.widget.GroupListHeader;
import com.pelvovik.mobile.widget.NWebView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupIndexFragment extends LazyFragment {

    private static final String TAG = GroupIndexFragment.class.getName();
    ListView gList;

    /**
     * True only for the initial load, so the locally stored list is shown before the network reply
     * arrives; onUserVisible clears it for later reloads.
     */
    boolean isFirst = true;

    private LinearLayout extraBtnHolder;
    private BSwipeRefresh swipe;

    ListView listView;
    ViewFlipper switcher;
    NWebView webView;
    TextView change;
    private LinearLayout footView;
    ViewFlipper footFlipper;

    GroupIndexAdapter adapter;
    GroupListHeader headerView;
    /**
     * Counts taps on the change button and is never reset, so the modulo in the click handler
     * walks the footer pages in a cycle.
     */
    int flipIndex = 0;

    private BJsBridge jsBridge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.act_group_index, null);
        // Looked up in the host activity's layout, not this fragment's view, so the extra buttons
        // set here are shared with the activity.
        extraBtnHolder = (LinearLayout) getActivity().findViewById(R.id.extraBtnHolder);
        switcher = (ViewFlipper) view.findViewById(R.id.switcher);
        webView = (NWebView) view.findViewById(R.id.webView);
        listView = (ListView) view.findViewById(R.id.listView);
        swipe = (BSwipeRefresh) view.findViewById(R.id.swipe);

        headerView = new GroupListHeader(getActivity());

        footView = (LinearLayout) inflater.inflate(R.layout.act_recommend_list, null);

        change = (TextView) footView.findViewById(R.id.change);
        footFlipper = (ViewFlipper) footView.findViewById(R.id.footFlipper);

        // On older platform versions ListView requires headers to be added before setAdapter,
        // which happens later in onFirstUserVisible.
        listView.addHeaderView(headerView);
        return view;
    }

    @Override
    public void onFirstUserVisible() {
        UIHelper.setExtraBtns(extraBtnHolder, 0, 0);
        Log.d(TAG, "load Group index");
        // Both clients and the bridge get mHandler, so page progress and page events arrive as
        // messages handled at the end of this class.
        webView.setWebChromeClient(new BWebChromeClient(getActivity(), mHandler));
        webView.setWebViewClient(new BWebViewClient(getActivity(), mHandler));

        jsBridge = new BJsBridge(mHandler, webView.getWebView());
        webView.addJavascriptInterface(jsBridge, "mobileInterface");
        swipe.setColorScheme(android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Starts tied to the web view; loadData moves it to the list when the user is signed in.
        swipe.setViewGroup(webView);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipe.setRefreshing(true);
                isInit = true;
                loadData();
            }
        });


        // The spinner is stopped later by the network reply, the error listener, or page progress
        // reaching 100 in mHandler.
        swipe.setRefreshing(true);
        // Registered once here and unregistered in onDestroy.
        setBC();

        // Starts with two empty lists; showList replaces both once data arrives.
        adapter = new GroupIndexAdapter(getActivity(), new LinkedList<Group>(), new LinkedList<Group>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UIHelper.startGroupChat(getActivity(), id);
            }
        });

        isFirst = true;
        loadData();

    }


    @Override
    public void onUserVisible() {
        // Later reloads happen only when signed in, and with isFirst false the cached local list
        // is skipped.
        if (AppContext.isLogin()) {
            isFirst = false;
            loadData();
        }
    }

    @Override
    public void onFirstUserInvisible() {
    }

    @Override
    public void onUserInvisible() {
    }

    protected SysMSGBCReceiver sysMSGBCReceiver;
    protected boolean isInit;

    private void loadLocal() {
        List<Group> groups = Group.findAllGroups();
        showList(groups);
    }

    protected void loadData() {


        if (AppContext.isLogin()) {
            //已登陆，显示组列表
            swipe.setEnabled(true);
            switcher.setDisplayedChild(0);
            UIHelper.setExtraBtns(extraBtnHolder, 2, 0);
            swipe.setViewGroup(listView);
            // Local data gives an immediate list on first load while the server request is
            // pending.
            if (isFirst) {
                loadLocal();
            }

            AppContext.getMQueue().add(new StringRequest(URLHelper.UserGroups(AppContext.getUid(), 0, 100), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject msg = new JSONObject(response);
                        if (checkIsLogin(msg, null)) {
                            if (AppContext.checkIsSuccess(msg)) {
                                // The groups arrive as a string under results.groups, which
                                // convert2Groups parses.
                                final List<Group> groups = Group.convert2Groups(msg.getJSONObject("results").getString("groups"));
                                // Saving and deleting run off the UI thread, so showList below is
                                // not delayed by storage work.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        long st = System.currentTimeMillis();
                                        Member me = new Member(AppContext.getUid(), AppContext.getUnick());
                                        L.d(TAG, "find all");

                                        List<Group> localGroups=Group.findAllGroups();

                                        // Keyed by gid so each fetched group can find its stored
                                        // copy, and so whatever remains afterwards is stale.
                                        HashMap<Long,Group> gMap=new HashMap<>();
                                        for (Group lg:localGroups){
                                            gMap.put(lg.getGid(),lg);
                                        }
                                        L.d(TAG, "fill");
                                        for (Group g : groups) {

                                            Group oldG=gMap.get(g.getGid());
                                            // Keeps a stored non-empty member string; otherwise
                                            // seeds a one-element list holding only the current
                                            // user, e.g. "[" + me + "]".
                                            if (oldG!=null && !StringUtils.isEmpty(oldG.memberSS)){
                                                g.memberSS=oldG.memberSS;
                                            }else {
                                                g.memberSS = "[" + me.toString() + "]";
                                            }
                                            g.save();
                                            // Removing each matched gid is what leaves gMap
                                            // holding only local groups the server did not return.
                                            gMap.remove(g.getGid());
                                        }
                                        // local groups no longer returned by the server are deleted
                                        for (long key:gMap.keySet()){
                                            Group g=gMap.get(key);
                                            g.delete();
                                            L.d(TAG,"remove "+key);
                                        }
                                        L.d(TAG, "parse cost " + (System.currentTimeMillis() - st));
                                    }
                                }).start();

                                showList(groups);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs whether parsing succeeded, the login or success check failed, or the
                    // JSON threw.
                    swipe.setRefreshing(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    swipe.setRefreshing(false);
                    volleyError.printStackTrace();
                }
            }));
        } else {
            // Signed out: pulling is disabled, the switcher shows its web page child, and the
            // refresh target goes back to the web view.
            swipe.setEnabled(false);
            UIHelper.setExtraBtns(extraBtnHolder, 0, 0);
            switcher.setDisplayedChild(1);
            swipe.setViewGroup(webView);
            webView.loadUrl("https://www.groups.example/wap/group/wap_hot.html");
            //显示热门列表
        }
    }

    /**
     * Splits groups by owner uid against the current user. The header state follows the created
     * count: 0 gives state 2, 1 or 2 give state 0, and 3 or more give state 1. For example, 4
     * created groups set state 1.
     */
    private void showList(List<Group> groups) {
        long cuid = AppContext.getUid();
        List<Group> myCreateGroups = new LinkedList<>();
        List<Group> joinGroups = new LinkedList<>();
        for (Group g : groups) {
            if (g.getUid() == cuid)
                myCreateGroups.add(g);
            else
                joinGroups.add(g);
        }
        if (myCreateGroups.size() == 0) {
            headerView.setState(2);
        } else {
            if (myCreateGroups.size() >= 3) {
                headerView.setState(1);
            } else {
                headerView.setState(0);
            }
        }
        // Removed first so repeated calls never stack the footer; it is added back only when there
        // are no joined groups.
        listView.removeFooterView(footView);

        if (joinGroups.size() == 0) {
            // The hot-group request is asynchronous, so the footer is attached now and its pages
            // are filled when the reply arrives.
            showHotGroups();
            listView.addFooterView(footView);
        }
        adapter.setMyCreateGroups(myCreateGroups);
        adapter.setJoinGroups(joinGroups);
        adapter.notifyDataSetChanged();
    }

    private void showHotGroups() {
        AppContext.getMQueue().add(new StringRequest("https://www.groups.example/group/indexlist.htm", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply can arrive after the fragment is detached, when getActivity would no
                // longer give a usable context.
                if (!isAdded()) {
                    return;
                }
                try {
                    final JSONObject msg = new JSONObject(response);
                    if ("SUCCESS".equals(msg.getString("code"))) {
                        // Cleared before rebuilding so repeated loads do not pile up pages; after
                        // this the flipper holds the two pages built below.
                        footFlipper.removeAllViews();

                        List<Group> firstPageGroups = Group.convert2Groups(msg.getJSONObject("results").getJSONObject("one").getString("groups"));
                        List<Group> secondPageGroups = Group.convert2Groups(msg.getJSONObject("results").getJSONObject("two").getString("groups"));


                        final GroupIndexAdapter firstPageAdapter = new GroupIndexAdapter(getActivity(), firstPageGroups, new LinkedList<Group>());
                        LinearLayout firstPage = new LinearLayout(getActivity());
                        firstPage.setOrientation(LinearLayout.VERTICAL);
                        // Every row is built through getView with no recycled view and added as a
                        // plain child, so the whole page is inflated at once.
                        for (int i = 0; i < firstPageAdapter.getCount(); i++) {
                            // Copied into a final local so the click listener can look up this
                            // row's id.
                            final int finalI = i;
                            View group = firstPageAdapter.getView(i, null, firstPage);
                            group.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UIHelper.startGroupChat(getActivity(), firstPageAdapter.getItemId(finalI));
                                }
                            });
                            firstPage.addView(group);
                            firstPage.addView(getDivider());
                        }
                        footFlipper.addView(firstPage);

                        final GroupIndexAdapter secondPageAdapter = new GroupIndexAdapter(getActivity(), secondPageGroups, new LinkedList<Group>());
                        LinearLayout secondPage = new LinearLayout(getActivity());
                        secondPage.setOrientation(LinearLayout.VERTICAL);
                        for (int i = 0; i < secondPageAdapter.getCount(); i++) {
                            final int finalI = i;
                            View group = secondPageAdapter.getView(i, null, firstPage);
                            group.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    UIHelper.startGroupChat(getActivity(), secondPageAdapter.getItemId(finalI));
                                }
                            });
                            secondPage.addView(group);
                            secondPage.addView(getDivider());
                        }
                        footFlipper.addView(secondPage);


                        // Replaced on each load, while flipIndex keeps counting across loads.
                        change.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With two pages, taps take flipIndex to 1, 2, 3, which show
                                // children 1, 0, 1.
                                footFlipper.setDisplayedChild((++flipIndex) % footFlipper.getChildCount());
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Client.FooError()));
    }

    private View getDivider() {
        ImageView divider = new ImageView(getActivity());
        // A full-width rule 1 pixel high placed after every row.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(getResources().getColor(R.color.light_grey));
        return divider;
    }

    /**
     * Exceptions are printed and swallowed, leaving sysMSGBCReceiver possibly unregistered.
     */
    protected void setBC() {
        try {
            sysMSGBCReceiver = new SysMSGBCReceiver(mHandler);
            UIHelper.registerSysMSGBCReceiver(getActivity(), sysMSGBCReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because the receiver may be null or unregistered if onFirstUserVisible never
            // ran or setBC failed.
            getActivity().unregisterReceiver(sysMSGBCReceiver);
        } catch (Exception e) {

        }
    }


    /**
     * Created with the no-argument constructor, so it runs on the thread whose looper was current
     * when the fragment was built.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Sets isInit and shows the extra buttons only while the fragment is visible to
                // the user.
                case 153: {
                    isInit = true;
                    if (getUserVisibleHint())
                        UIHelper.setExtraBtns(extraBtnHolder, 2, 0);
                    break;
                }
                // Reloads with a fresh sign-in check. The button call runs after loadData, so its
                // setting is the one left in place while the fragment is visible.
                case 136: {
                    loadData();

                    if (getUserVisibleHint())
                        UIHelper.setExtraBtns(extraBtnHolder, 0, 0);

                    break;
                }
                // arg1 carries page progress; at 100 or more the spinner started in
                // onFirstUserVisible or onRefresh is stopped.
                case 2336:
                    webView.setProgress(msg.arg1);

                    if (msg.arg1 >= 100) {
                        swipe.setRefreshing(false);
                    }
                    break;
            }
        }
    };

}

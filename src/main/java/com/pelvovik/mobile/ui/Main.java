package com.pelvovik.mobile.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.VPAdapter;
import com.pelvovik.mobile.common.BWebViewClient;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.BadgeView;
import com.pelvovik.mobile.widget.TabButton;
import com.pelvovik.pushserver.service.PushServiceV2;

import java.util.ArrayList;
import java.util.Observable;

/**
 * 主界面
 */
@SuppressLint("NewApi")
public class Main extends FragmentActivity {

	/**
	 * Hosts four tab pages. Index i is the same page in fragmentList, in tabs, in urls and in
	 * getTitle.
	 */
	final String TAG = Main.class.getName();
	private ArrayList<Fragment> fragmentList;
	private ArrayList<TabButton> tabs;
	private int currentTab;
	private NotificationManager nm;
	/**
	 * Entry i becomes the "page_url" argument of fragment i. The array must not be longer than
	 * fragmentList (four pages).
	 */
	private String urls[] = { "https://www.site.example/wap/group/wap_hot.html","https://www.site.example/wap/theme.html","https://www.site.example/wap/activity.html",
			"https://www.site.example/wap/center/wap_index.html"};
	
	public ViewPager viewPager;
	private ConnectivityManager mConnectivityManager;
	private NetworkInfo netInfo;

	private BadgeView myMsg;
	private BadgeView groupMsg;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "on create main");
		super.onCreate(savedInstanceState);
		nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Runs before setContentView. It clears the notification and may open a page from the
		// launching intent's "page_url" extra.
		jumpPage();
		this.setContentView(R.layout.main);
		AppManager.getAppManager().addActivity(this);
		// After this, Main is the only activity AppManager still tracks.
		AppManager.getAppManager().finishOtherActivities(this);
		InitViewPager();
		InitTabs();
		InitExtra();

		
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getActionBar().setCustomView(R.layout.actionbar);
		// Re-initialises the message manager 500 ms after creation instead of synchronously.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				AppContext.messageManager.reInit();				
			}
		}, 500);
	}

	

	@Override
	protected void onResume() {
		L.d(TAG, "on resume main");
		super.onResume();
		AppContext.getMsg();
		// Push service state follows login state on every resume: started when logged in, stopped
		// when logged out.
		if (AppContext.isLogin() &&  !AppContext.isServiceRunning(this, PushServiceV2.class.getName())) {
			PushServiceV2.actionStart();
		}
		if(!AppContext.isLogin() && AppContext.isServiceRunning(this, PushServiceV2.class.getName())){
			PushServiceV2.actionStop();	
		}
		// The image guide is shown once, on the group tab, for a logged-in user. The stored false
		// flag stops later resumes from showing it again.
		if(currentTab==0 && AppContext.isLogin() &&(Boolean) SPUtils.get(this, "firstEnterGroup", true)){
			UIHelper.startImageGuide(this);
			SPUtils.put(this, "firstEnterGroup", false);	
		}
		
		AppContext.uploadLog();
	}

	private void InitExtra() {
		IntentFilter netFilter = new IntentFilter();
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netReceiver, netFilter);
	}

	private void jumpPage() {
		nm.cancel(209445);
		// An empty URL does nothing. A URL that handleHtml2NativePage accepts opens natively. Any
		// other URL opens in a web view.
		if (getIntent() != null && getIntent().hasExtra("page_url")) {
			String url = getIntent().getStringExtra("page_url");
			if (StringUtils.isEmpty(url)) {
				return;
			}
			if (BWebViewClient.handleHtml2NativePage(this, url)) {
				return;
			}
			UIHelper.startWebView(this, url);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must undo exactly the subscriptions made in InitTabs (myMsg on chat, gAss and sys;
		// groupMsg on circle). Otherwise those subjects keep references to this activity's badges.
		AppContext.messageManager.chat.deleteObserver(myMsg);
		AppContext.messageManager.gAss.deleteObserver(myMsg);
		AppContext.messageManager.sys.deleteObserver(myMsg);
		AppContext.messageManager.circle.deleteObserver(groupMsg);
		unregisterReceiver(netReceiver);
		L.d(TAG, "on destroy main");
	}

	private void InitTabs() {
		tabs = new ArrayList<TabButton>();
		tabs.add((TabButton) findViewById(R.id.groupTab));
		tabs.add((TabButton) findViewById(R.id.destTab));
		tabs.add((TabButton) findViewById(R.id.selectTab));
		tabs.add((TabButton) findViewById(R.id.meTab));
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setOnClickListener(new TabClickListener(i));
		}


		// Ignores the value passed by the subject and re-reads the circle unread count, so any
		// change notification refreshes the badge.
		groupMsg = new BadgeView(this, tabs.get(0).findViewById(R.id.imageH)) {
			@Override
			public void update(Observable observable, Object o) {
				int num = AppContext.messageManager.circle.getUnreadNum();
				L.d(TAG, "update group tab msg num" + num);
				super.update(observable, num);
			}
		};

		myMsg = new BadgeView(this, tabs.get(3).findViewById(R.id.imageH)){
			@Override
			public void update(Observable observable, Object o) {
				// Sums three sources. For example, 2 chat + 1 gAss + 0 sys shows 3.
				int num = AppContext.messageManager.chat.getUnreadNum()+AppContext.messageManager.gAss.getUnreadNum()+AppContext.messageManager.sys.getUnreadNum();
				L.d(TAG, "update my tab msg num" + num);
				super.update(observable, num);
			}
		};
		groupMsg.setTextSize(11);
		myMsg.setTextSize(11);
		AppContext.messageManager.chat.addObserver(myMsg);
		AppContext.messageManager.gAss.addObserver(myMsg);
		AppContext.messageManager.sys.addObserver(myMsg);
		AppContext.messageManager.circle.addObserver(groupMsg);
		
		// Matches setCurrentItem(0) in InitViewPager.
		tabs.get(0).setSelected(true);

	}

	public void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		fragmentList = new ArrayList<Fragment>();
		fragmentList.add(new GroupIndexFragment());

		fragmentList.add(new WebViewFragment());
		fragmentList.add(new WebViewFragment());
		fragmentList.add(new UserIndexFragment());
		for (int i = 0; i < urls.length; i++) {
			Bundle bundle = new Bundle();
			bundle.putString("page_url", urls[i]);
			fragmentList.get(i).setArguments(bundle);
		}
		final int PAGES = fragmentList.size();
		viewPager.setAdapter(new VPAdapter(getSupportFragmentManager(),
				fragmentList));
		// With four pages the limit is 3, so every page stays attached and is not rebuilt when
		// switching tabs.
		viewPager.setOffscreenPageLimit(PAGES - 1);
		viewPager.setCurrentItem(0);

		viewPager.setOnPageChangeListener(new TabChangeListener());

	}

	long lastClick = 0;

	
	/*
	 * 通过true :false控件字段是否向下传递
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Sends the task to the background instead of finishing, so Main survives a Back
			// press.
			moveTaskToBack(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 启动Activity后的回调函数
	 * 
	 * @param requestCode
	 *            　请求码，可以起到标识作用
	 * @param resultCode
	 *            　结果码，同样标识不同的activity
	 * @param data
	 *            　返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 0) {
			switch (resultCode) {
			// 10010 logs out: it clears login, stops push, disposes the database and broadcasts
			// the logout action.
			case 10010:
				AppContext.clearLoginStatus("click logout btn");
				PushServiceV2.actionStop();
				ActiveAndroid.dispose();
				Intent i = new Intent("com.pelvovik.mobile.logout");
				sendBroadcast(i);
				break;
			// The casts depend on the page order in InitViewPager: index 3 is UserIndexFragment
			// and index 0 is GroupIndexFragment.
			case 4661:
				((UserIndexFragment)fragmentList.get(3)).showUserInfo();
				break;
			case 4660:
				((GroupIndexFragment)fragmentList.get(0)).onUserVisible();
				break;
			case 10086:
				AppManager.getAppManager().AppExit(this);
				break;
			}
		}
	}
	
	private class TabClickListener implements View.OnClickListener {
		int index;

		public TabClickListener(int tabIndex) {
			index = tabIndex;
		}

		@Override
		public void onClick(View v) {

			// Jumps without the swipe animation.
			viewPager.setCurrentItem(index, false);
			tabs.get(index).setSelected(true);
			selectTabHover(index);
			AppContext.getMsg();
		}

	}

	/**
	 * Indexes outside 0 to 3 fall back to the app name.
	 */
	private int getTitle(int index) {
		int title = 0;
		switch (index) {
		case 0:
			title = R.string.foot_group_title;
			break;
		case 1:
			title = R.string.foot_dest_title;
			break;
		case 2:
			title = R.string.foot_select_title;
			break;
		case 3:
			title = R.string.foot_me_title;
			break;
		default:
			title = R.string.app_name;
			break;
		}
		return title;
	}

	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		L.d(TAG, "save ");
	}

	@SuppressLint("NewApi")
	public class TabChangeListener implements ViewPager.OnPageChangeListener {

		// 滑动事件
		@Override
		public void onPageScrolled(int index, float positionOffset, int positionOffsetPixels) {
			// currentTab is set while scrolling, not on selection. onResume reads it to decide on
			// the guide.
			currentTab = index;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		// 滑动选中事件
		@Override
		public void onPageSelected(int index) {
			setTitle(getTitle(index));
			selectTabHover(index);

		}

	}

	private void selectTabHover(int index) {
		for (int i = 0; i < tabs.size(); i++) {

			if (i == index) {
				tabs.get(i).setSelected(true);
			} else {
				tabs.get(i).setSelected(false);
			}
		}

	}

	
	private BroadcastReceiver netReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				netInfo = mConnectivityManager.getActiveNetworkInfo();

				// Uploads logs only when the active network is available Wi-Fi. A null network is
				// skipped.
				if (netInfo != null && netInfo.isAvailable()
						&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					AppContext.uploadLog();
				}
			}
		}
	};
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			}
		}
	};

	/**
	 * Writes into the custom action bar layout set in onCreate, which must contain actionBarTitle.
	 */
	@Override
	public void setTitle(int title) {
		((TextView) findViewById(R.id.actionBarTitle)).setText(title);
	}
	

}

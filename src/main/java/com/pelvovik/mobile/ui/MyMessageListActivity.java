package com.pelvovik.mobile.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.activeandroid.query.Delete;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.ChatAdapter;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.swipemenulistview.SwipeMenu;
import com.pelvovik.mobile.widget.swipemenulistview.SwipeMenuCreator;
import com.pelvovik.mobile.widget.swipemenulistview.SwipeMenuItem;
import com.pelvovik.mobile.widget.swipemenulistview.SwipeMenuListView;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes chat, gAss and sys. Any change from them reloads the chat rows and both unread counts.
 */
public class MyMessageListActivity extends BaseActivity implements Observer {

	private final String TAG = MyMessageListActivity.class.getName();
	SwipeMenuListView chatList;

	ChatAdapter chatAdapter;
	int limit = 100;
	long start = 0;
	int msgCount = 0;
	int assCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_msg_list);
		setTitle("我的消息");
		setExitButton(new BaseActivity.CallBack() {
			@Override
			public void call() {
				AppManager.getAppManager().finishActivity(
						MyMessageListActivity.this);
			}
		});
		chatList = (SwipeMenuListView) findViewById(R.id.chatList);
		AppContext.getMsg();

		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				switch (menu.getViewType()) {
				// Only rows of view type 1 get the swipe delete menu. Other row types get none.
				case 1:
					createDelMenu(menu);
					break;
				}
			}
		};
		chatList.setMenuCreator(creator);

		msgCount = AppContext.messageManager.sys.getUnreadNum();
		assCount = AppContext.messageManager.gAss.getUnreadNum();
		// Starts with an empty list. loadChatList replaces it with the stored chats.
		List<Chat> chats = new LinkedList<Chat>();
		chatAdapter = new ChatAdapter(chats, this);
		loadChatList();
		chatAdapter.setMsgCounts(msgCount, assCount);
		chatList.setAdapter(chatAdapter);
		chatList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				switch (index) {
				case 0:
					delete(position);
					break;
				}

				return false;
			}
		});

		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView,
					View view, int position, long id) {
				L.d(TAG, "onclick " + position);
				// Rows 0 and 1 are treated as push-message entries: view type 2 opens list 2, any
				// other type opens list 1. Chats are read only from position 2 on.
				if (position > 1 ) {
					Chat c = (Chat) chatAdapter.getItem(position);
					UIHelper.startChat(MyMessageListActivity.this, c);
				}else{
					if(chatAdapter.getItemViewType(position) == 2){
						UIHelper.startPushMsgList(MyMessageListActivity.this,2);
					}else{
						UIHelper.startPushMsgList(MyMessageListActivity.this,1);
					}
				}
				

			}
		});
		AppContext.messageManager.chat.addObserver(this);
		AppContext.messageManager.gAss.addObserver(this);
		AppContext.messageManager.sys.addObserver(this);
	}



	/**
	 * Deletes the chat record, then every ChatMsg whose uid2 matches, then the row itself.
	 */
	private void delete(int position) {
		Chat c = (Chat) chatAdapter.getItem(position);
		c.delete();
		new Delete().from(ChatMsg.class)
				.where("uid2=" + c.getUid2()).execute();
		chatAdapter.remove(position);
		chatAdapter.notifyDataSetChanged();
		
	}

	

	private void createDelMenu(SwipeMenu menu) {
		// create "delete" item
		SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
		// set item background
		deleteItem.setBackground(new ColorDrawable(Color.RED));
		// set item width
		deleteItem.setWidth(DensityUtil.dip2px(this, 90));
		// set item icon
		deleteItem.setIcon(R.drawable.delete_txt);
		// add to menu
		menu.addMenuItem(deleteItem);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		L.d(TAG, "on activity result" + data);
		if (data != null) {
			if (data.hasExtra("chatSerialize")) {
				// A returned chat is written back to the store. noticeChange runs even when it is
				// null, so observers, including this screen, reload.
				Chat c = (Chat) data.getSerializableExtra("chatSerialize");
				L.d(TAG, "chat " + c);
				if (c != null) {
					AppContext.messageManager.chat.update(c);
				}
				AppContext.messageManager.chat.noticeChange();
			}
		}
	}

	private void loadChatList() {
		L.d(TAG, "loadChatList");
		List<Chat> chats = AppContext.messageManager.chat.getChats();
		for (Chat c : chats) {
			L.d(TAG, "chat " + c);
		}
		chatAdapter.setChats(chats);
		chatAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppContext.messageManager.chat.deleteObserver(this);
		AppContext.messageManager.gAss.deleteObserver(this);
		AppContext.messageManager.sys.deleteObserver(this);
		AppManager.getAppManager().finishActivity(this);

	}

	@Override
	public void update(Observable observable, Object o) {
		int sys = AppContext.messageManager.sys.getUnreadNum();
		int ass = AppContext.messageManager.gAss.getUnreadNum();
		chatAdapter.setMsgCounts(sys, ass);
		loadChatList();
		L.d(TAG, "update red point" + ass + " " + sys);

	}

}

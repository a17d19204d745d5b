/*
 * Lists stored push messages of one kind chosen by the "msg_type" extra: 1 system, 2 group helper,
 * anything else the circle box. Only type 3 gets the box layout and adapter. On open it marks that
 * kind's unread messages read and notifies the change. It then pages messages from
 * AppContext.messageManager into msgs, LIMIT at a time, once on create and again whenever the list
 * is scrolled to its end.
 */
package com.pelvovik.mobile.ui;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.GroupMsgBoxAdapter;
import com.pelvovik.mobile.adapter.TextMsgAdapter;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.common.MessageManager;

import java.util.LinkedList;
import java.util.List;

/**
 * 推送消息列表，msg_type 1:系统消息 2:圈子助手 3:我的帖子/游记/行程收到的回复
 */
public class PushMsgActivity extends BaseActivity {

	private static final int LIMIT = 20;
	private int type;
	private List<Message> msgs = new LinkedList<Message>();
	private BaseAdapter adapter;
	/**
	 * Set once a page comes back shorter than LIMIT; it stops further scroll loads.
	 */
	private boolean allLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getIntent().getIntExtra("msg_type", 1);
		ListView list;
		if (type == 3) {
			setContentView(R.layout.act_group_msg_box);
			list = (ListView) findViewById(R.id.groupMsgs);
			adapter = new GroupMsgBoxAdapter(msgs, this);
			setTitle("消息盒子");
		} else {
			setContentView(R.layout.act_push_msg_list);
			list = (ListView) findViewById(R.id.msgList);
			adapter = new TextMsgAdapter(msgs, this);
			setTitle(type == 2 ? "圈子助手" : "系统消息");
		}
		setExitButton(new CallBack() {
			@Override
			public void call() {
				AppManager.getAppManager().finishActivity(PushMsgActivity.this);
			}
		});
		// marked read before loading, so the rows shown (and saved again by the adapter) stay read
		MessageManager mm = AppContext.messageManager;
		if (type == 1) {
			mm.sys.setRead(mm.sys.getUnReadMsgs());
			mm.sys.noticeChange();
		} else if (type == 2) {
			mm.gAss.setRead(mm.gAss.getUnReadMsgs());
			mm.gAss.noticeChange();
		} else {
			mm.circle.setRead(mm.circle.getUnReadMsgs());
			mm.circle.noticeChange();
		}
		list.setAdapter(adapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// Fires when the last row is on screen, e.g. first 15 plus visible 5 reaches total
				// 20; total > 0 skips an empty list.
				if (!allLoaded && total > 0 && first + visible >= total) {
					loadMore();
				}
			}
		});
		loadMore();
	}

	private void loadMore() {
		MessageManager mm = AppContext.messageManager;
		// The offset is the count already shown, so pages follow on at 0, 20, 40.
		int start = msgs.size();
		List<Message> page = type == 1 ? mm.sys.getMsgs(start, LIMIT)
				: type == 2 ? mm.gAss.getMsgs(start, LIMIT) : mm.circle.getMsgs(start, LIMIT);
		// A page of exactly LIMIT leaves allLoaded false, so one more call may return an empty
		// page before loading stops.
		allLoaded = page.size() < LIMIT;
		msgs.addAll(page);
		adapter.notifyDataSetChanged();
	}
}

/*
 * Shows one group's thread feed in a RecyclerView, fetching older threads page by page from the
 * server with a tid cursor and saving each page locally, and lets a member write new threads or
 * replies with emoji and an optional image, itinerary or note attachment. Most events reach
 * mHandler as Messages: from adapter rows, from the system-message receiver and from network
 * callbacks. It then dispatches them to posting, liking, joining, image viewing and input-panel
 * changes. Draft state lives in view tags on chatContent and in the *_temp fields: post() reads
 * them, uploads an image first when one is picked, then calls postThread or postReply, and message
 * 4391 clears the draft after a successful send. The loading flag, cursor and adapter footer
 * status together keep at most one page request in flight and stop paging once the server runs
 * out.
 */
package com.pelvovik.mobile.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.EmojiAdapter;
import com.pelvovik.mobile.adapter.GroupThreadRecylerAdapter;
import com.pelvovik.mobile.adapter.SimpleAdapter;
import com.pelvovik.mobile.api.Client;
import com.pelvovik.mobile.bean.Attach;
import com.pelvovik.mobile.bean.ChatThread;
import com.pelvovik.mobile.bean.Custom;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Note;
import com.pelvovik.mobile.bean.Reply;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.SPUtils;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.SysMSGBCReceiver;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BSwipeRefresh;
import com.pelvovik.mobile.widget.BadgeView;
import com.pelvovik.mobile.widget.CircleImageView;
import com.pelvovik.mobile.widget.emoji.Emojicon;
import com.pelvovik.mobile.widget.emoji.People;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatActivity extends BaseActivity {


	private String TAG = GroupChatActivity.class.getSimpleName();


	private NotificationManager nm;
	private FrameLayout groupChat;


	/**
	 * Bitmap picked through onActivityResult. While non-null, a new thread is sent by uploading it
	 * first. Message 547 sets it back to null once the upload is done.
	 */
	private Bitmap imageAttach = null;
	/**
	 * tid of the last thread received. 0 means the next response is the first page, so the adapter
	 * is reset before appending. After a page whose last thread has tid 812, the next request asks
	 * for threads after 812.
	 */
	private long cursor = 0;
	/**
	 * Page size. A page shorter than this sets footer status 1, which blocks further loads until
	 * reload() clears it.
	 */
	private int limit = 10;
	/**
	 * Replaced with a new instance on every load(), so the list is rebuilt from scratch when the
	 * group changes.
	 */
	private GroupThreadRecylerAdapter mAdapter;



	/**
	 * Besides the text, this field carries the draft's state in keyed view tags: thread id, reply
	 * uid and nick, and attachment type and value. post() reads them and message 4391 clears them.
	 */
	EditText chatContent;

	// input menu
	LinearLayout inputBar;
	/**
	 * Created lazily on the first emoji-button tap; faceGrid's tag records that it exists.
	 */
	EmojiAdapter emotionAdapter;
	GridView faceGrid;
	ImageButton faceBtn;
	Button replyBtn;
	ProgressBar replyBtn_;
	LinearLayout attachBar;
	/**
	 * Its image shows the draft's attachment state: the default icon, the itinerary or note icon,
	 * or the picked bitmap itself.
	 */
	CircleImageView attachBtn;

	private InputMethodManager imm;

	/**
	 * Hidden until loadGroupChat issues a request. Its label then depends on whether the current
	 * user owns the group.
	 */
	Button actBtn;

	/**
	 * 自定义行程附件选取
	 */
	private AlertDialog alertDialog;



	/**
	 * 编辑发送内容
	 */
	private String content_temp;
	/**
	 * JSON array text of the draft's attachments, "[]" when there is none. Read by postThread and
	 * addThread.
	 */
	private String attach_temp;
	/**
	 * Group id read from the launching intent. requestJoinGroup sends this value, not
	 * group.getGid().
	 */
	private long gid;
	/**
	 * Non-null when the draft is a reply to that thread. After a successful postThread it briefly
	 * holds the new thread's id.
	 */
	private Long tid_temp;
	private Long uid_temp;
	private String unick_temp;

	/**
	 * Random UUID string created when an image is picked. The same string names the upload path in
	 * post() and the URL stored as the attachment value, so the two match.
	 */
	private String tempFileMd5;// 临时文件名


	/**
	 * @Method 自定义选取附件
	 */
	AdapterView.OnItemClickListener attachCustomItemClick = new AdapterView.OnItemClickListener() {

		// Marks the chosen itinerary as the draft's attachment with type 1 and the row id as
		// value, then hides the picker.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			chatContent.setTag(R.id.tag_attach_value, id);
			chatContent.setTag(R.id.tag_attach_type, 1);
			attachBtn.setImageResource(R.drawable.custom_select);
			L.d(TAG, "setting id: " + id);
			alertDialog.hide();
		}

	};
	private RecyclerView  mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private Group group;
	/**
	 * Forwards system broadcasts to mHandler. Registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private SysMSGBCReceiver sysMSGBCReceiver;

	/**
	 * Tag on thread and reply requests, so cancelAll(postTag) drops pending sends before a new
	 * post, on timeout and in onDestroy.
	 */
	private Object postTag = new Object();
	/**
	 * Tag on feed page requests, cancelled in onNewIntent.
	 */
	private Object loadTag = new Object();
	/**
	 * Taken when the activity is constructed and refreshed in each load(). Used for the membership
	 * check, the owner label and reply authorship.
	 */
	long cuid = AppContext.getUid();
	/**
	 * tids with a like or unlike request in flight. A second tap on the same thread is ignored
	 * until the success listener removes the entry.
	 */
	List<Long> likeList = new LinkedList<Long>();
	/**
	 * True while a page request is outstanding. Checked by loadGroupChat and by the scroll
	 * listener.
	 */
	boolean loading = false;


	DisplayImageOptions options;
	BSwipeRefresh swipe;
	private byte[] thumbImg;
	/**
	 * Set by the send runnable once the upload or request has been handed off. Reset to false at
	 * the start of every post().
	 */
	boolean isSend = false;


	ProgressDialog processDialog;

	/**
	 * Scheduled by post(). Reports failure only when the send runnable never ran before the delay
	 * ran out.
	 */
	Runnable postDelay = new Runnable() {
		@Override
		public void run() {
			if (!isSend) {
				UIHelper.dismisDialog(processDialog);
				mQueue.cancelAll(postTag);
				T.show(GroupChatActivity.this, "网络环境较差,没有发送成功", Toast.LENGTH_SHORT);
			}

		}

	};
	/**
	 * Central dispatcher for message codes sent by this activity, the adapter, the image uploader
	 * and the broadcast receiver. Unknown codes fall through to the default Handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Turns the draft into a reply. The reply hint and the tags set here make post()
				// call postReply. Replying to one's own comment is refused.
				case 4390: // 回复评论
					Reply reply = (Reply) msg.obj;
					if (!AppContext.isLogin()) {
						UIHelper.startLogin(GroupChatActivity.this);
					} else {
						if(reply.getUid() != AppContext.getUid()) {
							onInput();
							chatContent.setHint("回复" + reply.getUnick() + ":");
							chatContent.setTag(R.id.tag_reply_uid, reply.getUid());
							chatContent.setTag(R.id.tag_reply_unick, reply.getUnick());
							chatContent.setTag(R.id.tag_thread_id, reply.getTid());
						}else{
							T.show(GroupChatActivity.this, "不能对自己评论",Toast.LENGTH_SHORT);
						}
					}
					break;
				// Clears the bitmap first so a later post does not upload it again, then sends the
				// thread with the content and attachment saved by post().
				case 547: // 图片上传完成后发帖
					imageAttach = null;
					postThread(group.getGid(), content_temp, attach_temp);
					break;

				case 4392:
					reset();
					break;
				// Clears every trace of the draft. setTag(null) only clears the unkeyed tag, so
				// each keyed tag is cleared one by one.
				case 4391: // 发送成功，清空输入
					attachBtn.setImageResource(R.drawable.attach_btn);
					chatContent.setTag(null);
					chatContent.setHint("发表帖子");
					tid_temp = null;
					uid_temp = null;
					unick_temp = null;
					content_temp = null;
					attach_temp = null;
					chatContent.setTag(null);
					chatContent.setTag(R.id.tag_thread_id, null);
					chatContent.setTag(R.id.tag_attach_type, null);
					chatContent.setTag(R.id.tag_attach_value, null);
					chatContent.setTag(R.id.tag_reply_uid, null);
					chatContent.setTag(R.id.tag_reply_unick, null);
					chatContent.setText("");
					reset();
					break;
				// msg.obj must be the image URL String. An empty URL only shows a toast.
				case 209442: // 查看大图
					if(StringUtils.isEmpty((String) msg.obj)){
						T.show(GroupChatActivity.this,"图片地址不对",Toast.LENGTH_SHORT);
					}else {
						Intent i = new Intent(GroupChatActivity.this, ImageDetailActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("img", (String) msg.obj);
						startActivity(i);
					}
					break;
				case 135699:
					inputBar.setVisibility(View.GONE);
					break;
				case 135698:
					inputBar.setVisibility(View.VISIBLE);
					break;
				// msg.obj must be a Long thread id; the cast unboxes it for doLikeThread.
				case 4388:
					doLikeThread((Long)msg.obj);
					break;
				case 4389:
					doUnLikeThread((Long)msg.obj);
					break;
				case 26231:
					requestJoinGroup();
					break;

				case 33:
					AppManager.getAppManager().finishActivity(GroupChatActivity.this);
					break;
				// The bundle carries the button type and the id the extra buttons act on.
				case 10009:
					L.d(TAG, "set type:" + msg);
					Bundle bundle = msg.getData();
					int type = bundle.getInt("extraButtonType");
					long id = bundle.getLong("extraID");

					UIHelper.setExtraBtns(extraBtnHolder, type, id);

					break;
				// Both codes restart from the first page. load() also builds a new adapter, so the
				// list is rebuilt rather than merged.
				case 136:
					cursor = 0;
					load();
					break;
				case 153:
					cursor = 0;
					load();
					break;
				// Sent when the image upload fails. Only the dialog is dismissed, so the draft and
				// its attachment stay for another try.
				case -547:
					T.showShort(GroupChatActivity.this, "附件发送失败");
					UIHelper.dismisDialog(processDialog);
					break;
				// Rebuilds the share button from the current group. An existing one is removed
				// first, so repeated messages never stack buttons, and the new one goes in at
				// index 0.
				case 559240: { // 分享按钮
					String shareTitle = group.getName() + "【示例旅行圈】";
					String shareBrief = group.getBrief();
					String shareImgUrl = URLHelper.groupAvatar(group.getGid(), group.getLogo());
					if (extraBtnHolder != null) {
						if (extraBtnHolder.findViewById(R.id.share_btn) != null) {
							extraBtnHolder.removeView(extraBtnHolder.findViewById(R.id.share_btn));
						}
						extraBtnHolder.addView(UIHelper.getShareBtn(GroupChatActivity.this, shareTitle, shareBrief,
								shareImgUrl, URLHelper.group(group.getGid().longValue())), 0);
					}
					break;
				}
				default:
					super.handleMessage(msg);
			}
		}

	};

	/**
	 * Time of the last accepted send-button tap. A tap at t+800 ms after one at t is rejected; one
	 * at t+1200 ms is accepted.
	 */
	private long lastPost;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_group_chat);
		groupChat = (FrameLayout) findViewById(R.id.groupChat);

		// The note guide is shown once; the flag is stored as false right after.
		if ((Boolean) SPUtils.get(GroupChatActivity.this, "firstChat", true)) {
			UIHelper.startNoteGifGuide(GroupChatActivity.this);
			SPUtils.put(GroupChatActivity.this, "firstChat", false);
		}

		swipe = (BSwipeRefresh) findViewById(R.id.swipe);
		mRecyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
		mRecyclerView.setItemAnimator(null);
		mLayoutManager = new LinearLayoutManager(this);

		mRecyclerView.setLayoutManager(mLayoutManager);
		actBtn = (Button) findViewById(R.id.group_float_tab);
		actBtn.setVisibility(View.GONE);
		actBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.startWebView(GroupChatActivity.this, URLHelper.groupActList(group.getGid()));
			}
		});

		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// The next page loads when the last item is visible while scrolling down. With 11
				// items and last visible position 10, 11 < 12 passes.
				int position = mLayoutManager.findLastVisibleItemPosition();
				int count = mLayoutManager.getItemCount();//加载更多
				if (!loading && dy > 0 && count < position + 2) { // group load 到底
					loadGroupChat();
				}
			}
		});
		swipe.setColorScheme(android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		swipe.setViewGroup(mRecyclerView);
		swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipe.setRefreshing(true);
				// The spinner is set before reload so it stays visible while the first page is
				// fetched.
				reload();
			}

		});
		// May call load() at once when the group is stored locally, so swipe, mRecyclerView and
		// actBtn must already be found by this point.
		processExtraData();

		sysMSGBCReceiver = new SysMSGBCReceiver(mHandler);
		UIHelper.registerSysMSGBCReceiver(this, sysMSGBCReceiver);

		options = ImageUtil.getDisplayImageOptions();

		initActions();

		setExitButton(new CallBack() {
			@Override
			public void call() {
				goBackOrExit();
			}
		});

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// Returning false leaves the IME's own handling of the action in place after post() runs.
		chatContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					post();
				}
				return false;
			}
		});
		chatContent.clearFocus();
		chatContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					onInput();
				}
			}
		});
		faceGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				input(chatContent, (Emojicon) adapterView.getItemAtPosition(position));
			}
		});
	}

	/**
	 * Input emoji
	 *
	 * @param editText editText
	 * @param emojicon emoji
	 */
	public static void input(EditText editText, Emojicon emojicon) {
		if (editText == null || emojicon == null) {
			return;
		}

		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) {
			editText.append(emojicon.getEmoji());
		} else {
			editText.getText().replace(Math.min(start, end),
					Math.max(start, end),
					emojicon.getEmoji(),
					0,
					emojicon.getEmoji().length());
		}
	}

	/**
	 * Clears the guards loadGroupChat checks: cursor, loading and the footer's no-more status. The
	 * adapter itself is only emptied when the first-page response arrives.
	 */
	private void reload(){
		cursor = 0;
		loading = false;
		mAdapter.setFooterStatus(0);
		loadGroupChat();
	}



	/**
	 * Finds the input bar views and wires the emoji, attach, send and text-field taps.
	 */
	private void initActions(){
		inputBar = (LinearLayout)findViewById(R.id.inputBar);
		chatContent = (EditText)findViewById(R.id.chatContent);
		faceBtn = (ImageButton)findViewById(R.id.faceBtn);
		replyBtn = (Button)findViewById(R.id.replyBtn);
		replyBtn_ = (ProgressBar)findViewById(R.id.replyBtn_);
		faceGrid = (GridView) findViewById(R.id.faceGrid);
		attachBar = (LinearLayout)findViewById(R.id.attachBar);
		attachBtn = (CircleImageView)findViewById(R.id.attachBtn);

		faceBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The grid's tag marks that its adapter exists, so the emoji list is built only
				// once.
				if (faceGrid.getTag()== null) {
					emotionAdapter = new EmojiAdapter(GroupChatActivity.this, People.DATA);
					faceGrid.setAdapter(emotionAdapter);
					faceGrid.setTag(1);
				}
				onEmoji();
			}
		});
		attachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAttach();
			}
		});

		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if((System.currentTimeMillis() - lastPost) <= 1000){
					T.showShort(GroupChatActivity.this,"别点那么快");
				}else {
					lastPost = System.currentTimeMillis();
					post();
				}
			}
		});
		chatContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onInput();
			}
		});
	}

	/**
	 * Runs on create and on every new intent. It starts a background album scan, makes the
	 * itinerary dialog and loads the group from the local database by the intent's gid. It then
	 * refreshes the group from the server. Without the "gid" extra nothing is loaded.
	 */
	private void processExtraData(){

		// 扫描图片
		new Thread(new Runnable() {
			@Override
			public void run() {
				AlbumListActivity.scanAllandPersist();
			}
		}).start();

		alertDialog =new AlertDialog.Builder(this).create();

		Intent i = getIntent();

		if (i != null && i.hasExtra("gid")) {
			gid = i.getLongExtra("gid",0);
			group = new Select().from(Group.class).where("gid = ?", gid).executeSingle();

			// No local copy: the feed cannot be built until the server's group arrives, so load()
			// waits for the callback.
			if(group == null){
				AppContext.updateGroupDB(new AppContext.GCallback() {
					@Override
					public void call(Group g) {
						group = g;
						load();
					}
				});
			}else{
				L.d(TAG, "本地 圈子信息");
				// 本地更新信息
				AppContext.updateGroupDB(new AppContext.GCallback() {
					@Override
					public void call(Group g) {
						group = g;
						// Uses the adapter that load() below creates; only the group shown by the
						// feed is swapped.
						mAdapter.setGroup(group);
					}
				});
				load();
			}

		}

		// The HOT badge on the note button appears once; the key is read and written under the
		// same spelling.
		if((Boolean) SPUtils.get(this,"fitst_note",true)){
			addHot();
			SPUtils.put(this,"fitst_note",false);
		}

		// Closes the note-writing screens and any older instance of this screen, so back returns
		// past them.
		AppManager.getAppManager().finishActivity(ShareNoteActivity.class);
		AppManager.getAppManager().finishActivity(PreviewQuickNoteActivity.class);
		AppManager.getAppManager().finishActivity(WriteQuickNoteActivity.class);
		AppManager.getAppManager().finishActivity(NoteListActivity.class);
		AppManager.getAppManager().finishOlderActivity(this);
	}

	/**
	 * Requires group to be non-null, since its name and gid are read here. Each call drops the old
	 * list with the old adapter.
	 */
	private void load() {
		cuid = AppContext.getUid();
		mAdapter = new GroupThreadRecylerAdapter(GroupChatActivity.this, group, mHandler);
		mRecyclerView.setAdapter(mAdapter);
		loadGroupChat();

		setTitle(group.getName());
		UIHelper.setExtraBtns(extraBtnHolder, 4, group.getGid());
	}

	/**
	 * Attaches a HOT badge to the note-select button and centres the badge's target view in its
	 * FrameLayout.
	 */
	private void addHot() {
		View ns = findViewById(R.id.noteSelect);
		BadgeView view = new BadgeView(this, ns);
		view.setText("HOT");
		view.show();
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getTarget().getLayoutParams();
		lp.gravity = Gravity.CENTER;

		view.getTarget().setLayoutParams(lp);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		L.d(TAG, "当前圈子" + intent.getSerializableExtra("group_serialize"));
		// The new group's list starts from its first page; a page still loading is dropped.
		mQueue.cancelAll(loadTag);
		cursor = 0;
		loading = false;
		// 重新load数据
		processExtraData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 后台加载聊天记录
	 */
	public void loadGroupChat() {
		// Posted on every call, even when the guards below skip the request, so the share button
		// follows the current group.
		mHandler.obtainMessage(559240).sendToTarget();
		loadLocal();
		if (group != null && !loading && mAdapter.getFooterStatus() != 1) {
			long gid = group.getGid();
			if (cursor == 0) {
				swipe.setRefreshing(true);
			}

			actBtn.setVisibility(View.VISIBLE);

			// The group owner sees a publish label; other users see a view label.
			actBtn.setText((cuid == group.getUid() ? "发布":"查看") + "活动>>");

			loading = true;
			mQueue.add(new StringRequest(URLHelper.ThreadAll(gid, cursor, limit),
					new Response.Listener<String>() {
						public void onResponse(String s) {
							// Cleared before parsing, so a parse failure cannot leave loading
							// stuck at true.
							loading = false;
							try {
								JSONObject msg = new JSONObject(s);
								if (msg.getString("code").equals("SUCCESS")) {

									List<ChatThread> list = ChatThread.convert2Threads(msg.getString("results"));
									if (cursor == 0) {
										if (mAdapter != null)
											mAdapter.reset();
										// clear
									}
									// The first page scrolls to the top. Later pages keep the
									// current last visible row in view after the append.
									int po = -1;
									if(cursor == 0){
										po = 0;
									}else{
										po = mLayoutManager.findLastVisibleItemPosition();
									}

									mAdapter.append(list);
                           			mRecyclerView.scrollToPosition(po);
									// An empty results list makes get(-1) throw. The catch below
									// then sets footer status 1, which ends paging.
									cursor = list.get(list.size() - 1).getTid();
									// With limit 10, a page of 7 threads marks the end of the
									// feed.
									if (list.size() < limit) {
										mAdapter.setFooterStatus(1);
									}

									// Saving the whole page in one transaction avoids a separate
									// database commit for each thread.
									ActiveAndroid.beginTransaction();
									for (ChatThread ct : list) {
										ct.save();
									}
									ActiveAndroid.setTransactionSuccessful();
									ActiveAndroid.endTransaction();
								}
							} catch (Exception e) {
								e.printStackTrace();
								mAdapter.setFooterStatus(1);
							}
							swipe.setRefreshing(false);
						}
					},
					new Response.ErrorListener() {
						// Status 1 stops the scroll listener from retrying at once. A pull to
						// refresh resets it through reload().
						public void onErrorResponse(VolleyError volleyError) {
							// force stop loading
							volleyError.printStackTrace();
							loading = false;
							mAdapter.setFooterStatus(1);
							swipe.setRefreshing(false);
						}
					}).setTag(loadTag));
		}
	}

	private void loadLocal() {
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (attachBar.getVisibility() == View.VISIBLE) {
				hideAttach();
				return true;
			}else if (faceGrid.getVisibility() == View.VISIBLE) {
				hideFace();
				return true;
			}else if (processDialog != null && processDialog.isShowing()) {
				processDialog.dismiss();
				return true;
			} else if(!StringUtils.isEmpty(chatContent.getText().toString()) || chatContent.getTag(R.id.tag_attach_type) != null) { //退出时清空
				mHandler.sendMessage(mHandler.obtainMessage(4391));
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Pending sends are dropped so their callbacks do not touch views of a finished screen.
        mQueue.cancelAll(postTag);
		L.e(TAG, "destroyed...");
		AppManager.getAppManager().finishActivity(this);
		// Matches the registration made through UIHelper in onCreate.
		unregisterReceiver(sysMSGBCReceiver);
		thumbImg = null;
		AppContext.getAndClearExePath();
	}

	/**
	 * Dispatches an attach-bar tap by the tapped view's id; other ids are ignored.
	 */
	public void onAttachBtnClick(View btn){
		switch(btn.getId()){
			case R.id.imageSelect:
				startAttachImageSelector(btn);
				break;
			case R.id.customSelect:
				startCustomSelect();
				break;
			case R.id.noteSelect:
				startNoteSelect();
				break;
			default:
				break;
		}
	}



	private void startNoteSelect() {
		UIHelper.startSelectNote(this);
	}

	/**
	 * Fetches the user's itineraries. An empty list or a parse failure only shows a toast;
	 * otherwise the dialog lists them and attachCustomItemClick handles the choice.
	 */
	private void startCustomSelect(){
		mQueue.add(new StringRequest(Request.Method.POST, URLHelper.getPersonalCustoms(),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try{
							JSONObject msg = new JSONObject(s);
							List<Custom> data = Custom.convert2Customs(msg.getJSONObject("results").getString("customs"));
							if (data.size()==0){
								T.show(getBaseContext(),"暂无行程",Toast.LENGTH_SHORT);
							}else {
								// An AlertDialog installs its own layout when first shown, so the
								// custom list layout is set on its window after show().
								alertDialog.show();
								Window window = alertDialog.getWindow();
								window.setContentView(R.layout.simple_list);
								ListView listView = (ListView)window.findViewById(R.id.attachListSimple);

								listView.setAdapter(new SimpleAdapter(GroupChatActivity.this, data));
								listView.setOnItemClickListener(attachCustomItemClick);
							}
						} catch (Exception e) {
							T.show(getBaseContext(),"暂无行程",Toast.LENGTH_SHORT);
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						T.showShort(getBaseContext(), "出了点问题"+volleyError.getLocalizedMessage());
					}
				}));
	}

	/**
	 * Reads the draft, checks membership, builds the attachment JSON, rejects an empty draft, then
	 * shows the dialog, arms the timeout and posts the send step. Requires group to be non-null.
	 */
	private void post(){
        // A fresh send drops any earlier request still in flight, so two posts are never pending
        // at once.
        mQueue.cancelAll(postTag);
		isSend = false;

		if (!group.isMember(cuid)) {
            T.show(GroupChatActivity.this, "请加入圈子再发言",Toast.LENGTH_SHORT);
        } else {
            try{
				content_temp = chatContent.getText().toString();
				// The tags must hold a Long, a Long and a String; any other type throws
				// ClassCastException into the catch below.
				tid_temp = (Long) chatContent.getTag(R.id.tag_thread_id);
				uid_temp = (Long) chatContent.getTag(R.id.tag_reply_uid);
				unick_temp = (String) chatContent.getTag(R.id.tag_reply_unick);
				// timeoutFactor multiplies the failure timeout below: 1 gives 3000 ms, 3 gives 9000 ms for
				// an attachment-only post.
				int timeoutFactor = 1;
				// The value is sent as text: note id 42 with type 2 gives
				// [{"type":2,"value":"42"}].
				if (chatContent.getTag(R.id.tag_attach_value)!=null) {
					String attach_value = chatContent.getTag(R.id.tag_attach_value).toString();
					Integer attach_type = (Integer) chatContent.getTag(R.id.tag_attach_type);
					JSONArray attach = new JSONArray();
					JSONObject attachJ = new JSONObject();
					attachJ.put("type", attach_type);
					attachJ.put("value", attach_value);
					attach.put(attachJ);
					attach_temp = attach.toString();

					L.d(TAG,"附件内容为：" + content_temp);

				}else {
					attach_temp = "[]";
				}
				// Text with no attachment is required at minimum. An attachment-only post sends a
				// single space as content and gets a three-times longer timeout.
				if (TextUtils.isEmpty(content_temp)) {
					if ("[]".equals(attach_temp)) {
						T.show(this,"内容为空",Toast.LENGTH_SHORT);
						L.d(TAG,"附件内容为：" + content_temp);
						return;
					} else {
						timeoutFactor = 3;
						content_temp = " ";
					}
				}
				L.d(TAG, "show progress.");
				// postDelay fires after 3000 * timeoutFactor ms. isSend is set as soon as the upload or
				// request has been handed off, so the timeout only reports failure, dismisses the
				// dialog and cancels postTag requests when that hand-off has not happened by then.
				processDialog = ProgressDialog.show(GroupChatActivity.this, "", "发送中", true, true);
				// 超时未发送则提示失败
				mHandler.postDelayed(postDelay, 3000 * timeoutFactor);
				// Posted to the main-thread queue, so it runs after the dialog call returns rather
				// than inside it.
				mHandler.post(new Runnable() {
					@Override
					public void run() {

						// With no thread id this is a new thread. A picked image is compressed to
						// at most 150 * 1024 = 153600 bytes and uploaded, and the upload result
						// message (547 or -547) continues the send.
						if (tid_temp == null) {
							if (imageAttach != null) {
								String url = "/group/" + group.getGid() +"/"+tempFileMd5;
								ImageUtil.uploadImg(url, ImageUtil.compressImg2Size(imageAttach, 150 * 1024), mHandler);
							} else {
								postThread(group.getGid(), content_temp, attach_temp);
							}
							isSend = true;
						} else {
							// Replies always send an empty attach, so an attachment picked while
							// replying is not sent with the reply.
							postReply(group.getGid(), tid_temp, uid_temp,
									content_temp, "");
							isSend = true;
						}
					}
				});

			}catch(Exception e){
				// Reached on JSON or tag-cast failures; the dialog is closed so the screen is not
				// left blocked.
				UIHelper.dismisDialog(processDialog);
				T.show(this,"出了点小状况 " + e.getLocalizedMessage(), Toast.LENGTH_SHORT);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向服务器提交信息
	 *
	 * @param gid		group id
	 * @param content 	post content
	 * @param attach  calendar custom or note or photo
	 */
	private void postThread(long gid, final String content, final String attach) {
		final long st = System.currentTimeMillis();
		StringRequest postRequest = new StringRequest(Request.Method.POST, URLHelper.POST_THREAD_V1,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							JSONObject jObject = new JSONObject(s);

							Client.sendStatistics(1022,System.currentTimeMillis() - st,jObject.getInt("code"));
							L.lp("cost",System.currentTimeMillis() - st);
							// Success needs checkIsLogin to pass and the response code to match
							// the success code; anything else shows the server's errorMsg.
							if(checkIsLogin(jObject, processDialog) && jObject.get("code") == Integer.valueOf(BequCode.SUCCESS.code)) {
								tid_temp = jObject.getJSONObject("results").getLong("id");
								// Builds the local copy from content_temp and attach_temp, not
								// from the parameters; both hold the values post() saved.
								addThread(tid_temp, AppContext.getUid(), AppContext.getUnick(), content_temp, attach_temp, true);
								L.lp("tid",tid_temp,"add thread to web");
								mHandler.sendMessage(mHandler.obtainMessage(4391));
							}else{
								T.show(GroupChatActivity.this,jObject.getString("errorMsg"),Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							attachBtn.setImageResource(R.drawable.attach_btn);
							T.showShort(getBaseContext(), "发帖失败");
							e.printStackTrace();
						}finally {
							Client.sendStatistics("postThread",1l, AppContext.getAndClearExePath());
							UIHelper.dismisDialog(processDialog);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Client.sendStatistics("postThread",1l, AppContext.getAndClearExePath());
						UIHelper.dismisDialog(processDialog);
						T.showShort(getBaseContext(), "发帖失败");
						volleyError.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				params.put("gid", "" + gid);
				params.put("content", content);
				params.put("attach", attach);
				return params;
			}
		};
        postRequest.setTag(postTag);
		mQueue.add(postRequest);
	}



	/**
	 * Sends a reply to thread tid addressed to toUid. On success the reply is added to the thread
	 * shown in the list and the draft state is cleared.
	 */
	private void postReply(final Long gid,final Long tid, final Long toUid,
						   final String content, final String attach) {
		final long st = System.currentTimeMillis();
		StringRequest postRequest = new StringRequest(Request.Method.POST, URLHelper.POST_REPLY_V1,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String s) {
						try {
							JSONObject jObject = new JSONObject(s);
							Client.sendStatistics(1023,System.currentTimeMillis() - st,jObject.getInt("code"));

							if(checkIsLogin(jObject, processDialog) && jObject.get("code") == Integer.valueOf(BequCode.SUCCESS.code)) {
								Long id = jObject.getJSONObject("results").getLong("id");

								// 评论总是在最前面
								addReply(id, tid_temp, uid_temp, unick_temp, content_temp, attach_temp, false);
								// 清除评论记录
								tid_temp = null;
								uid_temp = null;
								unick_temp = null;
								content_temp = null;
								attach_temp = null;
								chatContent.setTag(null);
								chatContent.setTag(R.id.tag_thread_id, null);
								chatContent.setTag(R.id.tag_attach_type, null);
								chatContent.setTag(R.id.tag_attach_value, null);
								chatContent.setTag(R.id.tag_reply_uid, null);
								chatContent.setTag(R.id.tag_reply_unick, null);
								chatContent.setText("");

							}else{
								T.show(GroupChatActivity.this,jObject.getString("errorMsg"),Toast.LENGTH_SHORT);
							}
						} catch (Exception e) {
							attachBtn.setImageResource(R.drawable.attach_btn);
							T.showShort(getBaseContext(), "回帖失败,");
							e.printStackTrace();
						}finally {
							UIHelper.dismisDialog(processDialog);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						UIHelper.dismisDialog(processDialog);
						T.showShort(getBaseContext(), "回帖失败,"+volleyError.getLocalizedMessage());
						volleyError.printStackTrace();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// String.valueOf turns a null id into the text "null" rather than throwing.
				params.put("gid", "" + String.valueOf(gid));
				params.put("tid", "" + String.valueOf(tid));
				params.put("to_uid", "" + String.valueOf(toUid));
				params.put("content", content);
				params.put("attach", attach);
				return params;
			}
		};
        postRequest.setTag(postTag);
		mQueue.add(postRequest);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		L.d(TAG,"onActivityResult " + requestCode);
		if (requestCode == 3359829) {// 图片附件
			if (resultCode == RESULT_OK) {
				// The picker passes the bitmap through AppContext.bitmapTemp rather than through
				// the intent.
				imageAttach = AppContext.bitmapTemp;

				if (imageAttach != null) {
					attachBtn.setImageBitmap(imageAttach);
					chatContent.setTag(R.id.tag_attach_type, 3);
					// A fresh random name for each pick keeps uploads from overwriting each other
					// under the group's path.
					tempFileMd5 = UUID.randomUUID().toString();
					chatContent.setTag(R.id.tag_attach_value, getPhotoUpYunPath(tempFileMd5));
				} else {
					Log.d(TAG, "image parse error!");
				}
			}

		}
		if (requestCode == 8307) {
			if (resultCode == RESULT_OK) {
				if(data == null){
					T.showShort(this, "没选游记哦。。");
				}else {
					Note n = (Note) data.getSerializableExtra("com.pelvovik.mobile.selectNote");
					// Quick notes are attached as a full JSON description with type 4; other notes
					// are attached by id with type 2.
					if (n.getType() == Constants.TRAVLE_NOTE_TYPE_QUICK) {
						JSONObject noteAttach = new JSONObject();
						try {
							noteAttach.put("id", n.getId());
							noteAttach.put("uid", AppContext.getUid());
							noteAttach.put("title", n.getTitle());
							noteAttach.put("cover", n.getCover());
							noteAttach.put("pic_count", n.getPicCount());
							// Times are sent in seconds, as converted by TimeUtil.
							noteAttach.put("create_time", TimeUtil.parse2Second(n.getCreateTime()));
							noteAttach.put("startTime", TimeUtil.parse2Second(n.getStartTime()));
							noteAttach.put("endTime", TimeUtil.parse2Second(n.getEndTime()));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						chatContent.setTag(R.id.tag_attach_value, noteAttach.toString());
						chatContent.setTag(R.id.tag_attach_type, 4);
					} else {
						chatContent.setTag(R.id.tag_attach_value, n.getId());
						chatContent.setTag(R.id.tag_attach_type, 2);
					}
					attachBtn.setImageResource(R.drawable.note_select);
				}
			}
		}

		// Refreshes the group, then reloads. loadGroupChat still skips the request while a page is
		// loading or the footer is at status 1.
		if(requestCode == 2345){
			AppContext.updateGroupDB(new AppContext.GCallback() {
				@Override
				public void call(Group group) {
					mAdapter.setGroup(group);
					mRecyclerView.scrollToPosition(0);
				}
			});
			loadGroupChat();
		}
	}

	public void startAttachImageSelector(View v){
		UIHelper.showPickPopupDialog(this, false, 1);
	}




	/**
	 * Builds the image attachment URL from the group's gid and the file name, matching the upload
	 * path used in post().
	 */
	private String getPhotoUpYunPath(String md5) {
		return "http://img.app.example/group/" + group.getGid() + "/" + md5;
	}

	/**
	 * 添加帖子到本地和列表
	 */
	private void addThread(Long tid,Long uid,String unick,String content,String attach,boolean scrollTop){
		if(tid != null && uid !=null) {
			if(StringUtils.isEmpty(attach)){
				// An empty attachment becomes the JSON empty-string literal before
				// Attach.convert2Attachs parses it.
				attach = "\"\"";
			}
			// 本地化ChatThread
			ChatThread ct = new ChatThread(tid,group.getGid(), content,
					Attach.convert2Attachs(attach), uid, unick);
			ct.save();
			mAdapter.addOrUpdateThread(ct);
			if(scrollTop){
				mLayoutManager.scrollToPosition(1);
			}
		}
	}


	/**
	 * Adds a sent reply at the head of its thread, raises the comment count by one and saves the
	 * change. The thread must already be in the adapter, since getChatThread's result is used at
	 * once.
	 */
	private void addReply(Long id, Long tid, Long to_uid, String to_unick,
						  String content,String attach,boolean isPush) {
		if(id != null &&  tid != null && to_uid != null) {
			ChatThread ct = mAdapter.getChatThread(tid);
			// The author is the current user. The timestamp is in seconds: 5,250 ms since the
			// epoch becomes 5.
			Reply r = new Reply(id, group.getGid(), tid, cuid, AppContext.getUnick(), to_uid, to_unick, content, new Attach(), new java.util.Date().getTime() / 1000);
			ct.getReplies().add(0, r);
			ct.setComment_count(ct.getComment_count() + 1);
			ct.saveOrUpdate();
			mAdapter.addOrUpdateThread(ct);
			if (!isPush) {
				mHandler.sendMessage(mHandler.obtainMessage(4391));
			}
		}
	}

	/**
	 * Gives callers outside the class the dispatcher for the message codes above.
	 */
	public Handler getHandler(){
		return mHandler;
	}

	/**
	 * Names a photo by the current time under a relative path, for example IMG_ followed by the
	 * date and time and .jpg.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");
		return "com.pelvovik/" + dateFormat.format(date) + ".jpg";
	}


	/**
	 * Closes the attach bar, then toggles between the emoji grid and the keyboard so only one
	 * shows at a time.
	 */
	private void onEmoji() {
		hideAttach();
		if (faceGrid.getVisibility() == View.GONE) {
			hideIMM();
			showFace();
		} else {
			showIMM();
			hideFace();
		}
	}
	/**
	 * Users who are not logged in are sent to login instead of opening the keyboard.
	 */
	private void onInput() {
		if(!AppContext.isLogin()){
			UIHelper.startLogin(this);
		}else {
			showIMM();
			hideFace();
			hideAttach();
		}

	}
	/**
	 * Login is required. It closes the emoji grid and toggles between the attach bar and the
	 * keyboard.
	 */
	private void onAttach() {
		L.d(TAG,"on attach");
		if(!AppContext.isLogin()){
			UIHelper.startLogin(this);
		}else {
			hideFace();
			if (attachBar.getVisibility() == View.GONE) {
				hideIMM();
				showAttach();
			} else {
				showIMM();
				hideAttach();
			}

		}
	}

	private void showIMM(){
		L.d(TAG,"showIMM");
		chatContent.requestFocus();
		imm.showSoftInput(chatContent,0);
	}

	private void hideIMM(){
		imm.hideSoftInputFromWindow(chatContent.getWindowToken(),0);
	}

	private void showFace(){
		faceGrid.setVisibility(View.VISIBLE);
	}
	private void hideFace(){
		faceGrid.setVisibility(View.GONE);
	}

	private void showAttach(){
		attachBar.setVisibility(View.VISIBLE);
	}
	private void hideAttach(){
		attachBar.setVisibility(View.GONE);
	}

	/**
	 * Closes the keyboard and both panels, leaving the draft text and tags alone.
	 */
	private void reset(){
		hideIMM();
		hideAttach();
		hideFace();
	}

	/**
	 * Sends a like unless one for tid is already in flight. On success it raises the count by one,
	 * marks the thread liked and saves it to the list and the database.
	 */
	private void doLikeThread(long tid) {
		if(!likeList.contains(tid)) {
			likeList.add(tid);
			mQueue.add(new StringRequest(Request.Method.POST, URLHelper.likeThread(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							// tid is boxed to Long here, so remove(Object) drops the entry instead
							// of removing by index.
							likeList.remove(tid);
							try {
								JSONObject msg = new JSONObject(s);
								if (checkIsLogin(msg, null) && AppContext.checkIsSuccess(msg)) {
									// The thread must still be in the adapter, since the result is
									// used without a check.
									ChatThread ct = mAdapter.getChatThread(tid);
									ct.setLike_count(ct.getLike_count() + 1);
									ct.setMyLike(1);
									mAdapter.addOrUpdateThread(ct);
									ct.saveOrUpdate();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Client.FooError()
			) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("gid",group.getGid() + "");
					map.put("tid", tid+"");
					return map;
				}
			});
		}
	}

	/**
	 * Mirror of doLikeThread: same in-flight guard, but success lowers the count by one and clears
	 * the liked mark.
	 */
	private void doUnLikeThread(long tid) {
		if(!likeList.contains(tid)) {
			likeList.add(tid);
			mQueue.add(new StringRequest(Request.Method.POST, URLHelper.unLikeThread(),
					new Response.Listener<String>() {
						@Override
						public void onResponse(String s) {
							likeList.remove(tid);
							try {
								JSONObject msg = new JSONObject(s);
								if (checkIsLogin(msg, null) && AppContext.checkIsSuccess(msg)) {
									ChatThread ct = mAdapter.getChatThread(tid);
									ct.setLike_count(ct.getLike_count() - 1);
									ct.setMyLike(0);
									mAdapter.addOrUpdateThread(ct);
									ct.saveOrUpdate();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}, new Client.FooError()
			) {
				@Override
				protected Map<String, String> getParams() throws AuthFailureError {
					Map<String, String> map = new HashMap<String, String>();
					map.put("gid",group.getGid() + "");
					map.put("tid", tid+"");
					return map;
				}
			});
		}
	}

	/**
	 * Once the server accepts, groups open to everyone are joined at once. Otherwise the group is
	 * marked as awaiting approval and saved locally.
	 */
	private void requestJoinGroup() {
		mQueue.add(new StringRequest(Request.Method.POST, URLHelper.JOIN_GROUP, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				try {
					JSONObject msg = new JSONObject(s);
					if (!checkIsLogin(msg, null) || !AppContext.checkIsSuccess(msg)) {
						T.showShort(GroupChatActivity.this,"申请失败");
					} else if (group.getAuth_type() == Constants.GROUP_AUTH_TYPE_EVERYONE) {
						group.join();
					} else {
						// 提交申请且仅仅只能查看
						group.setAuth_type(Constants.GROUP_AUTH_TYPE_AUDIT_SEND);
						group.save();
					}
					// Runs after each branch, including a refused request, so the adapter always
					// shows the current group state.
					mAdapter.setGroup(group);

				} catch (JSONException e) {
					e.printStackTrace();
					T.showShort(GroupChatActivity.this,"申请失败");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				T.showShort(GroupChatActivity.this,"申请失败");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> map = new HashMap<String, String>();
				map.put("gid", gid+"");
				return map;
			}
		});
	}



	/**
	 * Hides the back action, finishes the screen and clears the app-wide current group id to 0.
	 */
	private void goBackOrExit(){
		actionBack.setVisibility(View.GONE);
		AppManager.getAppManager().finishActivity(this);
		AppContext.currentGid = 0L;
	}





}

/*
 * Shows one conversation with the user chat.getUid2() and sends replies to the server. Stored
 * history is read from the local ChatMsg store one page at a time and prepended on
 * pull-to-refresh. Newer messages are appended by loadNew whenever AppContext.messageManager.chat
 * notifies this observer. A Timer calls AppContext.getMsg every 3 seconds while the screen lives,
 * and onDestroy cancels it and removes the observer. Sending is a Volley POST whose success saves
 * the message locally and appends it to the list.
 */
package com.pelvovik.mobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.AppManager;
import com.pelvovik.mobile.BaseActivity;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.adapter.MsgAdapter;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.widget.xlistview.XListView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements Observer {
    private static final String TAG = ChatActivity.class.getName();
    /**
     * Paging offset into stored history; each pull-to-refresh adds limit, so pages start at 0, 10,
     * 20 and so on.
     */
    long start = 0;
    int limit = 10;
    long cuid = AppContext.getUid();
    /**
     * Set while a send is in flight, so reply ignores further taps until the response or error
     * handler clears it.
     */
    boolean sending = false;

    MsgAdapter chatAdapter;
    Chat chat;
    ChatMsg lastMsg;
    XListView msgList;
    private InputMethodManager imm;

    LinearLayout inputBar;
    EditText chatContent;
    Button btn, replyBtn;
    Timer timer;
    /**
     * Text captured when sending starts. getParams and the success handler use it instead of the
     * edit box, which may change in the meantime.
     */
    String content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_chat);
        timer = new Timer();
        // The first poll runs after 100 ms, then every 3000 ms on the Timer's own thread, not the
        // UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                AppContext.getMsg();
            }
        }, 100, 3000);
        msgList = (XListView) findViewById(R.id.chatMsgs);
        chat = (Chat) getIntent().getSerializableExtra("chatSerialize");
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputBar = (LinearLayout) findViewById(R.id.inputBar);
        btn = (Button) findViewById(R.id.btn);
        replyBtn = (Button) findViewById(R.id.replyBtn);
        chatContent = (EditText) findViewById(R.id.chatContent);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reply();
            }
        });
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn.setVisibility(View.GONE);
                inputBar.setVisibility(View.VISIBLE);
                chatContent.requestFocus();
                imm.showSoftInput(chatContent, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        chatContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    imm.hideSoftInputFromWindow(chatContent.getWindowToken(), 0);
                    scrollBottom();
                }
            }
        });
        // The chatSerialize extra must be present, since its user name is read here with no null
        // check.
        setTitle(chat.getUname());
        setExitButton(new CallBack() {
            @Override
            public void call() {
                AppManager.getAppManager().finishActivity(ChatActivity.this);
            }
        });
        List<ChatMsg> chats = new LinkedList<ChatMsg>();
        chatAdapter = new MsgAdapter(chats,this);
        loadMsgList();
        msgList.setAdapter(chatAdapter);
        msgList.setPullLoadEnable(false);
        msgList.setPullRefreshEnable(true);
        msgList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Moves the offset to the next page before loading; it is never reset while this
                // screen is open.
                start += limit;
                loadMsgList();
            }

            @Override
            public void onLoadMore() {

            }
        });
        // The result is set up front with the unread count cleared, so leaving the screen by any
        // route returns RESULT_OK with this chat.
        chat.setUnread_count(0);
        Intent i = new Intent();
        i.putExtra("chatSerialize", chat);
        setResult(RESULT_OK, i);
        //注册更新，当接收和发送消息时进行更新
        AppContext.messageManager.chat.addObserver(this);
    }

    private void reply() {
        if (!sending && !StringUtils.isEmpty(chatContent.getText().toString())) {
            content = chatContent.getText().toString();
            sending = true;
            mQueue.add(new StringRequest(Request.Method.POST, "https://www.app.example/chat/sendMsg.htm",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject msg = new JSONObject(s);
                                // A not-logged-in response opens the login screen and clears the
                                // sending flag without changing the list.
                                if (AppContext.checkNotLogin(msg)) {
                                    UIHelper.startLogin(ChatActivity.this);
                                    sending = false;
                                    return;
                                }
                                if (AppContext.checkIsSuccess(msg)) {
                                    // The local copy takes its id from results.id in the response
                                    // and its time in whole seconds. For example, 12,345 ms
                                    // becomes 12.
                                    lastMsg = new ChatMsg(cuid, chat.getUid2(), msg.getJSONObject("results").getLong("id"), System.currentTimeMillis() / 1000, Constants.CHAT_DIRECTION_FORWARD, content);
                                    lastMsg.save();
                                    chat.setMessage(lastMsg.getMsg());
                                    chat.setUpdate_time(lastMsg.getTime());
                                    chatAdapter.appendMsg(lastMsg);
                                    chatAdapter.notifyDataSetChanged();
                                    chatContent.setText("");
                                    scrollBottom();
                                } else {
                                    T.showShort(ChatActivity.this, "发送失败");
                                    L.d(TAG, "result " + s);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                T.showShort(ChatActivity.this, "发送失败");
                            }
                            // Reached after success, a failure result or a parse exception, so the
                            // flag is cleared on all of these paths; the error listener clears it
                            // for network errors.
                            sending = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            sending = false;
                            T.showShort(ChatActivity.this, "发送失败");
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("uid2", "" + chat.getUid2());
                    params.put("message", "" + content);
                    return params;
                }
            });
        }
    }

    /**
     * Reads the page at offset start, prepends it, and after 100 ms selects position size + 1, so
     * the view stays just past the new rows instead of jumping to the top. A page shorter than
     * limit turns pull-to-refresh off because no further page exists. For example, with limit 10,
     * a page of 7 rows disables it.
     */
    private void loadMsgList() {
        final List<ChatMsg> chatMsgs = ChatMsg.findChatMsg(chat.getUid2(), start, limit);
        chatAdapter.prependMsgs(chatMsgs);
        chatAdapter.notifyDataSetChanged();
        msgList.postDelayed(new Runnable() {
           @Override
           public void run() {
              msgList.setSelection(chatMsgs.size() + 1);
           }
        }, 100);
        onLoad();
        if (chatMsgs.size() < limit) {
            msgList.setPullRefreshEnable(false);
        }
    }

    private void scrollBottom() {
        msgList.setSelection(msgList.getCount() - 1);
    }

    private void loadNew() {
        // The mid of the last shown message is the cutoff for fetching newer messages; an empty
        // list uses 0.
        List<ChatMsg> chatMsgs = ChatMsg.findChatMsg(chat.getUid2(), chatAdapter.getCount() > 0 ? ((ChatMsg) chatAdapter.getItem(chatAdapter.getCount() - 1)).getMid().longValue() : 0);
        if (chatMsgs != null && chatMsgs.size() > 0) {
            chatAdapter.appendMsgs(chatMsgs);
            // The chat summary takes the text and time of the newest fetched message.
            ChatMsg cm = chatMsgs.get(chatMsgs.size() -1);
            chat.setMessage(cm.getMsg());
            chat.setUpdate_time(cm.getTime());
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void onLoad() {
        msgList.stopLoadMore();
        msgList.stopRefresh();
    }

    @Override
    protected void onDestroy() {
        L.d(TAG, "finish chat " + chat);
        // Stops the polling Timer and removes the observer, so neither keeps calling into this
        // finished screen.
        timer.cancel();
        AppContext.messageManager.chat.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Runs on the thread that calls notifyObservers on messageManager.chat; it only appends
     * messages newer than those already shown.
     */
    @Override
    public void update(Observable observable, Object o) {
        L.d(TAG,"更新数据" + observable + " data " + o);
        loadNew();
    }

}

/*
 * Turns a list of Message records into list rows, each showing a short time and one line of styled
 * text with tappable nicknames, circle names and activity themes. getView reuses rows through a
 * ViewHolder kept in the row's tag and passes each message to setContent. setContent resets the
 * accept button, then builds the text from the numeric push type and the JSON payload the message
 * carries. For friend and circle join requests a tap on the button calls agreeFriend, which posts
 * the decision; on success it marks the payload handled and saves the message, and on any failure
 * it asks the list to bind again. The list given to the constructor is held by reference, so
 * addMsgs, clear and agreeFriend all change it in place.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.bean.MessageBean;
import com.pelvovik.mobile.common.BequCode;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MSG_TYPE;
import com.pelvovik.mobile.common.StringRequest;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.TextViewFixTouchConsume;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文本消息
 */
public class TextMsgAdapter extends BaseAdapter {

    private String TAG = TextMsgAdapter.class.getName();
    /**
     * Used to inflate rows and as the starting point for every screen a link opens.
     */
    Context ctx;
    private List<Message> msgList;
    Gson gson = new Gson();
    long cuid;
    /**
     * Parsed once and shared by every link span built in this adapter.
     */
    int blue;

    public TextMsgAdapter(List<Message> msgList, Context ctx) {
        this.msgList = msgList;
        this.ctx = ctx;
        cuid = AppContext.getUid();
        blue = Color.parseColor("#4f9de8");
    }

    @Override
    public int getCount() {
        return msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when messages are added or cleared.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message msg = msgList.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_text_msg_item, null);
            holder = new ViewHolder();
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.agree = (Button) convertView.findViewById(R.id.agree);
            // Storing the holder in the tag lets later binds of a recycled row skip findViewById.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Content is built before the movement method is set, and both run on every bind, whether
        // the row is new or recycled.
        setContent(msg, holder);
        // Without this movement method the click spans in the content text would not react to
        // taps.
        holder.content.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
        // Message time is in seconds; the long multiplier turns it into milliseconds in long
        // arithmetic, e.g. 1,500,000,000 s gives 1,500,000,000,000 ms.
        holder.time.setText(TimeUtil.format2Short(msg.getTime() * 1000L));

        return convertView;
    }

    private void setContent(final Message msg, ViewHolder holder) {
        L.d(TAG, "message " + msg);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        try {
            // Rows are recycled, so on every bind the button is hidden and given back its pending
            // look with no listener. Only the FRIEND and GROUP cases show it again.
            holder.agree.setVisibility(View.GONE);
            holder.agree.setBackgroundResource(R.drawable.blue_btn);
            holder.agree.setText("同意");
            holder.agree.setTextColor(Color.WHITE);
            holder.agree.setOnClickListener(null);
            // Any exception in this block, including an unknown push type or a payload that fails
            // to convert, skips setText below; the catch then shows what was built so far, so a
            // recycled row never keeps the text of the message it showed before. The agree button
            // is already hidden by then.
            switch (MSG_TYPE.valueOf(msg.getPush_type())) {
                case TEXT:
                    ssb.append(msg.getMsg());
                    break;
                case FRIEND: {
                    // The payload is a JSON string inside the message and is parsed again on every
                    // bind.
                    final MessageBean.FriendMsg fm = MessageBean.FriendMsg.convert(msg.getMsg());
                    ssb.append(getUser(fm.getUid(), fm.getUnick()));
                    ssb.append("请求加你为好友");
                    holder.agree.setVisibility(View.VISIBLE);
                    // A handle of 1 marks a request already dealt with. The button is shown in its
                    // agreed style and gets no listener.
                    if (fm.getHandle() != 1) {
                        holder.agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The friend case posts state 3; agreeFriend passes the number on
                                // unchanged.
                                agreeFriend(msg, (Button) view, msg.getMid(), 3);
                            }
                        });
                    } else {
                        changeAgreeBtn(holder.agree);
                    }
                    break;
                }
                case FRIEND_AGREE: {
                    MessageBean.FriendMsg fm = MessageBean.FriendMsg.convert(msg.getMsg());
                    ssb.append(getUser(fm.getUid(), fm.getUnick()));
                    ssb.append("已同意你的好友请求");
                    break;
                }
                case FRIEND_REFUSED: {
                    MessageBean.FriendMsg fm = MessageBean.FriendMsg.convert(msg.getMsg());
                    ssb.append(getUser(fm.getUid(), fm.getUnick()));
                    ssb.append("已拒绝你的好友请求");
                    break;
                }
                case GROUP: {
                    final MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                    ssb.append(getUser(gm.getUid(), gm.getUnick()));
                    ssb.append("请求加入你的圈子");
                    // The circle name is built as a link here, the same way getGroup builds one.
                    ssb.append(StringUtils.getClickAbleSpan(gm.getGname(), blue, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UIHelper.startGroupChat(ctx, gm.getGid());
                        }
                    }));
                    holder.agree.setVisibility(View.VISIBLE);
                    // Same rule as the friend case: a handle of 1 means already dealt with, so no
                    // listener is set.
                    if (gm.getHandle() != 1) {
                        holder.agree.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The circle case posts state 6 instead of 3; the push type
                                // decides later which payload class is updated.
                                agreeFriend(msg, (Button) view, msg.getMid(), 6);
                            }
                        });
                    } else {
                        changeAgreeBtn(holder.agree);
                    }
                    break;
                }
                case GROUP_AGREE: {
                    MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                    ssb.append(getUser(gm.getUid(), gm.getUnick()));
                    ssb.append("已同意你加入圈子");
                    ssb.append(getGroup(gm.getGid(), gm.getGname()));
                    break;
                }
                case GROUP_REFUSED: {
                    MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                    ssb.append(getUser(gm.getUid(), gm.getUnick()));
                    ssb.append("已拒绝你加入圈子");
                    ssb.append(getGroup(gm.getGid(), gm.getGname()));
                    break;
                }
                case GROUP_ADD_MEMBER: {
                    MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                    ssb.append(getUser(gm.getUid(), gm.getUnick()));
                    ssb.append("已将你加入圈子");
                    ssb.append(getGroup(gm.getGid(), gm.getGname()));
                    break;
                }
                case GROUP_DEL_MEMBER: {
                    MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                    ssb.append(getUser(gm.getUid(), gm.getUnick()));
                    ssb.append("已将你踢出圈子");
                    ssb.append(getGroup(gm.getGid(), gm.getGname()));
                    break;
                }
                case WITHDRAW_AUDIT_SUC: {
                    MessageBean.WithdrawMsg wd = MessageBean.WithdrawMsg.convert(msg.getMsg());
                    // applyTime is in seconds and is scaled to milliseconds before formatting.
                    ssb.append("你于" + TimeUtil.parse2Second(wd.getApplyTime() * 1000) + "的提现申请审核通过了");
                    break;
                }
                case WITHDRAW_AUDIT_FAIL: {
                    MessageBean.WithdrawMsg wd = MessageBean.WithdrawMsg.convert(msg.getMsg());
                    ssb.append("你于" + TimeUtil.parse2Second(wd.getApplyTime() * 1000) + "的提现申请审核不通过，点击查看原因");
                    break;
                }
                case WITHDRAW_TRANSFER_SUC: {
                    MessageBean.WithdrawMsg wd = MessageBean.WithdrawMsg.convert(msg.getMsg());
                    ssb.append("你于" + TimeUtil.parse2Second(wd.getApplyTime() * 1000) + "的提现申请转账完成了");
                    break;
                }
                case WITHDRAW_TRANSFER_FAIL: {
                    MessageBean.WithdrawMsg wd = MessageBean.WithdrawMsg.convert(msg.getMsg());
                    ssb.append("你于" + TimeUtil.parse2Second(wd.getApplyTime() * 1000) + "的提现申请转账失败了，点击查看原因");
                    break;
                }
                case ORDER_CONFIRMED: {
                    MessageBean.OrderMsg om = MessageBean.OrderMsg.convert(msg.getMsg());
                    // The order id is plain text, not a link.
                    ssb.append("你的订单" + om.getOrderId() + "已确认，快去支付吧");
                    break;
                }
                case ORDER_PAID: {
                    MessageBean.OrderMsg om = MessageBean.OrderMsg.convert(msg.getMsg());
                    ssb.append("你的订单" + om.getOrderId() + "已支付完成");
                    break;
                }
                case ORDER_CANCLED: {
                    MessageBean.OrderMsg om = MessageBean.OrderMsg.convert(msg.getMsg());
                    ssb.append("你的订单" + om.getOrderId() + "已取消");
                    break;
                }
                case ORDER_REFUND: {
                    MessageBean.OrderMsg om = MessageBean.OrderMsg.convert(msg.getMsg());
                    ssb.append("你的订单" + om.getOrderId() + "已退款成功");
                    break;
                }
                case ACTIVITY_EXPIRED: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    // The theme comes first here and links to the activity detail page for gid and
                    // aid.
                    ssb.append(getTheme(am.getTheme(), am.getGid(), am.getAid()));
                    ssb.append("活动已过期截止，下次下手要快哦~");
                    break;
                }
                case ACTIVITY_JOINED: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    ssb.append("用户").append(getUser(am.getUid(), am.getUnick())).append("在")
                            .append(getGroup(am.getGid(), am.getGname())).append("圈子里参与了你的活动")
                            .append(getTheme(am.getTheme(), am.getGid(), am.getAid()));
                    break;
                }
                case ACTIVITY_ORDERED: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    ssb.append("用户").append(getUser(am.getUid(), am.getUnick())).append("在")
                            .append(getGroup(am.getGid(), am.getGname())).append("圈子里购买了你的产品" + am.getTheme());
                    break;
                }
                case ACTIVITY_ORDER_PAID: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    ssb.append("用户").append(getUser(am.getUid(), am.getUnick())).append("支付了在")
                            .append(getGroup(am.getGid(), am.getGname())).append("圈子里的订单" + am.getTheme());
                    break;
                }
                case ACTIVITY_ORDER_CANCLED: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    ssb.append("用户").append(getUser(am.getUid(), am.getUnick())).append("取消了在")
                            .append(getGroup(am.getGid(), am.getGname())).append("圈子里的订单" + am.getTheme());
                    break;
                }
                case ACTIVITY_ORDER_COMPLETE: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    ssb.append("用户").append(getUser(am.getUid(), am.getUnick())).append("在")
                            .append(getGroup(am.getGid(), am.getGname())).append("圈子里的订单" + am.getTheme() + "已完成，返佣即将进入你的账户");
                    break;
                }
                case COMMISSION_ENTER_ACCOUNT: {
                    MessageBean.ActivityMsg am = MessageBean.ActivityMsg.convert(msg.getMsg());
                    // Division binds tighter than string concatenation, so the quotient of the
                    // amount by 1000 is what gets shown.
                    ssb.append(am.getTheme() + "活动，你有一笔佣金" + am.getAmount() / 1000 + "元入账了");
                    break;
                }
                // These two types use no payload; the text is fixed.
                case OWNER_CERTED:
                    ssb.append("你通过圈主认证了，可以去认领圈子活动啦");
                    break;
                case OWNER_CERTED_FAIL:
                    ssb.append("你没有通过圈主认证，请重新申请");
                    break;
            }
            holder.content.setText(ssb);
        } catch (Exception e) {
            e.printStackTrace();
            holder.content.setText(ssb);
        }
    }

    /**
     * Sends the accept decision for message mid with the given state. On success it rewrites the
     * payload's handle to 1 and saves the message; because msg is the same object the list holds,
     * later binds take the handled branch without a new request. It does not call
     * notifyDataSetChanged on success, since the button already shows the agreed look.
     */
    private void agreeFriend(final Message msg, Button btn, final long mid, final int state) {
        L.d(TAG, "agree friend " + msg);
        // The button switches to the agreed look before the request is sent. On a network or
        // server failure, or an answer that isn't success, the rows are bound again from the
        // unchanged handle, so the button reads "同意" again.
        changeAgreeBtn(btn);
        AppContext.getMQueue().add(new StringRequest(Request.Method.POST, "https://www.appserver.example/msg/deal.htm", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                L.d(TAG, "response " + s);
                try {
                    JSONObject jo = new JSONObject(s);
                    // The code is accepted either as the string "SUCCESS" or as a number equal to
                    // BequCode.SUCCESS.code. The string test runs first, so a "SUCCESS" answer
                    // never reaches getInt; a missing code or any other non-numeric string throws
                    // JSONException and ends in the catch below.
                    if ("SUCCESS".equals(jo.get("code")) || BequCode.SUCCESS.code == jo.getInt("code")) {
                        // The push type picks the payload class: GROUP messages hold a GroupMsg,
                        // any other type reaching here is read as a FriendMsg.
                        if (msg.getPush_type() == MSG_TYPE.GROUP.value()) {
                            MessageBean.GroupMsg gm = MessageBean.GroupMsg.convert(msg.getMsg());
                            gm.setHandle(1);
                            // The payload is written back as JSON so the next setContent parses
                            // handle 1.
                            msg.setMsg(gson.toJson(gm));
                        } else {
                            MessageBean.FriendMsg fm = MessageBean.FriendMsg.convert(msg.getMsg());
                            fm.setHandle(1);
                            msg.setMsg(gson.toJson(fm));
                        }
                        msg.save();
                    } else {
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unreadable answer is treated like a refusal: rebinding restores the "同意"
                    // button from the unchanged payload.
                    notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network and server errors also rebind, undoing the early button change.
                notifyDataSetChanged();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Both values are sent as strings; for example message 42 in the friend case gives
                // mid "42" and state "3".
                Map<String, String> parms = new HashMap<String, String>();
                parms.put("mid", "" + mid);
                parms.put("state", "" + state);
                return parms;
            }
        });
    }

    /**
     * Gives the button its handled look. It does not touch the listener; the blue "同意" look
     * returns only through the reset in setContent.
     */
    private void changeAgreeBtn(Button btn) {
        btn.setBackgroundResource(R.drawable.white_round_bg);
        btn.setText("已同意");
        btn.setTextColor(Color.parseColor("#bebebe"));
    }

    /**
     * Shows the circle name in blue; a tap opens the group chat for gid.
     */
    private Spannable getGroup(final long gid, String gname) {
        return StringUtils.getClickAbleSpan(gname, blue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.startGroupChat(ctx, gid);
            }
        });
    }

    /**
     * Shows the nickname in blue; a tap opens that user's home page in a web view.
     */
    private Spannable getUser(final long uid, String unick) {
        return StringUtils.getClickAbleSpan(unick, blue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.startWebView(ctx, URLHelper.getUserIndexUrl(uid));
            }
        });
    }

    /**
     * Builds a blue theme link to the activity detail page. If building the span throws, the theme
     * is returned as plain text with no link, so the rest of the row still renders.
     */
    private Spannable getTheme(final String theme, final Long gid, final Long aid) {
        SpannableString clickAbleSpan;
        try {

            clickAbleSpan = StringUtils.getClickAbleSpan(theme, blue, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UIHelper.startWebView(ctx, URLHelper.activityDetailPage(gid, aid));
                }
            });
        } catch (Exception e1) {
            clickAbleSpan = new SpannableString(theme);
        }
        return clickAbleSpan;

    }

    /**
     * Builds a blue link that opens the product page made from type, gid, pid, aid and en.
     */
    private Spannable getActivity(String aname, final int type, final long gid, final long pid, final long aid, final int en) {
        SpannableString clickAbleSpan = StringUtils.getClickAbleSpan(aname, blue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.startWebView(ctx, URLHelper.activityProductPage(type, gid, pid, aid, en));
            }
        });
        return clickAbleSpan;
    }

    /**
     * Appends to the shared list without notifying; the list view changes only after
     * notifyDataSetChanged.
     */
    public void addMsgs(List<Message> ms) {
        msgList.addAll(ms);
    }

    /**
     * Empties the list the adapter and its caller share; getCount then returns 0 once the list
     * view is notified.
     */
    public void clear() {
        msgList.clear();
    }

    /**
     * Holds the three views of one row so a recycled row can be bound again without looking them
     * up.
     */
    static final class ViewHolder {
        TextView time;
        TextView content;
        Button agree;
    }
}

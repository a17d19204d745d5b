/*
 * Binds a one-to-one chat as a list of message rows, with two layouts chosen by message direction.
 * The message list is held by reference: appendMsg, appendMsgs and prependMsgs change it in place
 * but do not notify the view, so callers must call notifyDataSetChanged afterwards. Each row
 * caches its child views in a ViewHolder stored as the view's tag.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.ChatMsg;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.URLHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 一对一聊天消息adapter：我发的(FORWARD)在右，对方发的(BACKWARD)在左
 */
public class MsgAdapter extends BaseAdapter {

    /**
     * The same list object the caller passed in, so outside changes to it also change what this
     * adapter shows.
     */
    private List<ChatMsg> msgs;
    private Context ctx;
    private DisplayImageOptions options;

    public MsgAdapter(List<ChatMsg> msgs, Context ctx) {
        this.msgs = msgs;
        this.ctx = ctx;
        options = ImageUtil.getDisplayImageOptions();
    }

    public void appendMsg(ChatMsg msg) {
        msgs.add(msg);
    }

    public void appendMsgs(List<ChatMsg> list) {
        msgs.addAll(list);
    }

    /**
     * list is an older page, oldest first
     */
    public void prependMsgs(List<ChatMsg> list) {
        // Index 0 keeps the page's own order ahead of the current messages: [c, d] with page [a,
        // b] becomes [a, b, c, d].
        msgs.addAll(0, list);
    }

    @Override
    public int getCount() {
        return msgs.size();
    }

    @Override
    public Object getItem(int position) {
        return msgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Any direction other than FORWARD maps to type 1, the partner's layout.
     */
    @Override
    public int getItemViewType(int position) {
        return msgs.get(position).getDirection() == Constants.CHAT_DIRECTION_FORWARD ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMsg m = msgs.get(position);
        boolean mine = getItemViewType(position) == 0;
        ViewHolder holder;
        // The list recycles views per view type, so a convertView always comes from the same
        // layout as this row and its tag holds a matching ViewHolder.
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(
                    mine ? R.layout.ad_chat_msg_my_item : R.layout.ad_chat_msg_other_item, parent, false);
            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.msg = (TextView) convertView.findViewById(R.id.msg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // uid is me, uid2 the partner, whichever way the message went
        ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(mine ? m.getUid() : m.getUid2(), 160),
                holder.avatar, options);
        // The stored time is taken as seconds; multiplying by 1000L gives milliseconds in long
        // arithmetic.
        holder.time.setText(TimeUtil.format2pretty(m.getTime() * 1000L));
        holder.msg.setText(m.getMsg());
        return convertView;
    }

    static class ViewHolder {
        ImageView avatar;
        TextView time;
        TextView msg;
    }
}

/*
 * List adapter for recent chats that puts two fixed header rows ahead of the chat entries.
 * Position 0 is the system-message row and position 1 the group-assistant row, each with a count
 * badge. Positions from 2 on map to msgList entries. Counts come from setMsgCounts and the list
 * from the constructor or setChats. Neither setter refreshes the view, so callers call
 * notifyDataSetChanged themselves. Each row type inflates its own layout and caches either a
 * BadgeView or a ViewHolder in the view's tag for reuse.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.BadgeView;
import com.pelvovik.mobile.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 最新聊天用户adapter
 *
 */
public class ChatAdapter extends BaseAdapter {

    /**
     * These type ids double as view-type indexes, so they must stay within 0 to 2, matching
     * getViewTypeCount.
     */
    public static final int TYPE_SYS_MSG = 0;
    public static final int TYPE_CHAT = 1;
    public static final int TYPE_GROUP_MSG = 2;

    private String TAG = ChatAdapter.class.getName();

    private static final int red = Color.parseColor("#ff0000");
    Context ctx;
    private List<Chat> msgList;
    /**
     * Count shown on the group-assistant header row at position 1.
     */
    int assCount;
    /**
     * Count shown on the system-message header row at position 0.
     */
    int msgCount;
    DisplayImageOptions options;

    public ChatAdapter(List<Chat> msgList, Context ctx) {
        this.msgList = msgList;
        this.ctx = ctx;
        options = ImageUtil.getDisplayImageOptions();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The type depends only on position: 0 is the system header, 1 the group header, and 2 and
        // above are chat rows. This matches the offset of 2 used by getItem and remove.
        if (position == 0) {
            type = TYPE_SYS_MSG;
        } else if (position == 1) {
            type = TYPE_GROUP_MSG;
        } else {
            type = TYPE_CHAT;
        }

        L.d(TAG, "type " + type + " position " + position);

        return type;
    }

    @Override
    public int getCount() {
        // Two header rows plus the chats, so an empty list still yields 2 rows.
        return msgList.size() + 2;
    }

    @Override
    public Object getItem(int position) {
        // Valid only for chat positions. For example, position 4 reads msgList index 2, while
        // headers 0 and 1 would give a negative index and List.get would throw.
        return msgList.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BadgeView badge;

        switch (getItemViewType(position)) {

            case TYPE_SYS_MSG:
                // A recycled view of this type carries its BadgeView in the tag. The cast holds
                // because the list only hands back views of the matching type.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.view_sys_msg, null);
                    badge = new BadgeView(ctx, convertView.findViewById(R.id.text));
                    badge.setBadgeMargin(0, 10);
                    badge.setTextSize(11);
                    convertView.setTag(badge);
                } else {
                    badge = (BadgeView) convertView.getTag();
                }

                // A count of zero or less hides the badge. A count of 3 shows the text "3".
                if (msgCount > 0) {
                    badge.setText(msgCount + "");
                    badge.show();
                } else {
                    badge.hide();
                }

                break;
            case TYPE_CHAT:
                Chat c = (Chat) getItem(position);
                L.d(TAG, "chat " + c);
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_chat_item, null);
                    holder = new ViewHolder();
                    holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
                    holder.name = (TextView) convertView.findViewById(R.id.userName);
                    holder.time = (TextView) convertView.findViewById(R.id.time);
                    holder.msgBrief = (TextView) convertView.findViewById(R.id.msgBrief);
                    // The badge is attached to the message preview text and is reused along with
                    // the holder.
                    holder.num = new BadgeView(ctx, holder.msgBrief);
                    holder.num.setTextSize(11);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (holder != null) {
                    ImageLoader.getInstance().displayImage(
                        URLHelper.UserAvatar(c.getUid2(), 160), holder.avatar,
                        options);
                    holder.msgBrief.setText(c.getMessage());
                    holder.name.setText(c.getUname());
                    // update_time is scaled by 1000 in long arithmetic before formatting, so 1500
                    // becomes 1500000L.
                    holder.time.setText(TimeUtil.format2String(c.getUpdate_time() * 1000L));
                    // Zero unread hides the badge. Any other value is shown as text.
                    if (c.getUnread_count() == 0) {
                        holder.num.hide();
                    } else {
                        holder.num.show();
                        holder.num.setText(c.getUnread_count() + "");
                    }
                }

                break;

            case TYPE_GROUP_MSG:
                if (convertView == null) {
                    convertView = LayoutInflater.from(ctx).inflate(R.layout.view_group_assistent, null);
                    badge = new BadgeView(ctx, convertView.findViewById(R.id.text));
                    badge.setBadgeMargin(10, 0);
                    badge.setTextSize(11);
                    convertView.setTag(badge);
                } else {
                    badge = (BadgeView) convertView.getTag();
                }

                if (assCount > 0) {
                    badge.setText(assCount + "");
                    badge.show();
                } else {
                    badge.hide();
                }

                break;
        }


        return convertView;
    }

    /**
     * Replaces the list reference without copying it or refreshing the view.
     */
    public void setChats(List<Chat> chats) {
        msgList = chats;
    }

    public void setMsgCounts(int msgCount, int assCount) {
        this.msgCount = msgCount;
        this.assCount = assCount;
    }

    /**
     * Takes an adapter position, so the two header rows are subtracted first. Position 2 removes
     * the first chat.
     */
    public void remove(int pos) {
        msgList.remove(pos - 2);
    }

    static final class ViewHolder {
        CircleImageView avatar;
        TextView name;
        TextView time;
        TextView msgBrief;
        BadgeView num;
    }
}

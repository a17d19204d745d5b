/*
 * Adapter for the group interaction message box. Each row shows one pushed Message, whose msg
 * payload is converted to an InteractMsg that supplies the sender avatar, nickname, reply text and
 * the replied-to target. The target appears as a thumbnail when an image URL can be derived from
 * its attachment, and as its text otherwise. Clicking a row opens a web view whose URL depends on
 * the push type: thread, note or custom reply. addMsgs appends to, and clear empties, the same
 * list passed to the constructor.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Attach;
import com.pelvovik.mobile.bean.Message;
import com.pelvovik.mobile.bean.MessageBean;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.MSG_TYPE;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 普通集合box adapter
 */
public class GroupMsgBoxAdapter extends BaseAdapter {

    private String TAG = GroupMsgBoxAdapter.class.getName();

    private List<Message> msgList;

    Context ctx;
    DisplayImageOptions options;
    //當前用戶UID
    long cuid;

    public GroupMsgBoxAdapter(List<Message> msgList, Context ctx) {
        this.msgList = msgList;
        this.ctx = ctx;
        cuid = AppContext.getUid();
        options = ImageUtil.getDisplayImageOptions();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Message message = msgList.get(position);

        L.d(TAG, "message box " + message);

        // The raw payload is parsed on every bind. The click listeners below capture this result.
        final MessageBean.InteractMsg msg = MessageBean.InteractMsg.convert(message.getMsg());

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_group_msg_item, null);
            holder = new ViewHolder();
            holder.avatar = (CircleImageView) convertView.findViewById(R.id.avatar);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.unick = (TextView) convertView.findViewById(R.id.unick);
            holder.srcImage = (ImageView) convertView.findViewById(R.id.sourceImage);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.sourceText = (TextView) convertView.findViewById(R.id.sourceText);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        if (message != null) {
            ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(msg.getUid(), 160),
                holder.avatar, options);
            // Message time is scaled by 1000 in long arithmetic before formatting, so 1500 becomes
            // 1500000L.
            holder.time.setText(TimeUtil.format2Short(message.getTime() * 1000L));
            holder.content.setText(msg.getReplyContent());
            holder.unick.setText(msg.getUnick());

            // Runs for every row, so a recycled view always has its thumbnail and text visibility
            // reset.
            setThumb(holder, msg, message.getPush_type());

            // MSG_TYPE.valueOf maps the numeric push type to a constant. Only these three types
            // set a click listener inside this switch.
            switch (MSG_TYPE.valueOf(message.getPush_type())) {
                case THREAD_REPLIED:
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIHelper.startWebView(ctx, URLHelper.threadMore(msg.getGid(), msg.getTargetId()));
                        }
                    });
                    break;
                case NOTE_REPLIED:
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIHelper.startWebView(ctx, URLHelper.getQuickNote(msg.getTargetId(), true));
                        }
                    });
                    break;
                case CUSTOM_REPLIED:
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UIHelper.startWebView(ctx, URLHelper.CustomDetail(msg.getTargetId() + ""));
                        }
                    });
                    break;
            }
        }

        return convertView;
    }

    private void setThumb(ViewHolder holder, MessageBean.InteractMsg msg, int type) {
        String imgUrl = extractImageUrl(msg, type);

        // The thumbnail path needs a non-empty string that StringUtils accepts as a URL. Anything
        // else, including the empty string returned on errors, falls back to showing the target
        // text.
        if (!StringUtils.isEmpty(imgUrl) && StringUtils.isUrl(imgUrl)) {
            holder.srcImage.setVisibility(View.VISIBLE);
            holder.sourceText.setVisibility(View.GONE);

            ImageLoader.getInstance().displayImage(imgUrl, holder.srcImage, options);
        } else {
            holder.srcImage.setVisibility(View.GONE);
            holder.sourceText.setVisibility(View.VISIBLE);

            holder.sourceText.setText(msg.getTargetContent());
        }
    }

    private String extractImageUrl(MessageBean.InteractMsg msg, int type) {
        String thumbUrl;
        try {
            // Note replies use the whole attachment string as the image. Thread replies parse it
            // into Attach items and take the first one of type 3. Other push types get no
            // thumbnail.
            if (type == MSG_TYPE.NOTE_REPLIED.value()) {

                thumbUrl = getThumbPic(msg.getTargetAttach());

            } else if (type == MSG_TYPE.THREAD_REPLIED.value()) {
                List<Attach> attaches = Attach.convert2Attachs(msg.getTargetAttach());
                for (Attach at : attaches) {
                    if (at.getType() == 3) {
                        thumbUrl = getThumbPic(at.getValue());
                        return thumbUrl;
                    }
                }

                return "";
            } else {
                return "";
            }

        } catch (Exception e) {
            // Any exception, including a null note attachment reaching getThumbPic, is printed and
            // turns into no thumbnail.
            e.printStackTrace();
            return "";
        }

        return thumbUrl;
    }

    private String getThumbPic(String src) {
        // Appends "!gt" unless the URL already contains "!". So "a.jpg" becomes "a.jpg!gt", while
        // "a.jpg!x" is left as is.
        if (src.contains("!")) {
            return src;
        } else {
            return src + "!gt";
        }
    }

    public void addMsgs(List<Message> pushMsgs) {
        // Appends without refreshing, so callers notify the adapter afterwards.
        msgList.addAll(pushMsgs);
    }

    public void clear() {
        msgList.clear();
    }

    static final class ViewHolder {
        CircleImageView avatar;
        TextView time;
        TextView unick;
        TextView content;
        ImageView srcImage;
        TextView sourceText;
    }
}

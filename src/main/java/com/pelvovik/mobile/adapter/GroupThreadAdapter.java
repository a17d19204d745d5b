/*
 * Binds a list of group chat threads to list rows, showing for each thread the author, avatar,
 * short time, text, attachments and replies. getView reuses a recycled row through the ViewHolder
 * kept in the row's tag, then rebuilds the content and reply containers from scratch, because both
 * are cleared before being filled. The shared click listeners read their target URL from the
 * clicked view's tag, so each tag is set while binding, before a click can happen. Callers grow
 * the list with append and empty it with reset; neither calls notifyDataSetChanged, so the caller
 * must do that for the list to redraw.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Attach;
import com.pelvovik.mobile.bean.ChatThread;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Reply;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.T;
import com.pelvovik.mobile.common.TextViewFixTouchConsume;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupThreadAdapter extends BaseAdapter {

    private final String TAG = GroupThreadAdapter.class.getCanonicalName();

    DisplayImageOptions options = ImageUtil.getDisplayImageOptions();
    List<ChatThread> data = new LinkedList<>();
    Context ctx;
    Group group;
    /**
     * Read once when the adapter is built, so the "我" label keeps using this id for the adapter's
     * whole life.
     */
    long cuid = AppContext.getUid();

    private final Handler handler;

    public GroupThreadAdapter(Context ctx, Group g, Handler handler) {
        this.ctx = ctx;
        this.group = g;
        this.handler = handler;
        // blue must be set here, before any row is bound, because getUser passes it as the colour
        // of every clickable name span.
        blue = Color.parseColor("#4f9de8");
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the thread's tid rather than its position.
        return data.get(position).getTid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatThread tt = (ChatThread) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_group_thread_item, null);
            // The ViewHolder constructor stores itself as the row's tag, which is what lets the
            // else branch fetch it back from a recycled row.
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nick.setText(tt.getUid() == cuid ? "我" : tt.getUnick());
        ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(tt.getUid(), 160), holder.avatar, options);
        // create_time is in seconds and is a long, so the product cannot overflow int;
        // 1,500,000,000 s becomes 1,500,000,000,000 ms.
        holder.time.setText(TimeUtil.format2Short(tt.getCreate_time() * 1000));
        // The badge appears only when the thread's author uid equals the group's owner uid.
        holder.masterFlag.setVisibility(tt.getUid() == group.getUid() ? View.VISIBLE : View.GONE);
        fillContent(holder.content, tt);
        fillReply(holder, tt.getReplies(), tt.getTid());
        return convertView;
    }

    /**
     * Opens the URL that fillReply puts in seeAll's tag, the thread's full reply page.
     */
    View.OnClickListener allClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startWebView(ctx, url);
        }
    };

    /**
     * Clears replyH first because rows are recycled; without it, the replies of the thread
     * previously shown in this row would stay above the new ones. Every bind inflates a fresh view
     * for each reply.
     */
    private void fillReply(ViewHolder holder, List<Reply> replies, long tid) {
        LinearLayout replyH = holder.replyH;
        replyH.removeAllViews();
        for (Reply r : replies) {
            View v = LayoutInflater.from(ctx).inflate(R.layout.ad_thread_reply, null);
            ImageView im = (ImageView) v.findViewById(R.id.avatar);
            TextView name = (TextView) v.findViewById(R.id.name);
            TextView replyC = (TextView) v.findViewById(R.id.replyC);
            SpannableStringBuilder ssb =new SpannableStringBuilder();
            // The name line holds clickable spans from getUser, and this movement method is what
            // lets those spans receive taps.
            name.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());
            ImageLoader.getInstance().displayImage(URLHelper.smallAvatar(r.getUid()), im, options);
            ssb.append(getUser(r.getUid(), r.getUnick()));
            // When to_uid is nonzero, the name line reads sender, then " 回复 ", then the target
            // user, with both names clickable.
            if (r.getTo_uid() != 0) {
                ssb.append(" 回复 ").append(getUser(r.getTo_uid(), r.getTo_unick()));
            }
            name.setText(ssb);
            im.setTag(URLHelper.getUserIndexUrl(r.getUid()));
            im.setOnClickListener(userClick);
            // replyC belongs to a freshly inflated view, so appending puts the content into an
            // empty field.
            replyC.append(r.getContent());
            replyH.addView(v);
        }
        // With 0 to 2 replies the link is hidden; at 3 or more it is shown and tagged with this
        // thread's URL for the group gid and tid.
        if (replies.size() < 3) {
            holder.seeAll.setVisibility(View.GONE);
        } else {
            holder.seeAll.setTag(URLHelper.threadMore(group.getGid(), tid));
            holder.seeAll.setOnClickListener(allClick);
            holder.seeAll.setVisibility(View.VISIBLE);
        }
    }

    int blue;

    /**
     * uid is captured as final, so each span opens the page of its own user even though many spans
     * exist at once.
     */
    private Spannable getUser(final long uid, String unick) {
       return StringUtils.getClickAbleSpan(unick, blue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.startWebView(ctx, URLHelper.getUserIndexUrl(uid));
            }
        });
    }

    View.OnClickListener userClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startWebView(ctx, url);
        }
    };

    View.OnClickListener imgClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startGallery(ctx, url);
        }
    };

    View.OnClickListener noteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startWebView(ctx, url);
        }
    };

    /**
     * Clears the container because rows are recycled, adds a new TextView for the thread text,
     * then appends attachments after it. Tapping the container shows a toast built from the
     * thread's toString.
     */
    private void fillContent(LinearLayout contentH, final ChatThread tt) {
        contentH.removeAllViews();
        TextView tv = new TextView(ctx);
        tv.setText(tt.getContent());
        contentH.addView(tv);
        contentH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                T.showShort(ctx, "you click " + tt);
            }
        });
        fillAttach(contentH, tt.getAttach());
    }

    /**
     * Type 3 adds an image that opens in a gallery, using its value as both the image URL and the
     * gallery tag; type 4 parses the value as JSON into a note card. Any other type adds nothing.
     */
    private void fillAttach(LinearLayout contentH, List<Attach> attach) {
        for (Attach at : attach) {
            ImageView im;
            switch (at.getType()) {
                case 3:
                    View view = LayoutInflater.from(ctx).inflate(R.layout.ad_attach_img, null);
                    im = (ImageView) view.findViewById(R.id.imageView);
                    contentH.addView(view);
                    im.setTag(at.getValue());
                    ImageLoader.getInstance().displayImage(at.getValue(), im, options);
                    im.setOnClickListener(imgClick);
                    break;
                case 4:
                    View articleView = LayoutInflater.from(ctx).inflate(R.layout.ad_note_item, null);
                    contentH.addView(articleView);
                    ImageView img = (ImageView) articleView.findViewById(R.id.imageView);
                    TextView title = (TextView)articleView.findViewById(R.id.title);
                    TextView desc = (TextView) articleView.findViewById(R.id.desc);
                    // A JSONException stops filling partway, but the card has already been added
                    // and still gets noteClick below.
                    try {
                        JSONObject n = new JSONObject(at.getValue());
                        articleView.setTag(URLHelper.getQuickNote(n.getLong("id"),false));
                        // create_time is multiplied by 1000 before formatting, so it is treated as
                        // seconds; the text reads date, "/", the result of calcDateTime followed
                        // by "天,", then the picture count followed by "图", e.g. ending in "天,12图"
                        // when pic_count is 12.
                        desc.setText(StringUtils.parse2Date(n.getLong("create_time") * 1000) + "/" +
                                StringUtils.calcDateTime(n.getLong("startTime"), n.getLong("endTime")) + "天," +
                                n.getInt("pic_count") + "图");
                        title.setText(n.getString("title"));
                        ImageLoader.getInstance().displayImage(
                                URLHelper.getNoteImagePath(n.getLong("uid"), n.getString("cover")), img, options);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    articleView.setOnClickListener(noteClick);
                    break;
            }
        }
    }

    /**
     * Adds to the end without checking for duplicates, so a thread passed twice shows up twice.
     */
    public void append(List<ChatThread> list) {
        this.data.addAll(list);
    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById.
     */
    static final class ViewHolder {
        TextView time;
        TextView nick, masterFlag;
        CircleImageView avatar;
        LinearLayout content, replyH, seeAll;

        ViewHolder(View view) {
            time = (TextView) view.findViewById(R.id.time);
            nick = (TextView) view.findViewById(R.id.nick);
            masterFlag = (TextView) view.findViewById(R.id.masterFlag);
            avatar = (CircleImageView) view.findViewById(R.id.avatar);
            content = (LinearLayout) view.findViewById(R.id.content);
            replyH = (LinearLayout) view.findViewById(R.id.replyH);
            seeAll = (LinearLayout) view.findViewById(R.id.seeAll);
            view.setTag(this);
        }
    }

    /**
     * Empties the list; as with append, the list only redraws once notifyDataSetChanged is called.
     */
    public void reset() {
        data.clear();
    }
}

/*
 * Feeds a RecyclerView that shows a group's header, its chat threads and a loading footer. Adapter
 * position 0 is the header, positions 1 to data.size() are entries of data, and the last position
 * is the footer. Each thread row shows the author, the time, the text content, attachment views
 * built at bind time, an optional like/reply bar and up to three reply previews. Join, like,
 * unlike, reply and row taps are posted as numbered messages to the Handler passed to the
 * constructor, while link, avatar and image taps open a web view or the gallery through UIHelper,
 * using URLs kept in view tags. Callers change the list with append, reset and addOrUpdateThread,
 * and change the header or footer with setGroup and setFooterStatus; each of these sends the
 * matching item notification.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Attach;
import com.pelvovik.mobile.bean.ChatThread;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.bean.Reply;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.EmojiUtil;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.TextViewFixTouchConsume;
import com.pelvovik.mobile.common.TimeUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.CircleImageView;
import com.pelvovik.mobile.widget.FooterView;
import com.pelvovik.mobile.widget.emoji.EmojiconTextView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupThreadRecylerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; both onCreateViewHolder and onBindViewHolder
     * switch on them.
     */
    public static final int TYPE_GROUP_HEAD = 0;
    public static final int TYPE_THREAD = TYPE_GROUP_HEAD + 1;
    public static final int TYPE_FOOT = TYPE_THREAD + 1;
    private final String TAG = GroupThreadRecylerAdapter.class.getCanonicalName();
    /**
     * Receives user actions as Messages with these what codes: 26231 (join), 4388 or 4389 (like or
     * unlike, obj is the tid), 4390 (reply, obj is a Reply) and 4392 (thread row tap).
     */
    private final Handler handler;

    ReplyHolder rHolder;
    /**
     * Most recent op popup, replaced on each content tap; the like and reply listeners set in
     * initOp dismiss whatever it holds, even when they were bound to a row's inline op bar.
     */
    PopupWindow pop;
    /**
     * Pixel bounds for attachment images, set in the constructor from 50 dp and 200 dp;
     * img_max_width also caps image height.
     */
    int img_min_width;
    int img_max_width;

    /**
     * Pixel width and height of the reply icon, converted from 16 dp and 14 dp.
     */
    int size_16;
    int size_14;
    /**
     * These raw numbers serve as dp values for the bounds above and also as bitmap-pixel
     * thresholds when an image attachment finishes loading.
     */
    private final int size_200 = 200;
    private final int size_50 = 50;
    int blue;
    int red;
    /**
     * One LayoutParams instance shared by every content text view created in fillContent.
     */
    LinearLayout.LayoutParams lp;
    /**
     * A logged-in user triggers message 26231; anyone else is sent to the login screen.
     */
    private View.OnClickListener joinClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppContext.isLogin()) {
                handler.obtainMessage(26231).sendToTarget();
            } else {
                UIHelper.startLogin(ctx);
            }
        }
    };

    DisplayImageOptions options = ImageUtil.getDisplayImageOptions();

    /**
     * Threads in display order; element i is shown at adapter position i + 1 because the header
     * takes position 0.
     */
    List<ChatThread> data = new LinkedList<>();
    Group group;
    /**
     * Current user id, read once when the adapter is created; it is compared with thread and reply
     * author ids to show "我" and to pick the red or blue nick color.
     */
    long cuid = AppContext.getUid();
    Context ctx;


    /**
     * The clicked view's tag is the Reply bound in fillReply; it is passed on as message 4390 so
     * the handler can answer that comment.
     */
    View.OnClickListener setReply = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.obtainMessage(4390, v.getTag()).sendToTarget();
        }
    };
    /**
     * allClick, userClick and noteClick all open a web view on the URL string in the view's tag;
     * only the binding code decides which URL that is.
     */
    View.OnClickListener allClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startWebView(ctx, url);
        }
    };
    View.OnClickListener userClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            UIHelper.startWebView(ctx, url);
        }
    };
    /**
     * Opens the gallery on the plain image URL from the tag, not the "!t" variant used for
     * display.
     */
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
    // 点击内容时弹出点赞/回复操作框
    View.OnClickListener opOnclick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int[] location = new int[2];
            v.getLocationOnScreen(location);
            ChatThread ct = (ChatThread) v.getTag();
            // The tag is the ChatThread set in onBindViewHolder; a fresh op view is inflated and
            // bound by initOp on every tap.
            View opView = LayoutInflater.from(ctx).inflate(R.layout.view_thread_op, null);
            initOp(opView, ct);
            pop = new PopupWindow(opView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            pop.setBackgroundDrawable(ctx.getResources().getDrawable(R.color.grid_grey));
            pop.setOutsideTouchable(true);
            // Focusable and outside-touchable, together with the background set above, let a tap
            // outside the popup close it.
            pop.setFocusable(true);
            pop.showAsDropDown(v);
        }
    };

    /**
     * Passed to the FooterView each time the last row is bound; its values are defined by
     * FooterView.
     */
    private int footerStatus;

    public GroupThreadRecylerAdapter(Context context, Group g, Handler handler) {
        this.ctx = context;
        this.group = g;
        this.handler = handler;
        // Colors and dp-to-pixel sizes are computed once here, so binding does not repeat the
        // conversions.
        blue = Color.parseColor("#4f9de8");
        red = Color.parseColor("#fe5e5e");
        size_16 = DensityUtil.dip2px(context, 16);
        size_14 = DensityUtil.dip2px(context, 14);

        img_max_width = DensityUtil.dip2px(context, size_200);
        img_min_width = DensityUtil.dip2px(context, size_50);

        lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
    }

    public int getFooterStatus() {
        return footerStatus;
    }

    public void setFooterStatus(int status) {
        footerStatus = status;
        // The footer sits at data.size() + 1, so only that row is rebound.
        notifyItemChanged(data.size() + 1);
    }

    public void setGroup(Group g) {
        this.group = g;
        // The header is always at position 0.
        this.notifyItemChanged(0);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 threads, positions 0 to 4 map to head, thread, thread, thread, foot;
        // with no threads, 0 is the head and 1 is the foot.
        return position == 0 ? TYPE_GROUP_HEAD : position == (1 + data.size()) ? TYPE_FOOT : TYPE_THREAD;
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the header and footer, so an empty list still shows both.
        return data.size() + 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_GROUP_HEAD:
                View head = LayoutInflater.from(ctx).inflate(R.layout.view_group_head, viewGroup, false);
                holder = new HeadHolder(head);
                break;
            case TYPE_FOOT:
                // FooterView is built in code with the parent, so no layout is inflated for it.
                FooterView foot = new FooterView(ctx, viewGroup);
                holder = new FootHolder(foot);
                break;
            case TYPE_THREAD:
            default:
                // Unknown view types fall through to the thread layout.
                View convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_group_thread_item, viewGroup, false);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on a thread row posts 4392 without any thread data.
                        handler.obtainMessage(4392).sendToTarget();
                    }
                });
                holder = new ThreadHolder(convertView);
                break;
        }
        return holder;
    }

    final static class FootHolder extends RecyclerView.ViewHolder {
        FooterView footerView;

        public FootHolder(View itemView) {
            super(itemView);
            this.footerView = (FooterView) itemView;
        }
    }

    final static class HeadHolder extends RecyclerView.ViewHolder {
        TextView groupTitle;
        TextView groupBrief;
        ImageView groupAvatar;
        Button joinGroup;

        public HeadHolder(View itemView) {
            super(itemView);
            groupAvatar = (ImageView) itemView.findViewById(R.id.groupLogo);
            groupBrief = (TextView) itemView.findViewById(R.id.groupBrief);
            groupTitle = (TextView) itemView.findViewById(R.id.groupTitle);
            joinGroup = (Button) itemView.findViewById(R.id.joinGroup);
        }
    }

    /**
     * Caches the avatar, name and content views of one reply slot inside a thread row; it is not a
     * RecyclerView holder.
     */
    static final class ReplyHolder {
        View view;
        ImageView im;
        TextView name;
        TextView replyC;

        public void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        ReplyHolder(View view) {
            this.view = view;
            im = (ImageView) view.findViewById(R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
            replyC = (TextView) view.findViewById(R.id.replyC);
        }
    }

    static final class ThreadHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView nick;
        TextView masterFlag;
        CircleImageView avatar;
        LinearLayout threadOpHolder;
        LinearLayout content;
        LinearLayout seeAll;
        LinearLayout replyH;
        ImageView replyHDivider;

        ThreadHolder(View view) {
            super(view);

            time = (TextView) view.findViewById(R.id.time);
            nick = (TextView) view.findViewById(R.id.nick);
            masterFlag = (TextView) view.findViewById(R.id.masterFlag);
            avatar = (CircleImageView) view.findViewById(R.id.avatar);
            threadOpHolder = (LinearLayout) view.findViewById(R.id.threadOpHolder);
            content = (LinearLayout) view.findViewById(R.id.content);
            replyH = (LinearLayout) view.findViewById(R.id.replyH);
            replyHDivider = (ImageView) view.findViewById(R.id.replyHDivider);

            // One ReplyHolder per child of replyH; fillReply and hideReply use slots 0 to 2, so
            // the layout must contain at least three children.
            rpH = new ReplyHolder[replyH.getChildCount()];
            for (int i = 0; i < replyH.getChildCount(); i++) {
                rpH[i] = new ReplyHolder(replyH.getChildAt(i));
            }

            seeAll = (LinearLayout) view.findViewById(R.id.seeAll);
        }

        ReplyHolder[] rpH;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {

        // The timing is only logged.
        long st = System.currentTimeMillis();

        switch (getItemViewType(position)) {
            case TYPE_FOOT:
                FootHolder fh = (FootHolder) h;
                fh.footerView.setStatus(footerStatus);

                break;
            case TYPE_GROUP_HEAD:
                HeadHolder hh = (HeadHolder) h;
                hh.groupBrief.setText(group.getBrief());
                hh.groupTitle.setText(group.getName());
                ImageLoader.getInstance().displayImage(
                        URLHelper.groupAvatar(group.getGid(), group.getLogo()),
                        hh.groupAvatar, options);
                // The join button is hidden for members; for non-members of a group with the
                // audit-send auth type, its label becomes "已发送申请".
                hh.joinGroup.setVisibility(group.isMember(cuid) ? View.GONE : View.VISIBLE);
                if (group.getAuth_type() == Constants.GROUP_AUTH_TYPE_AUDIT_SEND) {
                    hh.joinGroup.setText("已发送申请");
                }
                hh.joinGroup.setOnClickListener(joinClick);
                break;
            default:
            case TYPE_THREAD:
                ThreadHolder holder = (ThreadHolder) h;
                // The adapter position minus one, for the header, gives the data index.
                ChatThread thread = data.get(position - 1);
                if (thread.getUid() == cuid) {
                    holder.nick.setText("我");
                    holder.nick.setTextColor(red);
                } else {
                    holder.nick.setText(thread.getUnick());
                    holder.nick.setTextColor(blue);
                }

                holder.avatar.setOnClickListener(userClick);
                holder.avatar.setTag(URLHelper.getUserIndexUrl(thread.getUid()));
                ImageLoader.getInstance().displayImage(URLHelper.UserAvatar(thread.getUid(), 160), holder.avatar, options);

                // create_time is in seconds and is multiplied by 1000L in long arithmetic before
                // formatting.
                holder.time.setText(TimeUtil.format2pretty(thread.getCreate_time() * 1000L));
                // Marks the author as group owner when their id equals the group's uid.
                holder.masterFlag.setVisibility(thread.getUid() == group.getUid() ? View.VISIBLE : View.GONE);

                // Threads with a trip, note or quick-note attachment (types 1, 2, 4) get no op bar
                // and no replies.
                if (shouldOpHide(thread)) {
                    holder.threadOpHolder.setVisibility(View.GONE);
                    holder.content.setClickable(false);
                    hideReply(holder);
                } else {
                    // With no likes, no comments and no attachments, the op bar stays hidden and a
                    // tap on the content opens the popup for this thread; otherwise the counts are
                    // shown inline.
                    if (thread.getLike_count() + thread.getComment_count() == 0 && !hasAttach(thread)) {
                        holder.threadOpHolder.setVisibility(View.GONE);
                        holder.content.setOnClickListener(opOnclick);
                        holder.content.setTag(thread);
                    } else {
                        holder.threadOpHolder.setVisibility(View.VISIBLE);
                        // A recycled row may hold the popup listener of an earlier thread.
                        holder.content.setClickable(false);
                        initOp(holder.threadOpHolder, thread);
                    }
                    fillReply(holder, thread, thread.getTid());
                }
                // Content is rebuilt on every bind, whichever branch ran above.
                fillContent(holder.content, thread);
                break;
        }
        long cost = System.currentTimeMillis() - st;
        L.d(TAG, position + "fill cost: " + cost);
    }

    /**
     * Returns true when any attachment has type 1, 2 or 4, checked in list order and stopping at
     * the first match.
     */
    private boolean shouldOpHide(ChatThread ct) {
        for (Attach at : ct.getAttach()) {
            if (at.getType() == 4
                    || at.getType() == 1
                    || at.getType() == 2)
                return true;
        }
        return false;
    }

    @Override
    public long getItemId(int position) {
        // Header, footer and out-of-range positions get id 0; thread rows use their tid.
        return position <= 0 || position > data.size() ? 0 : data.get(position - 1).getTid();
    }

    private void hideReply(ThreadHolder holder) {
        // Hides the first three reply slots, then the divider and the see-all link.
        for (int i = 0; i < 3; i++) {
            holder.rpH[i].setVisibility(View.GONE);
        }
        holder.replyHDivider.setVisibility(View.GONE);
        holder.seeAll.setVisibility(View.GONE);
    }

    /**
     * Fills the three fixed slots with the first three replies and hides unused slots. The name
     * line is a span of clickable user names: "A 回复 B" when the reply targets another user, or
     * just "A" when to_uid is 0 or equals the author.
     */
    private void fillReply(ThreadHolder holder, ChatThread ct, long tid) {
        //先把 评论区填充上
        List<Reply> replies = ct.getReplies();
        long st = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            if (i < replies.size()) {
                holder.rpH[i].setVisibility(View.VISIBLE);
                Reply r = replies.get(i);
                ImageView im = holder.rpH[i].im;
                TextView name = holder.rpH[i].name;
                TextView replyC = holder.rpH[i].replyC;

                SpannableStringBuilder ssb = new SpannableStringBuilder();
                // LocalLinkMovementMethod lets the clickable spans in the name line receive taps.
                name.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod.getInstance());

                ImageLoader.getInstance().displayImage(URLHelper.smallAvatar(r.getUid()), im, options);
                ssb.append(getUser(r.getUid(), r.getUnick()));
                if (r.getTo_uid() != 0 && r.getTo_uid() != r.getUid()) {
                    ssb.append(" 回复 ").append(getUser(r.getTo_uid(), r.getTo_unick()));
                }
                replyC.setTag(r);
                L.d(TAG, "reply " + r);
                replyC.setOnClickListener(setReply);
                name.setText(ssb);
                im.setTag(URLHelper.getUserIndexUrl(r.getUid()));
                im.setOnClickListener(userClick);
                // The content gets emoji codes converted, then a space and the reply icon span
                // appended.
                replyC.setText(EmojiUtil.toRealEmoji(r.getContent()));
                replyC.append(" ");
                replyC.append(getReplyIcon());
            } else {
                holder.rpH[i].setVisibility(View.GONE);
            }
        }

        // The divider depends on comment_count, not on how many replies are loaded.
        holder.replyHDivider.setVisibility(ct.getComment_count() == 0 ? View.GONE : View.VISIBLE);

        //如果评论数 不超过3,就不显示下面的查看全部留言了.
        if (ct.getComment_count() <= 3) {
            holder.seeAll.setVisibility(View.GONE);
        } else {
            // With more than three comments, for example 5, the see-all link opens the full
            // comment page built from the group id and tid.
            holder.seeAll.setTag(URLHelper.threadMore(group.getGid(), tid));
            holder.seeAll.setOnClickListener(allClick);
            holder.seeAll.setVisibility(View.VISIBLE);
        }
        long cost = System.currentTimeMillis() - st;
        L.d(TAG, tid + " reply cost " + cost);
    }

    private Spannable getReplyIcon() {
        // One ImageSpan covers characters 0 to 5 of "Reply", so the whole word is drawn as the
        // reply icon at size_16 by size_14 pixels; a new Spannable is built on each call.
        SpannableStringBuilder ss = new SpannableStringBuilder("Reply");
        Drawable d = ctx.getResources().getDrawable(R.drawable.reply_icon);
        d.setBounds(0, 0, size_16, size_14);
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        ss.setSpan(span, 0, 5, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    private Spannable getUser(final long uid, String unick) {
        // The current user's nick is replaced by "我"; the span uses the blue color and opens that
        // user's index page on tap.
        if (uid == cuid) {
            unick = "我";
        }
        return StringUtils.getClickAbleSpan(unick, blue, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIHelper.startWebView(ctx, URLHelper.getUserIndexUrl(uid));
            }
        });
    }

    private void fillContent(LinearLayout contentH, ChatThread thread) {
        // Clears views left from the previous bind, since holders are recycled.
        contentH.removeAllViews();
        // A text view is added only when the content is not blank after trimming; attachment views
        // follow it in list order.
        if (!StringUtils.isEmpty(thread.getContent().trim())) {
            EmojiconTextView tv = new EmojiconTextView(ctx);
            tv.setTextSize(14);
            tv.setLineSpacing(0, 1.3f);
            tv.setLayoutParams(lp);
            tv.setTextColor(ctx.getResources().getColor(R.color.dark_grey));
            tv.setText(thread.getContent());
            // This second setText wins, showing the content with emoji codes converted.
            tv.setText(EmojiUtil.toRealEmoji(thread.getContent()));
            contentH.addView(tv);
        }
        fillAttach(contentH, thread.getAttach());
    }

    //更新主题消息
    public void addOrUpdateThread(ChatThread ct) {
        // indexOf relies on ChatThread.equals. A new thread goes to data index 0, shown at adapter
        // position 1 just under the header; a known one is only rebound at idx + 1, and the passed
        // object is not stored.
        int idx = data.indexOf(ct);
        if (idx == -1) {
            data.add(0, ct);
            this.notifyItemInserted(1);
        } else {
            this.notifyItemChanged(idx + 1);
        }
    }

    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // The Html image source must be a numeric drawable resource id; a non-numeric source
            // throws NumberFormatException.
            int rId = Integer.parseInt(source);
            Drawable drawable = ctx.getResources().getDrawable(rId);
            drawable.setBounds(0, 0,
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            return drawable;
        }
    };

    /**
     * True if any attachment has type 4; false for a null or empty list.
     */
    private boolean attachHasQuickNote(ChatThread ct) {
        if (ct.getAttach() != null && ct.getAttach().size() > 0) {
            for (Attach at : ct.getAttach()) {
                if (at.getType() == 4) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private boolean hasAttach(ChatThread ct) {
        return ct.getAttach() != null && ct.getAttach().size() > 0;
    }

    /**
     * Binds the like icon and the counts, and wires the like and reply actions, on either the
     * inflated popup view or a row's inline op bar; both layouts must contain the ids looked up
     * here.
     */
    private void initOp(View opView, final ChatThread ct) {
        View toLike = opView.findViewById(R.id.toLike);
        View toReply = opView.findViewById(R.id.toReply);

        ImageView likeUnlike = (ImageView) opView.findViewById(R.id.likeUnlike);
        TextView likeNum = (TextView) opView.findViewById(R.id.likeNum);
        TextView replyNum = (TextView) opView.findViewById(R.id.replyNum);

        likeUnlike.setBackgroundResource(ct.getMyLike() == 0 ? R.drawable.unlike_icon : R.drawable.like_icon);
        likeNum.setText("" + ct.getLike_count());
        replyNum.setText("" + ct.getComment_count());

        toLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.dismisPop(pop);
                // myLike 0 means not yet liked, so the tap sends 4388; otherwise it sends 4389.
                // obj is the tid.
                handler.obtainMessage(ct.getMyLike() == 0 ? 4388 : 4389
                        , ct.getTid()).sendToTarget();
            }
        });

        toReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.dismisPop(pop);
                Reply reply = new Reply();
                reply.setTid(ct.getTid());
                // to_uid 0 makes the reply target the thread itself rather than a comment; the
                // message is delivered 100 ms later.
                reply.setTo_uid(0);
                reply.setUnick(ct.getUnick());
                handler.sendMessageDelayed(handler.obtainMessage(4390, reply), 100);
            }
        });
    }

    private void fillAttach(LinearLayout contentH, List<Attach> attach) {
        long st = System.currentTimeMillis();
        // Adds one view per attachment in list order; unknown types add nothing.
        for (Attach at : attach) {
            switch (at.getType()) {
                case 1:
                    View view = new ImageView(ctx);
                    contentH.addView(view);
                    // Trip (type 1) and note (type 2) attachments show a fixed square placeholder,
                    // twice img_min_width on each side, that opens their page on tap.
                    view.setLayoutParams(new LinearLayout.LayoutParams(img_min_width * 2, img_min_width * 2));
                    view.setTag(URLHelper.CustomDetail(at.getValue()));
                    view.setOnClickListener(noteClick);
                    ((ImageView) view).setImageResource(R.drawable.trip_old);
                    break;
                case 2:
                    view = new ImageView(ctx);
                    contentH.addView(view);
                    view.setLayoutParams(new LinearLayout.LayoutParams(img_min_width * 2, img_min_width * 2));
                    // A type 2 value must parse as a long, or parseLong throws.
                    view.setTag(URLHelper.getQuickNote(Long.parseLong(at.getValue()), false));
                    view.setOnClickListener(noteClick);
                    ((ImageView) view).setImageResource(R.drawable.note_old);
                    break;
                case 3:
                    view = LayoutInflater.from(ctx).inflate(R.layout.ad_attach_img, null);
                    ImageView im = (ImageView) view.findViewById(R.id.imageView);
                    contentH.addView(view);
                    im.setTag(at.getValue());
                    // Display uses the "!t" variant of the URL, while the tag keeps the plain URL
                    // for the gallery.
                    ImageLoader.getInstance().displayImage(at.getValue() + "!t", im, options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // Sizing example: a 30-pixel-wide bitmap gets img_min_width and a
                            // 500-wide one gets img_max_width. A 100x300 bitmap gets dip2px(100)
                            // as its width and a height three times that, cut to img_max_width by
                            // the cap below.
                            float ratio = (float) loadedImage.getHeight() / loadedImage.getWidth();
                            int final_width;
                            if (loadedImage.getWidth() < size_50) {
                                final_width = img_min_width;
                            } else if (loadedImage.getWidth() > size_200) {
                                final_width = img_max_width;
                            } else {
                                final_width = DensityUtil.dip2px(ctx, loadedImage.getWidth());
                            }
                            int final_height = (int) (final_width * ratio);
                            L.d(TAG, "image size " + loadedImage.getWidth() + " " + loadedImage.getHeight());
                            // Height is capped at img_max_width, so a tall image never exceeds the
                            // square of the maximum width.
                            final_height = final_height > img_max_width ? img_max_width : final_height;
                            view.setLayoutParams(new LinearLayout.LayoutParams(final_width, final_height));
                        }
                    });
                    im.setOnClickListener(imgClick);
                    break;
                case 4:
                    view = LayoutInflater.from(ctx).inflate(R.layout.ad_group_note_item, null);
                    contentH.addView(view);
                    ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                    TextView title = (TextView) view.findViewById(R.id.title);
                    TextView desc = (TextView) view.findViewById(R.id.desc);
                    try {
                        // Expects id, create_time in seconds, startTime, endTime, pic_count,
                        // title, uid and cover; desc reads date/N天,M图.
                        JSONObject n = new JSONObject(at.getValue());
                        view.setTag(URLHelper.getQuickNote(n.getLong("id"), false));
                        desc.setText(StringUtils.parse2Date(n.getLong("create_time") * 1000)
                                + "/" + StringUtils.calcDateTime(n.getLong("startTime"), n.getLong("endTime"))
                                + "天," + n.getInt("pic_count") + "图");
                        title.setText(n.getString("title"));
                        ImageLoader.getInstance().displayImage(
                                URLHelper.getNoteImagePath(n.getLong("uid"), n.getString("cover")) + "!byj", imageView, options);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    view.setOnClickListener(noteClick);
                    break;
            }
        }
        long cost = System.currentTimeMillis() - st;
        L.d(TAG, "fill attach cost: " + cost);
    }

    public void append(List<ChatThread> list) {
        // New threads occupy positions start + 1 to start + list.size(), just before the footer.
        int start = data.size();
        this.notifyItemRangeInserted(start + 1, list.size());
        data.addAll(list);
        this.notifyItemRangeChanged(start + 1, list.size());
    }

    public void reset() {
        // Removes the thread rows from position 1; the header and footer remain.
        this.notifyItemRangeRemoved(1, data.size());
        data.clear();
        this.notifyItemRangeChanged(1, data.size());
    }

    public ChatThread getChatThread(Long tid) {
        // Linear search by tid; returns null when no loaded thread matches.
        for (ChatThread thread : data) {
            if (thread.getTid() == tid) return thread;
        }
        return null;
    }
}

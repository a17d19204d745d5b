/*
 * Builds and fires Intents that open the app's screens, passing data as string-keyed extras, and
 * uses startActivityForResult with fixed request codes where the caller needs a result back in
 * onActivityResult. Group screens share state through the static AppContext.currentGid, which some
 * launchers write before starting the activity. setExtraBtns wires the header buttons found in a
 * given layout, shows a subset chosen by a type code, and attaches an unread-count badge that
 * observes AppContext.messageManager.circle. The remaining helpers send or register broadcasts
 * keyed by action strings, cancel notifications, and dismiss dialogs or popups only when they are
 * showing.
 */
package com.pelvovik.mobile.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Chat;
import com.pelvovik.mobile.ui.AlbumListActivity;
import com.pelvovik.mobile.ui.CameraImplActivity;
import com.pelvovik.mobile.ui.ChatActivity;
import com.pelvovik.mobile.ui.CreateCustomActActivity;
import com.pelvovik.mobile.ui.CreateGroupActivity;
import com.pelvovik.mobile.ui.GifGuideActivity;
import com.pelvovik.mobile.ui.GroupActList;
import com.pelvovik.mobile.ui.GroupChatActivity;
import com.pelvovik.mobile.ui.GuideActivity;
import com.pelvovik.mobile.ui.ImageDetailActivity;
import com.pelvovik.mobile.ui.ImageGuideActivity;
import com.pelvovik.mobile.ui.LoginActivity;
import com.pelvovik.mobile.ui.Main;
import com.pelvovik.mobile.ui.MultiPhotoSelectActivity;
import com.pelvovik.mobile.ui.MyMessageListActivity;
import com.pelvovik.mobile.ui.NoteListActivity;
import com.pelvovik.mobile.ui.PreviewCustomActActivity;
import com.pelvovik.mobile.ui.PreviewQuickNoteActivity;
import com.pelvovik.mobile.ui.PublishActivity;
import com.pelvovik.mobile.ui.PushMsgActivity;
import com.pelvovik.mobile.ui.RegisterActivity;
import com.pelvovik.mobile.ui.ShareDialog;
import com.pelvovik.mobile.ui.ShareNoteActivity;
import com.pelvovik.mobile.ui.SplashActivity;
import com.pelvovik.mobile.ui.WebViewActivity;
import com.pelvovik.mobile.ui.WriteQuickNoteActivity;
import com.pelvovik.mobile.widget.BadgeView;
import com.pelvovik.mobile.wxapi.WXPayEntryActivity;
import com.pelvovik.pushserver.service.PushServiceV2;

import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONObject;

/**
 * 应用程序UI工具包：封装UI相关的一些操作
 */
public class UIHelper {

	/**
	 * Log tag passed to every L.d and L.e call in this class.
	 */
	private static final String TAG = UIHelper.class.getName();


	/**
	 * 进入主页面
	 * 
	 * @param activity
	 */
	public static void showHome(Activity activity) {
		Intent intent = new Intent(activity, Main.class);
		activity.startActivity(intent);
		// Finishing after the start removes the calling activity from the back stack, so Back from
		// Main does not return to it.
		activity.finish();
	}


    /**
     * The target URL is passed under "page_url", the same key used by startMoreGroup,
     * startGroupSetting, the share button and both web broadcasts.
     */
    public static void startWebView(Context context, String url) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("page_url", url);
        context.startActivity(i);
    }

    /**
     * Request code 0 is also used by startCreateGroup, startPublishActivity, startChat and
     * startPushMsgList, so a caller that launches several of these cannot tell their results apart
     * by the code alone.
     */
    public static void startWebViewForResult(Activity context, String url) {
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("page_url", url);
        context.startActivityForResult(i, 0);
    }

    public static void startGroupChat(Context context, Long gid) {

        Intent i = new Intent(context, GroupChatActivity.class);
        // Only a positive id opens the chat. For zero or a negative id nothing starts and
        // currentGid keeps its old value.
        if (gid > 0) {
            // Stored before the launch so that code reading AppContext.currentGid sees this group.
            AppContext.currentGid = gid;
            i.putExtra("gid", gid);
            context.startActivity(i);
        }
    }

    /**
     * The type picks the visible buttons: 1 shows create only, 2 shows messages and more plus the
     * badge, 3 shows create and more, 4 shows settings only, and any other value hides all four.
     * The four button ids must exist inside extraHolder. A null holder does nothing. Listeners are
     * replaced on every call, so calling again with a new id rebinds the settings button to that
     * group.
     */
    public static void setExtraBtns(final LinearLayout extraHolder, int type, final long id) {

        if (extraHolder != null){
            final LinearLayout msgBtn;
            final LinearLayout createBtn;
            final LinearLayout moreBtn;
            final LinearLayout settingBtn;
            msgBtn = (LinearLayout) extraHolder.findViewById(R.id.headGroupMsg);
            createBtn = (LinearLayout) extraHolder.findViewById(R.id.headCreateGroup);
            moreBtn = (LinearLayout) extraHolder.findViewById(R.id.headMoreGroup);
            settingBtn = (LinearLayout) extraHolder.findViewById(R.id.headGroupSetting);
            createBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.startCreateGroup(extraHolder.getContext());
                }
            });
            msgBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The holder's Context is cast to Activity because the message list is opened
                    // for a result, with message type 3.
                    UIHelper.startPushMsgList((Activity) extraHolder.getContext(), 3);
                }
            });
            moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.startMoreGroup(extraHolder.getContext());
                }
            });
            settingBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.startGroupSetting(extraHolder.getContext(), id);
                }
            });
            BadgeView msgBox = (BadgeView) extraHolder.findViewById(R.id.msgBox);
            // setId below gives the new badge the id searched for here. A later call that finds it
            // therefore skips creating a second badge and registering a second observer.
            if (msgBox == null) {
                msgBox = new BadgeView(extraHolder.getContext(), extraHolder.findViewById(R.id.msgB)){
                        @Override
                        public void update(Observable observable, Object arg) {
                            int num = AppContext.messageManager.circle.getUnreadNum();
                            super.update(observable, num);
                        }
                };
                msgBox.setId(R.id.msgBox);
                msgBox.setTextSize(10);
                AppContext.messageManager.circle.addObserver(msgBox);
            }
            switch (type) {
                case 1:
                    createBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.GONE);
                    msgBtn.setVisibility(View.GONE);
                    settingBtn.setVisibility(View.GONE);
                    break;
                case 2:
                    // The badge appears only when its count is above zero. For example, getNum()
                    // of 0 hides it, and 3 shows it.
                    boolean showMsg = msgBox != null;
                    showMsg &= (msgBox.getNum() > 0);
                    if (showMsg) {
                        msgBox.show();
                    } else {
                        msgBox.hide();
                    }
                    createBtn.setVisibility(View.GONE);
                    msgBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.VISIBLE);
                    settingBtn.setVisibility(View.GONE);
                    break;
                case 3:
                    createBtn.setVisibility(View.VISIBLE);
                    moreBtn.setVisibility(View.VISIBLE);
                    settingBtn.setVisibility(View.GONE);
                    msgBtn.setVisibility(View.GONE);
                    break;
                case 4:
                    createBtn.setVisibility(View.GONE);
                    msgBtn.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.GONE);
                    settingBtn.setVisibility(View.VISIBLE);
                    break;
                // Covers 0 and every value other than 1 to 4, leaving the header with no extra
                // buttons.
                default:
                    msgBtn.setVisibility(View.GONE);
                    createBtn.setVisibility(View.GONE);
                    moreBtn.setVisibility(View.GONE);
                    settingBtn.setVisibility(View.GONE);
                    L.d(TAG, "set to default layout");
                    break;
            }
        }
    }

    /**
     * Opens a fixed page in the in-app web view rather than a native screen.
     */
    private static void startMoreGroup(Context context) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("page_url", "https://www.tripgroup.example/wap/group/wap_hot.html");
        context.startActivity(intent);
    }

    /**
     * The page URL is built by URLHelper from the group id. From GroupChatActivity it starts for
     * result with code 2345 so the chat screen receives the outcome. Any other context starts it
     * without a result.
     */
    private static void startGroupSetting(Context context, long gid) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("page_url", URLHelper.getGroupSetting(gid));
        if (context instanceof GroupChatActivity) {
            ((GroupChatActivity) context).startActivityForResult(intent, 2345);

        } else {
            context.startActivity(intent);
        }

    }

    /**
     * Activity contexts start it for result with code 0. Other contexts fall back to a plain start
     * and receive no result.
     */
    public static void startCreateGroup(Context context) {
        Intent intent = new Intent(context, CreateGroupActivity.class);
        if (context instanceof Activity) {
            L.d(TAG, "ctx " + context);
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            context.startActivity(intent);
        }
    }

    public static void startLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. The flag is added only when the context is PushServiceV2.
        if (context instanceof PushServiceV2) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startRegister(Context context) {
        Intent i = new Intent();
        i.setClass(context, RegisterActivity.class);
        context.startActivity(i);
    }

	/**
	 * When isCrop is set, the screen is asked to crop to a 160 by 160 pixel output. canSelect is
	 * sent under two keys, "canSelect" and the PICK_IMAGE key. The picked result returns to the
	 * caller's onActivityResult with code 3359829.
	 */
	public static void showPickPopupDialog(Activity context, boolean isCrop, int canSelect) {
		
		Intent intent = new Intent(context, CameraImplActivity.class);
		if (isCrop) {
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 160); // 裁剪区的x轴像素
            intent.putExtra("outputY", 160); // 裁剪区的y轴像素
        }
        intent.putExtra("canSelect", canSelect);
        L.d(TAG, "activity " + context.getClass());
        intent.putExtra("com.pelvovik.mobile.PICK_IMAGE.CAN_SELECT", canSelect);
        context.startActivityForResult(intent, 3359829);
        

	}

    public static void startGallery(Context ctx, String url) {
        Intent intent = new Intent(ctx, ImageDetailActivity.class);
        intent.putExtra("img", url);
        ctx.startActivity(intent);
    }

    /**
     * Uses the application instance rather than an Activity, so FLAG_ACTIVITY_NEW_TASK is
     * required. The image extra is resolved from guideName by EmojiUtil.getFaceByName.
     */
    public static void showPictureMask(String guideName) {
        Intent i = new Intent(AppContext.instance, GuideActivity.class);
        i.putExtra("img", EmojiUtil.getFaceByName(guideName));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.instance.startActivity(i);
    }

    /**
     * Returns the inflated button with no parent, so the caller must add it to a layout. Each
     * click opens ShareDialog with the title, brief, image URL and page URL. Any exception is
     * caught and logged so a failed share does not crash the screen.
     */
    public static LinearLayout getShareBtn(final Activity context, final String shareTitle,
                                 final String shareBrief, final String shareImgUrl,
                                 final String shareUrl) {
        L.d(TAG, "share url: " + shareUrl);
        LinearLayout btn = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.view_share_btn, null);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //设置分享内容
                    Intent i = new Intent(context, ShareDialog.class);
                    i.putExtra(Constants.SHARE_TITLE, shareTitle);
                    i.putExtra(Constants.SHARE_BRIEF, shareBrief);
                    i.putExtra("img", shareImgUrl);
                    i.putExtra("page_url", shareUrl);
                    context.startActivity(i);
                } catch (Exception e) {
                    L.e(TAG, "分享出错 " + e.getLocalizedMessage());
                }
            }
        });
        return btn;
    }

    /**
     * type is used directly as the notification id to cancel.
     */
    public static void cancelNotice(Context ctx, int type) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(
                Context.NOTIFICATION_SERVICE);
        L.d(TAG, "清除消息：" + type);
        // The push notification is always cleared, then the one whose id equals type.
        nm.cancel(PushServiceV2.notification_push_id);
        nm.cancel(type);
    }

    /**
     * The filter accepts four actions: background message, push message, login and logout. The
     * caller owns the registration and must unregister the same receiver instance.
     */
    public static void registerSysMSGBCReceiver(Context ctx, SysMSGBCReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelvovik.mobile.BG.MSG");
        intentFilter.addAction("com.pelvovik.mobile.push.MSG");
        intentFilter.addAction("com.pelvovik.mobile.login");
        intentFilter.addAction("com.pelvovik.mobile.logout");
        ctx.registerReceiver(receiver, intentFilter);
    }

    /**
     * Sent on the NWeb.MSG action with the "NWeb.Finish" marker extra. reloadPageBC uses the same
     * action with a different marker key, so receivers tell the two apart by which marker is
     * present.
     */
    public static void sendWebLoadBCMsg(Context ctx, String url, int code) {
        Intent intent = new Intent();
        intent.setAction("com.pelvovik.mobile.NWeb.MSG");
        intent.putExtra("page_url", url);
        intent.putExtra("NWeb.Finish", 30583);
        intent.putExtra("pageFinishCode", code);
        L.d(TAG, "page: " + url + " finished " + code);
        ctx.sendBroadcast(intent);
    }

    public static void reloadPageBC(Context ctx, String url) {
        Intent i = new Intent("com.pelvovik.mobile.NWeb.MSG");
        i.putExtra("page_url", url);
        i.putExtra("javascriptBC", 7484023);
        i.putExtra("javascript://", "window.location.reload();");
        ctx.sendBroadcast(i);
    }

    public static void startMain(Context ctx) {
        Intent intent = new Intent(ctx, Main.class);
        ctx.startActivity(intent);
    }
    public static void startCreateCustomAct(Context ctx) {
        Intent intent = new Intent(ctx, CreateCustomActActivity.class);
        ctx.startActivity(intent);
    }

    public static void startSplash(Activity ctx) {
        Intent i = new Intent(ctx, SplashActivity.class);
        ctx.startActivity(i);
    }

    /**
     * Main is started first, then the splash if hasSplash is true, so the splash sits on top and
     * closing it reveals Main.
     */
    public static void startMainWithSplash(Activity ctx, boolean hasSplash) {
        Intent i = new Intent(ctx, SplashActivity.class);
        Intent main = new Intent(ctx, Main.class);
        ctx.startActivity(main);
        if (hasSplash) {
            L.d(TAG, "start splash");
            ctx.startActivity(i);
        }
    }

    /**
     * Unlike startGroupChat, this writes currentGid and starts the list for any gid, including
     * zero.
     */
    public static void startActList(Context ctx, long gid) {
        Intent i = new Intent(ctx, GroupActList.class);
        AppContext.currentGid = gid;
        i.putExtra("gid", gid);
        ctx.startActivity(i);
    }

    /**
     * The group id goes only into the extra here; AppContext.currentGid is left unchanged.
     */
    public static void startPublishActivity(Activity ctx, long gid) {
        Intent i = new Intent(ctx, PublishActivity.class);
        i.putExtra("gid", gid);
        ctx.startActivityForResult(i, 0);
    }

    public static void goQuickNote(Context ctx) {
        Intent i = new Intent(ctx, WriteQuickNoteActivity.class);
        ctx.startActivity(i);
    }

    /**
     * The result comes back under CameraImplActivity's SELECT_IMAGE_ACTIVITY_REQUEST_CODE, so the
     * caller handles it with that constant.
     */
    public static void showSelectMultiPhoto(Activity context, int canSelect, boolean isMulti) {

        Intent i = new Intent(context, MultiPhotoSelectActivity.class);
        i.putExtra("album_can_select", canSelect);
        i.putExtra("album_is_multi_select", isMulti);
        context.startActivityForResult(i, CameraImplActivity.SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
    }


    /**
     * The chosen album returns under MultiPhotoSelectActivity.REQUEST_SELECT_ALBUM.
     */
    public static void startAlbum(Activity ctx) {
        Intent i = new Intent(ctx, AlbumListActivity.class);
        ctx.startActivityForResult(i, MultiPhotoSelectActivity.REQUEST_SELECT_ALBUM);
    }

    /**
     * st and et go under "start_time" and "end_time", and firstMd5 under "md5". The title,
     * content, img, start_time and end_time keys match those used by startPreviewCustomAct.
     */
    public static void startPreviewQuickNote(Activity ctx, String noteTitle, String content,
                                             ArrayList<String> imgs, long st, long et, String firstMd5) {
        Intent i = new Intent(ctx, PreviewQuickNoteActivity.class);
        i.putExtra("note_title", noteTitle);
        i.putExtra("note_content", content);
        i.putExtra("img", imgs);
        i.putExtra("start_time", st);
        i.putExtra("end_time", et);
        i.putExtra("md5", firstMd5);

        ctx.startActivity(i);

    }

    /**
     * Adds the group id and the user limit u_limit to the keys shared with the quick-note preview.
     */
    public static void startPreviewCustomAct(Activity ctx, long gid, String theme, String detail
            , ArrayList<String> imgs, long st, long et, int u_limit) {
        Intent i = new Intent(ctx, PreviewCustomActActivity.class);
        i.putExtra("gid", gid);
        i.putExtra("note_title", theme);
        i.putExtra("note_content", detail);
        i.putExtra("img", imgs);
        i.putExtra("start_time", st);
        i.putExtra("end_time", et);
        i.putExtra("u_limit", u_limit);
        ctx.startActivity(i);
    }

    /**
     * Reuses the caller's Intent and only replaces its target class, so any extras the caller set
     * are passed to ShareNoteActivity.
     */
    public static void goShareNote(Activity ctx, Intent intent) {
        intent.setClass(ctx, ShareNoteActivity.class);
        ctx.startActivity(intent);
    }

    /**
     * Both note-list launchers use request code 8307. The "selectNote" action is the only
     * difference, letting NoteListActivity tell selection mode from plain browsing.
     */
    public static void startSelectNote(Activity ctx) {
        Intent i = new Intent(ctx, NoteListActivity.class);
        i.setAction("com.pelvovik.mobile.selectNote");
        ctx.startActivityForResult(i, 8307);
    }

    public static void startNoteList(Activity ctx) {
        Intent i = new Intent(ctx, NoteListActivity.class);
        ctx.startActivityForResult(i, 8307);
    }

    public static void startNoteGifGuide(Context ctx) {
        Intent i = new Intent(ctx, GifGuideActivity.class);
        ctx.startActivity(i);
    }

    public static void startImageGuide(Context ctx) {
        Intent i = new Intent(ctx, ImageGuideActivity.class);
        ctx.startActivity(i);
    }

    /**
     * The Chat object is passed whole under "chatSerialize", and the result returns with code 0.
     */
    public static void startChat(Activity ctx, Chat c) {
        Intent i = new Intent(ctx, ChatActivity.class);
        i.putExtra("chatSerialize", c);
        ctx.startActivityForResult(i, 0);
    }

    public static void startMsgList(Context ctx) {
        Intent i = new Intent(ctx, MyMessageListActivity.class);
        ctx.startActivity(i);
    }

    /**
     * type is passed as "msg_type". setExtraBtns calls this with 3.
     */
    public static void startPushMsgList(Activity ctx, int type) {
        Intent i = new Intent(ctx, PushMsgActivity.class);
        i.putExtra("msg_type", type);
        ctx.startActivityForResult(i, 0);
    }

    /**
     * Does nothing for null or an already hidden dialog, so it can be called repeatedly.
     */
    public static void dismisDialog(Dialog processDialog) {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    public static void dismisPop(PopupWindow processDialog) {
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
        }
    }

    /**
     * The JSON is sent as a string because an Intent cannot carry a JSONObject directly. info must
     * be non-null, and the result returns with code 4352.
     */
    public static void startWxPay(Activity ctx, JSONObject info) {
        Intent i = new Intent(ctx, WXPayEntryActivity.class);
        i.putExtra("com.pelvovik.mobile.WxPayInfo", info.toString());
        ctx.startActivityForResult(i, 4352);
    }
}

/*
 * Shows a grid of five share targets: WeChat chat, WeChat moments, QQ, QZone and Sina Weibo. It
 * posts the title, brief, image link and page link read from its launching Intent to the chosen
 * target through the UMeng social SDK. onCreate reads the extras, fills a listener list and binds
 * a grid adapter; each cell takes its icon, label and click listener from the same index of three
 * parallel sequences. Each listener calls one of the public static share methods, which other
 * activities can also call directly; they build platform-specific content, set it on the
 * controller from AppContext and post it. The CallBack passed in runs when the SDK reports
 * completion, and here it finishes the activity.
 */
package com.pelvovik.mobile.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvovik.mobile.AppContext;
import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.Constants;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.T;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.LinkedList;
import java.util.List;

public class ShareDialog extends Activity{
	private static final String TAG=ShareDialog.class.getName();
	/**
	 * Set to this activity in init; the click listeners pass it to the static share methods, which
	 * use it for toasts, SDK calls and finish().
	 */
	private Activity mContext;
	/** 分享图标 */
	private static int[] shareImgs = new int[] { R.drawable.logo_wechat,
		R.drawable.logo_wechatmoments, R.drawable.logo_qq,
		R.drawable.logo_qzone, R.drawable.logo_sinaweibo };
	/**
	 * Labels in the same order as shareImgs and the listeners list (WeChat, moments, QQ, QZone,
	 * Weibo). getView indexes all three by grid position, so adding or reordering a target means
	 * changing all three together.
	 */
	private static int[] shareTitles = new int[] { R.string.share_weixin,
		R.string.share_moment, R.string.share_qq,R.string.share_qzone, R.string.share_weibo,};
	
	private byte[] thumbArray;

	/** 分享的标题 */
	private String shareTitle="";
	/** 分享的描述 */
	private String shareBrief="";
	/** 分享图片的链接地址 */
	private String shareImgUrl;
	/** 分享的链接地址 */
	private String shareUrl;
	private Bitmap data;
	GridView gridView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		this.mContext=this;
		setContentView(R.layout.share_dialog);
		// The listener fields are instance initializers, so they are already set before onCreate
		// runs. Adding them in this order makes grid position 0 WeChat chat and position 4 Weibo.
		listeners.add(weixinListener);
		listeners.add(momentsListener);
		listeners.add(qqListener);
		listeners.add(qzoneShareListener);
		listeners.add(weiboListener);
		
		// getStringExtra returns null for a missing extra, so the empty-string defaults of
		// shareTitle and shareBrief are replaced by null when the key is absent.
		this.shareTitle = getIntent().getStringExtra(Constants.SHARE_TITLE);
		this.shareBrief = getIntent().getStringExtra(Constants.SHARE_BRIEF);
		// The key is the UPYUN_DOMAIN string itself, so the caller must put the image link under
		// exactly that string.
		this.shareImgUrl = getIntent().getStringExtra(UPYUN_DOMAIN);
		this.shareUrl = getIntent().getStringExtra("page_url");
		
		// Must follow setContentView, because it looks up the grid in the inflated layout, and
		// follow the listener setup, since getView reads the list.
		initShareBtn();
	}

	private Handler handler=new Handler();
	
	/**
	 * Registers a QZone SSO handler with the SDK, sets QZone content on the AppContext controller
	 * and then posts it. The content must be set before postShare, which sends the media set on
	 * the controller. The callback runs on completion whatever the result code, so a failed share
	 * still reaches complete().
	 */
	public static void shareQZone(final Activity mContext,String shareImgUrl,String shareTitle,String shareUrl,String shareBrief,final CallBack callBack) {
		// 添加QZone支持
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mContext,
			"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		UMSocialService mController = AppContext.getUMSS();
		UMImage urlImage = new UMImage(mContext,shareImgUrl);
		// 设置QZone分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(shareBrief);
		qzone.setTargetUrl(shareUrl);
		qzone.setTitle(shareTitle);
		qzone.setShareImage(urlImage);
		mController.setShareMedia(qzone);
		// 发送分享
		mController.postShare(mContext, SHARE_MEDIA.QZONE,
			new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
					// 200 is the SDK's success code; any other code is only logged under TAG, and
					// no message is shown to the user.
					if (eCode == 200) {
						Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
					} else {
						L.d(TAG, "分享失败[" + eCode + "] ");
					}
					if(callBack!=null){
						callBack.complete();
					}
				}
			});
	}
	
	/**
	 * Same flow as shareQZone but for QQ: register the QQ SSO handler, set QQ content, post.
	 * Success feedback goes through T.showShort.
	 */
	public static void shareQQ(final Activity mContext,String shareImgUrl,String shareTitle,String shareUrl,String shareBrief,final CallBack callBack) {
		
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mContext, "YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		UMSocialService mController = AppContext.getUMSS();
		UMImage urlImage = new UMImage(mContext,shareImgUrl);
		//设置QQ分享内容
		QQShareContent qqshare = new QQShareContent();
		qqshare.setShareContent(shareBrief);
		qqshare.setTargetUrl(shareUrl);
		qqshare.setTitle(shareTitle);
		qqshare.setShareImage(urlImage);
		mController.setShareMedia(qqshare);
		mController.postShare(mContext, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				if (eCode == 200) {
					T.showShort(mContext, "分享成功");
				} else {
					L.d(TAG, "分享失败[" + eCode + "] ");
				}
				if(callBack!=null){
					callBack.complete();
				}
			}
		});
		
	}
	
	/**
	 * 微信朋友圈
	 * @param mContext
	 * @param shareImgUrl
	 * @param shareTitle
	 * @param shareUrl
	 * @param shareBrief
	 * @param callBack
	 */
	public static void shareWeixinCircle(final Activity mContext,String shareImgUrl,String shareTitle,String shareUrl,String shareBrief,final CallBack callBack) {
		//设置微信朋友圈分享内容
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext,"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// setToCircle(true) marks this WeChat handler for the moments target, matching
		// SHARE_MEDIA.WEIXIN_CIRCLE in postShare below; shareWeixin registers its handler without
		// it for chats.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		UMSocialService mController = AppContext.getUMSS();
		UMImage urlImage = new UMImage(mContext,shareImgUrl);
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setShareImage(urlImage);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareContent(shareBrief);
		circleMedia.setTargetUrl(shareUrl);
		mController.setShareMedia(circleMedia);
		mController.postShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				if (eCode == 200) {
					Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				} else {
					L.d(TAG,"分享失败[" + eCode + "] ");
				}
				if(callBack!=null){
					callBack.complete();
				}
			}
		});
		
	}
	/**
	 * Notified once the SDK reports that a share finished, successful or not; the dialog's
	 * listeners use it to close the activity.
	 */
	public interface CallBack{
		public void complete();
	}
	/**
	 * 微信好友
	 * @param mContext
	 * @param shareImgUrl
	 * @param shareTitle
	 * @param shareUrl
	 * @param shareBrief
	 * @param callBack
	 */
	public static void shareWeixin(final Activity mContext,String shareImgUrl,String shareTitle,String shareUrl,String shareBrief,final CallBack callBack) {
		//设置微信好友分享内容
		UMWXHandler wxHandler = new UMWXHandler(mContext,"YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		UMSocialService mController = AppContext.getUMSS();
		UMImage urlImage = new UMImage(mContext,shareImgUrl);
		WeiXinShareContent circleMedia = new WeiXinShareContent();
		circleMedia.setShareImage(urlImage);
		circleMedia.setTitle(shareTitle);
		circleMedia.setShareContent(shareBrief);
		circleMedia.setTargetUrl(shareUrl);
		mController.setShareMedia(circleMedia);
		mController.postShare(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				// Only success gives feedback here; other codes go straight to the callback with
				// no log line.
				if (eCode == 200) {
					Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				}
				if(callBack!=null){
					callBack.complete();
				}
			}
		});
		
	}
	/**
	 * 微博
	 * @param mContext
	 * @param shareImgUrl
	 * @param shareTitle
	 * @param shareUrl
	 * @param shareBrief
	 * @param callBack
	 */
	public static void shareSina(final Activity mContext,String shareImgUrl,String shareTitle,String shareUrl,String shareBrief,final CallBack callBack) {
		// No SSO handler is registered before the Weibo post, unlike the QQ, QZone and WeChat
		// methods; the content goes straight to the controller.
		UMSocialService mController = AppContext.getUMSS();
		UMImage urlImage = new UMImage(mContext,shareImgUrl);
		SinaShareContent sinaShare = new SinaShareContent();
		sinaShare.setShareImage(urlImage);
		sinaShare.setTitle(shareTitle);
		sinaShare.setShareContent(shareBrief);
		sinaShare.setTargetUrl(shareUrl);
		mController.setShareMedia(sinaShare);
		mController.postShare(mContext, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
			@Override
			public void onStart() {
			}
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode,SocializeEntity entity) {
				if (eCode == 200) {
					Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT).show();
				}
				if(callBack!=null){
					callBack.complete();
				}
			}
		});
	}

	/**
	 * A LinkedList, so get(position) in getView walks the links from one end; with five entries
	 * the cost is small.
	 */
	List<View.OnClickListener> listeners=new LinkedList<View.OnClickListener>();
	View.OnClickListener weixinListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checked only for the two WeChat targets; without WeChat the activity stays open and
			// only shows a message.
			if (!AppContext.getWxApi().isWXAppInstalled()) {
				T.showShort(mContext, "你尚未安装微信");
			} else {
				shareWeixin(mContext, shareImgUrl, shareTitle, shareUrl, shareBrief,new CallBack() {
					@Override
					public void complete() {
						// Closes the share dialog once the SDK reports completion, whatever the
						// result.
						mContext.finish();
					}
				});
			}
		}
	};
	
	View.OnClickListener momentsListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!AppContext.getWxApi().isWXAppInstalled()) {
				T.showShort(mContext, "你尚未安装微信");
			} else {
				shareWeixinCircle(mContext, shareImgUrl, shareTitle, shareUrl, shareBrief,new CallBack() {
					@Override
					public void complete() {
						mContext.finish();
					}
				});
			}
		}
	};

	View.OnClickListener qzoneShareListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No install check is made before QZone, QQ or Weibo; the SDK call is made directly.
			shareQZone(mContext, shareImgUrl, shareTitle, shareUrl, shareBrief,new CallBack() {
				@Override
				public void complete() {
					mContext.finish();
				}
			});
			
		}
	};
	View.OnClickListener qqListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareQQ(mContext, shareImgUrl, shareTitle, shareUrl, shareBrief,new CallBack() {
				@Override
				public void complete() {
					mContext.finish();
				}
			});
		}
	};
	View.OnClickListener weiboListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			shareSina(mContext, shareImgUrl, shareTitle, shareUrl, shareBrief,new CallBack() {
				@Override
				public void complete() {
					mContext.finish();
				}
			});
		}
	};
	/** 分享图片链接在Intent中的键 */
	private static final String UPYUN_DOMAIN="http://tripweb-test1.b0.upaiyun.com";
	/**
	 * Binds an adapter over shareImgs to the grid in share_dialog. It must run after
	 * setContentView, or findViewById finds no grid.
	 */
	public  void initShareBtn() {
		gridView = (GridView) this.findViewById(R.id.shareGrid);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// The cell count comes from shareImgs alone, so shareTitles and listeners need at
				// least as many entries, or getView throws an index exception for the extra
				// positions.
				return shareImgs.length;
			}
			@Override
			public Object getItem(int position) {
				return shareImgs[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a new cell on each call. The icon, label and click listener all come
				// from index position; for example, position 2 gives logo_qq, share_qq and
				// qqListener.
				View v = ShareDialog.this.getLayoutInflater().inflate(
					R.layout.ad_share_btn, null);
				ImageView shareImg = (ImageView) v.findViewById(R.id.share_btn);
				shareImg.setImageResource(shareImgs[position]);
				TextView share_title=(TextView)v.findViewById(R.id.shareBtnTitle);
				share_title.setText(shareTitles[position]);
				v.setOnClickListener(listeners.get(position));
				return v;
			}
		});
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap's pixel memory is released only when one was assigned; after recycle() it
		// cannot be drawn again.
		if (data != null) {
			data.recycle();
		}
	}
	
}

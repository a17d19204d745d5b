/*
 * Image carousel whose height follows its width at a fixed ratio, with one page and one indicator
 * dot per Action; tapping an image opens that action's redirect URL. initData builds the views,
 * the adapter and the page listener, then calls startPlay. A single-thread scheduler advances
 * currentItem every playInterval seconds off the UI thread and posts to handler, which moves the
 * pager on the UI thread. The page listener keeps currentItem and the dot highlight in step with
 * manual swipes and wraps around at either end after a drag.
 */
package com.pelvovik.mobile.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Action;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BannerView extends RelativeLayout {
    /**
     * Period, in seconds, of the auto-advance timer.
     */
    private static final int playInterval = 5;
    private boolean autoPlay = true;
    private int currentItem;
    private ViewPager vPager;
    private LinearLayout dotsHolder;
    private List<View> dots;
    private Context context;
    private List<Action> actions;
    private List<ImageView> imgs;
    private DisplayImageOptions options;
    private ImageLoader mImageLoader;
    static final String TAG = BannerView.class.getName();
    /**
     * Height is width divided by this; for example, 1080 px wide gives 1080 / 1.6842105 ≈ 641.25,
     * truncated to 641 px.
     */
    private float ratio = 1.6842105f;

    public BannerView(Context context) {
        super(context);
        init(context);
    }

    public BannerView(Context context, AttributeSet attr) {
        super(context, attr);
        init(context);
    }
    public BannerView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_banner, this, true);
        vPager = (ViewPager) findViewById(R.id.vPager);
        dotsHolder = (LinearLayout) findViewById(R.id.dotsHolder);
        options = ImageUtil.getDisplayImageOptions();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both dimensions are forced EXACTLY, so the children always get the computed aspect ratio
        // whatever the parent's height spec says.
        int width = measureWidth(widthMeasureSpec);
        float height = width / ratio;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // AT_MOST and EXACTLY both take the full spec size; an UNSPECIFIED spec falls back to 500
        // px.
        if (specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 500;
        }
        return result;
    }


    /**
     * Each call replaces both lists, empties the dot row and installs a fresh adapter and
     * listener, so calling it again rebuilds the banner rather than appending to it. currentItem
     * is not reset.
     */
    public void initData(List<Action> actions) {
        imgs = new LinkedList<ImageView>();
        dots = new LinkedList<View>();
        mImageLoader = ImageLoader.getInstance();


        this.actions = actions;
        //指示器绑定数据
        dotsHolder.removeAllViews();
        int size_14 = DensityUtil.dip2px(context, 14);
        int size_3 = DensityUtil.dip2px(context, 3);
        // Each dot is 14dp square with 3dp on either side, so it takes 20dp of row width.
        final LinearLayout.LayoutParams dot_param = new LinearLayout.LayoutParams(size_14, size_14);
        dot_param.setMargins(size_3, 0, size_3, 0);


        for (int i = 0; i < actions.size(); i++) {
            // Held in a final local so each click listener opens its own action's URL, not the
            // last one in the loop.
            final Action ac = actions.get(i);
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIHelper.startWebView(context, ac.getRedirectUrl());
                }
            });
            // The image fills in asynchronously once the loader fetches it.
            mImageLoader.displayImage(actions.get(i).getImgUrl(), image, options);
            imgs.add(image);

            ImageButton dot = new ImageButton(context);
            dot.setBackgroundResource(R.drawable.dot);
            dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            dot.setLayoutParams(dot_param);
            dots.add(dot);
            // The holder was emptied above, so it holds one dot per action of this call.
            dotsHolder.addView(dot);
        }

        //轮播设置
        vPager.setFocusable(true);
        vPager.setAdapter(new BannerAdapter());
        vPager.setOnPageChangeListener(new BannerPageChange());


        startPlay();
    }


    /**
     * 开始轮播
     */
    public void startPlay() {
        // Stopping first leaves at most one timer running across repeated calls; a new executor is
        // needed because a shut-down one cannot be reused.
        stopPlay();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The initial delay of 0 makes the first tick run at once; with 3 images and currentItem
        // 0, the pager moves to 1 immediately, then to 2 and 0 at 5-second steps.
        scheduledExecutorService.scheduleAtFixedRate(new SlideTask(), 0, playInterval, TimeUnit.SECONDS);
    }

    /**
     * 停止轮播
     */
    public void stopPlay() {
        // Stops new ticks from being scheduled; a tick already running still completes.
        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdown();
    }


    // 异步轮播图片
    private ScheduledExecutorService scheduledExecutorService;


    // 轮播对象
    private class SlideTask implements Runnable {
        public void run() {
            // Runs on the executor thread and only changes the index; with 3 images, index 2 wraps
            // to 0. The view change goes through handler because views must be touched on the UI
            // thread.
            currentItem = (currentItem + 1) % imgs.size();
            handler.obtainMessage().sendToTarget();
        }
    }


    // 异步更新轮播图片
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Reads currentItem when the message arrives, so it shows whatever the last tick or
            // manual selection left there.
            vPager.setCurrentItem(currentItem);
        }
    };

    class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count equals the image count, with no extra pages, so wrapping past either end
            // is left to BannerPageChange.
            return imgs.size();
        }

        @Override
        public boolean isViewFromObject(View container, Object obj) {
            return container == obj;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(imgs.get(position), 0);
            return imgs.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(imgs.get(position));
        }
    }

    class BannerPageChange implements ViewPager.OnPageChangeListener {
        /**
         * Becomes true once a scroll enters the settling state.
         */
        boolean isAutoPlay = false;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Syncing currentItem lets the next timer tick continue from the page the user picked.
            currentItem = pos;
            if (dots == null) return;
            // Exactly the selected index gets dot_hover; all others revert to dot.
            for (int j = 0; j < dots.size(); j++) {
                if (j == pos) {
                    dots.get(pos).setBackgroundResource(R.drawable.dot_hover);
                } else {
                    dots.get(j).setBackgroundResource(R.drawable.dot);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_DRAGGING://手势滑动中
                    // A drag clears the flag; only a drag that ends without settling on a new page
                    // reaches the idle state with it still false.
                    isAutoPlay = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING://界面切换中
                    isAutoPlay = true;
                    break;
                case ViewPager.SCROLL_STATE_IDLE://滑动结束，即切换完毕或者加载完毕
                    // 当前为最后一张，此时从右向左滑，则切换到第一张
                    if (vPager.getCurrentItem() == vPager.getAdapter().getCount() - 1 && !isAutoPlay) {
                        vPager.setCurrentItem(0);
                    }
                    // 当前为第一张，此时从左向右滑，则切换到最后一张
                    else if (vPager.getCurrentItem() == 0 && !isAutoPlay) {
                        vPager.setCurrentItem(vPager.getAdapter().getCount() - 1);
                    }
                    break;
            }
        }
    }


    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reports that it can scroll sideways in every direction, whatever the current page.
        return true;
    }
}

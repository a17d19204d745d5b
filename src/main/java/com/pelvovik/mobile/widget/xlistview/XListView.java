/*
 * Adds pull-down-to-refresh to a ListView through a header row added as the first, non-selectable
 * item. While the list is at the top, a downward drag grows the header's container by the finger
 * distance divided by 1.8. The arrow and hint show whether letting go would refresh. A release
 * past the header content's height marks a refresh and calls onRefresh, and the header then
 * settles at the content's full height until stopRefresh folds it away.
 */
package com.pelvovik.mobile.widget.xlistview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvovik.mobile.R;

/**
 * ListView with pull-down-to-refresh (header); the owner ends a refresh with stopRefresh().
 * Load-more is not offered: its switch and stop calls do nothing.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * Header display states: pull to refresh, release to refresh, and refreshing.
     */
    private static final int NORMAL = 0;
    private static final int READY = 1;
    private static final int LOADING = 2;
    /**
     * Damps the drag: a 90px finger movement grows the header by 50px.
     */
    private static final float OFFSET_RATIO = 1.8f;

    /**
     * headerBox is the parent of headerContent, and its layout height is what grows and shrinks.
     * headerContent keeps its own height, which serves as the refresh threshold.
     */
    private final View headerBox, headerContent, headerArrow, headerProgress;
    private final TextView headerHint;
    private IXListViewListener listener;
    private boolean refreshEnable = true, refreshing;
    /**
     * -1 means no pointer is being tracked.
     */
    private float lastY = -1;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View header = inflate(context, R.layout.xlistview_header, null);
        headerContent = header.findViewById(R.id.xlistview_header_content);
        headerBox = (View) headerContent.getParent();
        headerArrow = header.findViewById(R.id.xlistview_header_arrow);
        headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
        headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
        addHeaderView(header, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        refreshEnable = enable;
        // The content is hidden but keeps its place in layout, so its height stays available.
        headerContent.setVisibility(enable ? VISIBLE : INVISIBLE);
    }

    public void setPullLoadEnable(boolean enable) {
    }

    public void stopRefresh() {
        // Does nothing when no refresh is running, so extra calls are harmless.
        if (refreshing) {
            refreshing = false;
            setHeaderState(NORMAL);
            resetHeader();
        }
    }

    public void stopLoadMore() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If the gesture's down event never reached here, the first event seen seeds lastY, so its
        // delta is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getRawY() - lastY) / OFFSET_RATIO;
                lastY = ev.getRawY();
                // Position 0 is the header row, so it must be on screen. Once the header is open,
                // upward moves shrink it back as well.
                if (refreshEnable && getFirstVisiblePosition() == 0 && (headerHeight() > 0 || dy > 0)) {
                    setHeaderHeight((int) (headerHeight() + dy));
                    if (!refreshing) {
                        // With a 60px content and a 120px finger drag, dy becomes 66 after the int
                        // cast, which is more than 60, so the state turns READY. During a refresh
                        // the LOADING display is left alone.
                        setHeaderState(headerHeight() > headerContent.getHeight() ? READY : NORMAL);
                    }
                    // Keeps the list pinned to its top while the header changes height.
                    setSelection(0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    if (refreshEnable && !refreshing && headerHeight() > headerContent.getHeight()) {
                        refreshing = true;
                        setHeaderState(LOADING);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    }
                    // Runs after every release at the top: it folds the header, or settles it at
                    // full height if a refresh just started.
                    resetHeader();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Folds the header away, or back to its full height while a refresh runs. */
    private void resetHeader() {
        int to = refreshing ? headerContent.getHeight() : 0;
        // During a refresh the header only shrinks back to the content height. A header already at
        // or below that height is left where it is.
        if (!refreshing || headerHeight() > to) {
            ValueAnimator anim = ValueAnimator.ofInt(headerHeight(), to).setDuration(300);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setHeaderHeight((Integer) animation.getAnimatedValue());
                }
            });
            anim.start();
        }
    }

    private int headerHeight() {
        // The header height is read from the box's layout params, which setHeaderHeight keeps at 0
        // or more.
        return headerBox.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = headerBox.getLayoutParams();
        // Negative results from upward drags are clamped to 0.
        lp.height = Math.max(0, height);
        headerBox.setLayoutParams(lp);
    }

    private void setHeaderState(int state) {
        headerArrow.setVisibility(state == LOADING ? INVISIBLE : VISIBLE);
        // In READY the arrow turns 180 degrees, and it is hidden while the progress spinner shows.
        headerArrow.setRotation(state == READY ? 180 : 0);
        headerProgress.setVisibility(state == LOADING ? VISIBLE : INVISIBLE);
        headerHint.setText(state == NORMAL ? R.string.xlistview_header_hint_normal
                : state == READY ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_loading);
    }
}

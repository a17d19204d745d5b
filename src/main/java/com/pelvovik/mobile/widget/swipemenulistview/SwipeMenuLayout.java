/*
 * Wraps one list row as a FrameLayout. It holds the adapter's content view at full width and a
 * horizontal strip of menu buttons laid out just past its right edge. SwipeMenuListView moves the
 * row with swipe, finishes the gesture with settle or smoothTo, and the adapter stores the row's
 * current list position. Menu button clicks go back to the list through onMenuClick with the
 * button's index.
 */
package com.pelvovik.mobile.widget.swipemenulistview;

import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A list row: the adapter's view with the menu buttons laid out just past its right edge.
 * Scrolling the row left by up to the menu width uncovers them.
 */
class SwipeMenuLayout extends FrameLayout {

    final View content;
    final SwipeMenu menu;
    private final LinearLayout menuView;
    /**
     * Updated by the adapter on every bind, so a menu click reports the row's current position
     * rather than the one it was created for.
     */
    int position;

    SwipeMenuLayout(View content, SwipeMenu menu, final SwipeMenuListView list) {
        super(content.getContext());
        this.content = content;
        this.menu = menu;
        setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menuView = new LinearLayout(getContext());
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            ImageView button = new ImageView(getContext());
            button.setBackground(item.background);
            button.setImageDrawable(item.icon);
            button.setScaleType(ImageView.ScaleType.CENTER);
            // The loop index is copied into a final local so the click listener can report which
            // button was tapped.
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.onMenuClick(SwipeMenuLayout.this, index);
                }
            });
            // Each button gets its item's width and the strip's full height, so buttons match the
            // row's height.
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
        }
        addView(menuView);
    }

    /**
     * A row with no menu items has an empty strip, and the list never starts a swipe on it.
     */
    boolean hasMenu() {
        return menuView.getChildCount() > 0;
    }

    void swipe(float x) {
        // Clamps the scroll to the strip width. With a 240px menu, x=-30 gives 0 and x=300 gives
        // 240.
        scrollTo((int) Math.max(0, Math.min(menuView.getWidth(), x)), 0);
    }

    /** Finishes a swipe on the nearer side and answers whether the menu ends up open. */
    boolean settle() {
        // With a 240px menu, a scroll of 130 opens (130 > 120), while exactly 120 closes.
        boolean open = getScrollX() > menuView.getWidth() / 2;
        smoothTo(open);
        return open;
    }

    void smoothTo(boolean open) {
        // Animates the view's scrollX property through setScrollX, from the current offset to
        // fully open or fully closed.
        ObjectAnimator.ofInt(this, "scrollX", open ? menuView.getWidth() : 0).setDuration(200).start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured first, because its height sets both the row height and the menu
        // strip height.
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        // An UNSPECIFIED width lets the strip take the sum of its buttons' widths, and an EXACTLY
        // height stretches the buttons to the content height.
        menuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(content.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), content.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The content fills the row, and the strip starts at r-l, just outside the visible area.
        // Only a positive scrollX brings it into view.
        content.layout(0, 0, r - l, b - t);
        menuView.layout(r - l, 0, r - l + menuView.getMeasuredWidth(), b - t);
    }
}

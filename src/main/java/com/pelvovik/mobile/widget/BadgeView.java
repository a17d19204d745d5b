/*
 * The badge is an Observer: update reads an Integer count, shows it as text when above zero and
 * hides the badge otherwise. The target must already have a parent when the badge is built, since
 * the wrap needs its index and layout params.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelvovik.mobile.common.DensityUtil;

import java.util.Observable;
import java.util.Observer;

/**
 * Count badge drawn over the top right corner of a target view. The target is moved into a new
 * FrameLayout that takes its place and layout params in the parent, and the badge sits above it;
 * a text target leaves room on its right while the badge shows, so its characters stay readable.
 */
public class BadgeView extends TextView implements Observer {

    private final View target;
    private int num;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        int p = DensityUtil.dip2px(context, 5);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.RED);
        // Radius is twice the 5dp side padding, in pixels, which rounds the badge ends into a
        // pill.
        bg.setCornerRadius(p * 2);
        setBackground(bg);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(p, 0, p, 0);
        // Starts hidden; update or show makes it visible.
        setVisibility(GONE);

        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        // The container copies the target's selected state only at wrap time.
        container.setSelected(target.isSelected());
        // Inserted at the target's old index with its old params, so the parent's layout and
        // sibling order stay the same.
        parent.addView(container, index, lp);
        container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        // Must follow addView, because setBadgeMargin reads the FrameLayout params set there;
        // before that getLayoutParams has none.
        setBadgeMargin(p);
    }

    public View getTarget() {
        return target;
    }

    public int getNum() {
        return num;
    }

    public void setBadgeMargin(int margin) {
        setBadgeMargin(margin, margin);
    }

    public void setBadgeMargin(int horizontal, int vertical) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.rightMargin = horizontal;
        lp.topMargin = vertical;
        setLayoutParams(lp);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Measured unconstrained so its width is known before layout. For example, a 30px badge
        // with a 14px margin reserves 44px.
        measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        makeRoom(getMeasuredWidth() + ((FrameLayout.LayoutParams) getLayoutParams()).rightMargin);
    }

    public void hide() {
        setVisibility(GONE);
        makeRoom(0);
    }

    private void makeRoom(int width) {
        if (target instanceof TextView) {
            ((FrameLayout.LayoutParams) target.getLayoutParams()).rightMargin = width;
            target.requestLayout();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be an Integer; anything else throws ClassCastException, and null throws
        // NullPointerException on unboxing.
        num = (Integer) data;
        if (num > 0) {
            setText(String.valueOf(num));
            show();
        } else {
            hide();
        }
    }
}

/*
 * Holds one menu button's look. The fields are package-private and are read directly by
 * SwipeMenuLayout when it builds the row's buttons.
 */
package com.pelvovik.mobile.widget.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One menu button: background, width in px and icon.
 */
public class SwipeMenuItem {

    private final Context context;
    Drawable background;
    Drawable icon;
    /**
     * Width is in pixels. An item whose width is never set keeps 0 and gives a zero-width button.
     */
    int width;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setIcon(int resId) {
        // The resource is resolved right away through the stored context, which is why the item
        // holds a Context.
        icon = context.getResources().getDrawable(resId);
    }

    public void setWidth(int width) {
        this.width = width;
    }
}

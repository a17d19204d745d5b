/*
 * Builds a grid cell from a center-cropped image that fills the frame and a check icon placed over
 * its top-right corner. The cell starts unchecked, and setChecked swaps the icon between the two
 * drawables.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelvovik.mobile.R;

/**
 * Square photo cell with a check mark in its top right corner.
 */
public class PhotoGridItem extends FrameLayout {

    private final ImageView image;
    private final ImageView check;

    public PhotoGridItem(Context context) {
        super(context);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        check = new ImageView(context);
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT));
        setChecked(false);
    }

    public ImageView getmImageView() {
        return image;
    }

    public void setChecked(boolean checked) {
        // Only the check icon changes here; the photo itself is untouched.
        check.setImageResource(checked ? R.drawable.img_checked : R.drawable.img_unckecked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passes the width spec in both slots, so the cell's height always equals its width. A
        // 120px grid column gives a 120x120 cell, whatever height the parent offers.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

/*
 * Draws the image through a rounded-rectangle clip that covers the whole view. The clip path is
 * rebuilt on every draw from the current size, so the view needs no handling when it is resized.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvovik.mobile.common.DensityUtil;

/**
 * Image clipped to a rectangle with 5dp rounded corners.
 */
public class RoundCornerImageView extends ImageView {

    private final Path path = new Path();
    private final float radius;

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 5dp radius is converted to pixels once at construction, so it follows the screen
        // density.
        radius = DensityUtil.dip2px(context, 5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // Uses the full view bounds, so the corners are rounded at the view's edges even when the
        // image does not fill the view.
        path.addRoundRect(0, 0, getWidth(), getHeight(), radius, radius, Path.Direction.CW);
        // The save/restore pair confines the clip to the image drawing in super.onDraw.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}

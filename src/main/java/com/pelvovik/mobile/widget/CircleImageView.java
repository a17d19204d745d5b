/*
 * Draws the image through a circular clip centred in the view, after forcing center-crop so the
 * circle is always filled. The radius is half the shorter side.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Center-cropped image clipped to a circle.
 */
public class CircleImageView extends ImageView {

    private final Path path = new Path();

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 200x120 view, cx=100, cy=60 and r=60, so the circle touches the top and bottom
        // edges and leaves 40px bands on the left and right.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        // The save/restore pair keeps the clip from reaching anything drawn on the same canvas
        // after the image.
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
    }
}

package com.pelvovik.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvovik.mobile.R;

/**
 * Center-cropped image clipped to a circle, with an optional ring (border_width, border_color).
 */
public class CircleImageView extends ImageView {

    private final Path path = new Path();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        border.setStrokeWidth(a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0));
        border.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
        a.recycle();
        border.setStyle(Paint.Style.STROKE);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        path.reset();
        path.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        float w = border.getStrokeWidth();
        if (w > 0) {
            canvas.drawCircle(cx, cy, r - w / 2, border);
        }
    }
}

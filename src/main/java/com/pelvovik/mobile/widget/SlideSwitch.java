/*
 * Draws a two-state switch by hand: a coloured or grey track with a white square or round knob at
 * one end. The colour, starting state and shape come from XML attributes. Each finger lift flips
 * the state, redraws the switch and tells the listener which state it is now in. No setter changes
 * the state from code.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.DensityUtil;

/**
 * On/off switch (attrs themeColor, isOpen, shape: 1 rect, 2 circle). A tap toggles it and the
 * listener hears every change.
 */
public class SlideSwitch extends View {

    public interface SlideListener {
        void open();

        void close();
    }

    /**
     * Only the value 1 gives square corners; any other shape value draws a pill-shaped track and a
     * round knob.
     */
    private static final int SHAPE_RECT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int themeColor;
    private final int shape;
    private boolean isOpen;
    private SlideListener listener;

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default values: green theme colour, closed, rectangular. recycle() must come after the
        // last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slideswitch);
        themeColor = a.getColor(R.styleable.slideswitch_themeColor, Color.GREEN);
        isOpen = a.getBoolean(R.styleable.slideswitch_isOpen, false);
        shape = a.getInt(R.styleable.slideswitch_shape, SHAPE_RECT);
        a.recycle();
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size is 50x28dp. resolveSize uses an exact parent size as given and caps the
        // default at an AT_MOST limit.
        setMeasuredDimension(resolveSize(DensityUtil.dip2px(getContext(), 50), widthMeasureSpec),
                resolveSize(DensityUtil.dip2px(getContext(), 28), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With w=50 and h=28: inset=2.8 and size=22.4. The knob is a square with a 2.8 margin on
        // every side of its end of the track.
        float w = getWidth(), h = getHeight(), inset = h / 10, size = h - 2 * inset;
        // In the round shape the track radius h/2 makes a pill, and the knob radius size/2 turns
        // the knob into a circle.
        float r = shape == SHAPE_RECT ? 0 : h / 2, kr = shape == SHAPE_RECT ? 0 : size / 2;
        paint.setColor(isOpen ? themeColor : Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // Closed puts the knob at left=2.8. Open shifts it by w-h to left=24.8, ending at 47.2 and
        // leaving the same 2.8 gap on the right.
        float left = inset + (isOpen ? w - h : 0);
        canvas.drawRoundRect(left, inset, left + size, inset + size, kr, kr, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift counts, so a press that drags around and then lifts still toggles. The
        // state is flipped before the listener runs, so open()/close() already see the new state.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            isOpen = !isOpen;
            invalidate();
            if (listener != null) {
                if (isOpen) {
                    listener.open();
                } else {
                    listener.close();
                }
            }
        }
        // Consuming every event, down included, is what makes the later ACTION_UP arrive here.
        return true;
    }
}

package com.pelvovik.mobile.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.DensityUtil;

/**
 * On/off switch (attrs themeColor, isOpen, shape: 1 rect, 2 circle). A tap toggles it, a drag
 * moves the knob and the side it is released on wins. The listener hears every change.
 */
public class SlideSwitch extends View {

    public interface SlideListener {
        void open();

        void close();
    }

    private static final int SHAPE_RECT = 1;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int themeColor;
    private final int shape;
    private boolean isOpen;
    private float knob;
    private float downX, downKnob;
    private SlideListener listener;

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.slideswitch);
        themeColor = a.getColor(R.styleable.slideswitch_themeColor, Color.GREEN);
        isOpen = a.getBoolean(R.styleable.slideswitch_isOpen, false);
        shape = a.getInt(R.styleable.slideswitch_shape, SHAPE_RECT);
        a.recycle();
        knob = isOpen ? 1 : 0;
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(DensityUtil.dip2px(getContext(), 50), widthMeasureSpec),
                resolveSize(DensityUtil.dip2px(getContext(), 28), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), inset = h / 10, size = h - 2 * inset;
        float r = shape == SHAPE_RECT ? 0 : h / 2, kr = shape == SHAPE_RECT ? 0 : size / 2;
        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(themeColor);
        paint.setAlpha((int) (255 * knob));
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        float left = inset + knob * (w - h);
        canvas.drawRoundRect(left, inset, left + size, inset + size, kr, kr, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downKnob = knob;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                knob = Math.max(0, Math.min(1, downKnob + dx / (getWidth() - getHeight())));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                boolean tap = Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop();
                setOpen(tap ? !isOpen : knob > 0.5f);
                break;
            case MotionEvent.ACTION_CANCEL:
                setOpen(isOpen);
                break;
        }
        return true;
    }

    private void setOpen(boolean open) {
        ValueAnimator anim = ValueAnimator.ofFloat(knob, open ? 1 : 0).setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                knob = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        anim.start();
        if (open != isOpen) {
            isOpen = open;
            if (listener != null) {
                if (open) {
                    listener.open();
                } else {
                    listener.close();
                }
            }
        }
    }
}

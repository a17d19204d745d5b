/*
 * List footer that shows exactly one of four child views, chosen by setStatus, and starts in
 * LOADING. Its height follows the status: 50dp normally and 300dp for NO_DATA. When built with a
 * parent it takes that parent's current width exactly; otherwise it uses the width spec it is
 * given.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.L;

public class FooterView extends LinearLayout {

    private static final String TAG = FooterView.class.getName();

    /**
     * Any status outside these four is stored by setStatus but changes no visibility.
     */
    public static final int LOADING = 0;
    public static final int LOAD_FINISH = 1;
    public static final int CLICK_LOAD = 2;
    public static final int NO_DATA = 3;

    Context ctx;
    View view_loading;
    View view_click_load;
    View view_load_finish;
    View view_no_data;
    int status;

    ViewGroup parent;

    public FooterView(Context context) {
        super(context);
        init(context);
    }

    /**
     * The parent is used only to take its width in onMeasure.
     */
    public FooterView(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
        init(context);
    }

    public FooterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FooterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx) {
        this.ctx = ctx;
        inflate(ctx, R.layout.view_loading, this);
        view_loading = findViewById(R.id.foot_loading);
        view_click_load = findViewById(R.id.load_more);
        view_load_finish = findViewById(R.id.load_finish);
        view_no_data = findViewById(R.id.view_no_data);
        // Must come after the lookups above, since setStatus dereferences all four views.
        setStatus(LOADING);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is recomputed from the stored status on every measure pass, so after
        // setStatus(NO_DATA) the next layout gives 300dp instead of 50dp.
        int height = DensityUtil.dip2px(ctx, 50);

        if (status == NO_DATA) {
            height = DensityUtil.dip2px(ctx, 300);
        }


        if (parent != null) {
            // getWidth is 0 until the parent has been laid out, so an early measure gives the
            // footer zero width.
            int width = MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.EXACTLY);
            super.onMeasure(width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            L.d(TAG, "parent width " + parent.getWidth());
        } else {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Each known status makes one child VISIBLE and the other three GONE, so the previous state
     * never lingers.
     */
    public void setStatus(int status) {
        this.status = status;
        switch (status) {
            case LOADING:
                view_loading.setVisibility(VISIBLE);
                view_click_load.setVisibility(GONE);
                view_load_finish.setVisibility(GONE);
                view_no_data.setVisibility(GONE);
                break;
            case LOAD_FINISH:
                view_loading.setVisibility(GONE);
                view_click_load.setVisibility(GONE);
                view_load_finish.setVisibility(VISIBLE);
                view_no_data.setVisibility(GONE);
                break;
            case CLICK_LOAD:
                view_loading.setVisibility(GONE);
                view_click_load.setVisibility(VISIBLE);
                view_load_finish.setVisibility(GONE);
                view_no_data.setVisibility(GONE);
                break;

            case NO_DATA:
                view_loading.setVisibility(GONE);
                view_click_load.setVisibility(GONE);
                view_load_finish.setVisibility(GONE);
                view_no_data.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }

    public int getStatus() {
        return this.status;
    }
}

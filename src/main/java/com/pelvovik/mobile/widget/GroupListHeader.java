/*
 * Header with a fixed 70dp height that holds a ViewFlipper and a create-group button. setState
 * picks which flipper child shows and whether the button is visible; the button opens the
 * create-group screen through UIHelper.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.DensityUtil;
import com.pelvovik.mobile.common.UIHelper;

public class GroupListHeader extends LinearLayout {

    public static final String TAG = GroupListHeader.class.getName();

    /**
     * setState shows flipper child 0 with the button for DEFAULT, child 0 without it for
     * NO_CREATE, and child 1 with it for NO_GROUP; any other value leaves the header unchanged.
     */
    public final static int HEADER_DEFAULT = 0;
    public final static int HEADER_NO_CREATE = 1;
    public final static int HEADER_NO_GROUP = 2;

    int height;
    Context ctx;
    ViewFlipper vf;
    private Button createBtn;

    public GroupListHeader(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public GroupListHeader(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }

    public GroupListHeader(Context ctx, AttributeSet attr, int defStyleAttr) {
        super(ctx, attr, defStyleAttr);
        init(ctx);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //指定Header的高度
        int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, h);
    }


    public void init(Context ctx) {
        this.ctx = ctx;
        height = DensityUtil.dip2px(ctx, 70);
        LayoutInflater.from(ctx).inflate(R.layout.ad_group_list_header, this);
        vf = (ViewFlipper) findViewById(R.id.header);
        createBtn = (Button) findViewById(R.id.createGroup);

        createBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the context passed to init.
                UIHelper.startCreateGroup(ctx);
            }
        });
    }


    public void setState(int state) {
        switch (state) {
            case HEADER_DEFAULT:
                vf.setDisplayedChild(0);
                createBtn.setVisibility(VISIBLE);
                break;

            case HEADER_NO_CREATE:
                vf.setDisplayedChild(0);
                createBtn.setVisibility(GONE);
                break;
            case HEADER_NO_GROUP:
                vf.setDisplayedChild(1);
                createBtn.setVisibility(VISIBLE);
                break;
            default:
                break;
        }
    }


}

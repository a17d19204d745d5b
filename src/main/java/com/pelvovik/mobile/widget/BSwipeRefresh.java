/*
 * Pull-to-refresh layout that decides whether a pull may start by asking a separately supplied
 * view, not its direct child, whether it can scroll up.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BSwipeRefresh extends SwipeRefreshLayout {
    static final String TAG = BSwipeRefresh.class.getName();

    private ViewGroup viewGroup;
    public BSwipeRefresh(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public BSwipeRefresh(Context ctx, AttributeSet attr) {
        super(ctx, attr);
        init(ctx);
    }

    private void init(Context context) {
    }

    public void setViewGroup(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    /**
     * A true result means there is content above, so the pull scrolls the view instead of
     * refreshing; setViewGroup must be called first, since there is no null check.
     */
    @Override
    public boolean canChildScrollUp() {
        return viewGroup.canScrollVertically(-1);
    }


}

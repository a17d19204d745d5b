/*
 * Wraps the adapter given to setAdapter so every row comes back as a SwipeMenuLayout whose menu
 * the SwipeMenuCreator fills. On a down event the list records the touched row and closes any
 * other open row. A mostly horizontal move past the touch slop then takes over the gesture: the
 * list cancels its own scrolling and click handling and drags that row instead. On the lift the
 * row settles open or closed, and the row left open is remembered so the next touch elsewhere can
 * close it.
 */
package com.pelvovik.mobile.widget.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows open a menu (made by the SwipeMenuCreator) when swiped to the left.
 * One row is open at a time; a touch on another row closes it.
 */
public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private final int touchSlop;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    /**
     * The row under the current gesture's down event, or null when that point holds no
     * SwipeMenuLayout.
     */
    private SwipeMenuLayout touchRow;
    /**
     * The one row left open after the last swipe, if any.
     */
    private SwipeMenuLayout openRow;
    private boolean swiping;
    /**
     * startX is the finger x that maps to scroll 0 for the row being dragged.
     */
    private float downX, downY, startX;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The caller's adapter is wrapped, so getAdapter() returns the wrapper and not the object
        // passed in.
        super.setAdapter(new MenuAdapter(adapter));
    }

    void onMenuClick(SwipeMenuLayout row, int index) {
        // If there is no listener, or the listener returns false, the row slides shut. Returning
        // true leaves the menu open.
        if (menuItemClickListener == null
                || !menuItemClickListener.onMenuItemClick(row.position, row.menu, index)) {
            row.smoothTo(false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            swiping = false;
            downX = ev.getX();
            downY = ev.getY();
            // pointToPosition returns -1 off any row, which gives a negative index. getChildAt
            // answers null for an out-of-range index, so touchRow ends up null, as it does for any
            // header or footer view that is not a SwipeMenuLayout.
            View v = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            touchRow = v instanceof SwipeMenuLayout ? (SwipeMenuLayout) v : null;
            // Touching the open row itself keeps it open, so the user can drag it back shut.
            if (openRow != null && openRow != touchRow) {
                openRow.smoothTo(false);
                openRow = null;
            }
        }
        // Once startSwipe returns true, the list intercepts the rest of the gesture and child
        // views stop receiving it.
        return startSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Until a swipe starts, events go to ListView's normal scrolling and click handling.
        if (!swiping && !startSwipe(ev)) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            // Example: a swipe starting at x=300 on a closed row gives startX=300, and a finger at
            // 180 scrolls 120. On a row open at 240 with the start at x=100, startX=340, so moving
            // right to x=200 scrolls back to 140.
            touchRow.swipe(startX - ev.getX());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            // settle decides between open and closed, and only an opened row is remembered.
            openRow = touchRow.settle() ? touchRow : null;
        }
        return true;
    }

    /** Starts a swipe on a horizontal move past the touch slop over a row that has a menu. */
    private boolean startSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        // Either horizontal direction counts, so an open row can be dragged shut. With a slop of
        // 16px, dx=-20 and dy=8 start a swipe, while dx=-20 and dy=25 do not.
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || touchRow == null || !touchRow.hasMenu()
                || Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY)) {
            return false;
        }
        swiping = true;
        // Adding the current scroll means the row does not jump when dragging begins on a row that
        // is already open.
        startX = ev.getX() + touchRow.getScrollX();
        // The copied event is turned into a CANCEL and fed to ListView's own handler, so it drops
        // its pressed state, pending click and scroll. The copy is recycled after use.
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
        return true;
    }

    /** Wraps each row of the given adapter in a SwipeMenuLayout. */
    private class MenuAdapter extends BaseAdapter {

        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            // Passes the wrapped adapter's change and invalidate notices on to the list, so data
            // updates still refresh it.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public int getItemViewType(int position) {
            // View types are passed through so recycled rows come back for rows of the same type.
            // This matters because each row's menu was built once for the type it was created
            // with.
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because this adapter only ever returns SwipeMenuLayout rows, so those
            // are the only views the list hands back to it.
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            if (row == null) {
                SwipeMenu menu = new SwipeMenu(adapter.getItemViewType(position));
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new SwipeMenuLayout(adapter.getView(position, null, parent), menu, SwipeMenuListView.this);
            } else {
                // Resets the scroll so a recycled row does not show a previous row's open menu.
                // The content is rebound by passing row.content as convertView. The returned view
                // is not used, so only changes made to row.content itself reach the screen.
                row.scrollTo(0, 0);
                adapter.getView(position, row.content, parent);
            }
            row.position = position;
            return row;
        }
    }
}

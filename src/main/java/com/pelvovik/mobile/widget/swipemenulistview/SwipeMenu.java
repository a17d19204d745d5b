package com.pelvovik.mobile.widget.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind one list row, built for the row's adapter view type.
 */
public class SwipeMenu {

    final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();
    private final int viewType;

    SwipeMenu(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}

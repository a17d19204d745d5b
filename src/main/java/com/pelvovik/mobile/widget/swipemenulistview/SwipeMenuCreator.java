package com.pelvovik.mobile.widget.swipemenulistview;

/**
 * Fills the menu of a new row; SwipeMenu.getViewType() tells which kind of row it is.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}

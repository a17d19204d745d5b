package com.pelvovik.mobile.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.pelvovik.mobile.R;

/**
 * A photo tag label. left and top hold its position (px) inside the tag holder, and getTag()
 * answers the tag text.
 */
public class TagView extends TextView {

    public int left;
    public int top;
    private String tag;

    public TagView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.tag_bg);
        setTextColor(Color.WHITE);
        setTextSize(12);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine();
    }

    public void setTagStr(String tag) {
        this.tag = tag;
        setText(tag);
    }

    @Override
    public String getTag() {
        return tag;
    }
}

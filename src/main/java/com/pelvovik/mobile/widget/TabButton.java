/*
 * Builds a vertical, centred LinearLayout by inflating view_tab_button into itself. It fills the
 * tabImage icon and the tabText title from the src and text attributes, and applies the checked
 * attribute as the initial selection. Selecting the button changes the title colour here and
 * switches the icon through its selected-state drawable.
 */
package com.pelvovik.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvovik.mobile.R;

/**
 * Bottom tab: icon over title, both from the src/text attributes. Selection passes down to the
 * icon (state_selected drawables) and switches the title colour.
 */
public class TabButton extends LinearLayout {

    private final TextView text;

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Passing this as the root attaches the inflated children directly to the button, which
        // lets findViewById below find them.
        inflate(context, R.layout.view_tab_button, this);
        text = (TextView) findViewById(R.id.tabText);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabButton);
        ((ImageView) findViewById(R.id.tabImage)).setImageDrawable(a.getDrawable(R.styleable.TabButton_src));
        text.setText(a.getText(R.styleable.TabButton_text));
        // Must come after text is assigned, because the setSelected override below uses text.
        setSelected(a.getBoolean(R.styleable.TabButton_checked, false));
        a.recycle();
    }

    @Override
    public void setSelected(boolean selected) {
        // A ViewGroup's setSelected also passes the selection to its children, so the tabImage
        // view picks the state_selected variant of its drawable.
        super.setSelected(selected);
        text.setTextColor(getResources().getColor(selected ? R.color.foot_title_hover : R.color.foot_title));
    }
}

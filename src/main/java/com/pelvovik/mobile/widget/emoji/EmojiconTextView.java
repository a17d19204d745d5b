package com.pelvovik.mobile.widget.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

/**
 * TextView that draws each emoji having an emoji_<hex> drawable as that image, sized as the text
 * size it is made with.
 */
public class EmojiconTextView extends TextView {

    private int size;

    public EmojiconTextView(Context context) {
        super(context);
        size = (int) getTextSize();
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // size is 0 only while TextView's constructor sets the initial text.
        if (size == 0 || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        for (int i = 0, n; i < b.length(); i += n) {
            int cp = Character.codePointAt(b, i);
            n = Character.charCount(cp);
            if (cp < 0x2600 || cp > 0x27bf && cp < 0x1f000) {
                continue;
            }
            int id = getResources().getIdentifier("emoji_" + Integer.toHexString(cp), "drawable",
                    getContext().getPackageName());
            if (id != 0) {
                Drawable d = getResources().getDrawable(id);
                d.setBounds(0, 0, size, size);
                b.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + n, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(b, type);
    }
}

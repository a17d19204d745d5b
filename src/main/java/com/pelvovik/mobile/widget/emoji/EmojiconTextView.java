package com.pelvovik.mobile.widget.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelvovik.mobile.R;

/**
 * TextView that draws each emoji having an emoji_<hex> drawable as that image, sized
 * emojiconSize (default: the text size), within emojiconTextStart/emojiconTextLength, unless
 * emojiconUseSystemDefault is set.
 */
public class EmojiconTextView extends TextView {

    private int size;
    private int start;
    private int length;
    private boolean useSystemDefault;

    public EmojiconTextView(Context context) {
        this(context, null);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Emojicon);
        size = (int) a.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        start = a.getInteger(R.styleable.Emojicon_emojiconTextStart, 0);
        length = a.getInteger(R.styleable.Emojicon_emojiconTextLength, -1);
        useSystemDefault = a.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        a.recycle();
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // size is 0 only while TextView's constructor sets the initial text.
        if (size == 0 || useSystemDefault || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        int end = length < 0 ? b.length() : Math.min(b.length(), start + length);
        for (int i = start, n; i < end; i += n) {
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

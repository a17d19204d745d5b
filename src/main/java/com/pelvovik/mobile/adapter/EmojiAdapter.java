/*
 * Shows an array of Emojicon items as image cells, picking for each one a drawable from the
 * emoji's first code point through EmojiUtil.getFaceByName.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.EmojiUtil;
import com.pelvovik.mobile.widget.emoji.Emojicon;

/**
 * unicode表情adapter，getItem返回Emojicon
 */
public class EmojiAdapter extends ArrayAdapter<Emojicon> {

    public EmojiAdapter(Context context, Emojicon[] data) {
        super(context, R.layout.ad_emoji_item, data);
    }

    /**
     * codePointAt(0) reads a whole surrogate pair, so an emoji above U+FFFF gives a five-digit hex
     * name; code points after the first are ignored.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused as it is; only its image is reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ad_emoji_item, null);
        }
        // the drawable of an emoji is named after its code point, e.g. emoji_1f604
        String emoji = getItem(position).getEmoji();
        ((ImageView) convertView.findViewById(R.id.emojicon_icon)).setImageResource(
                EmojiUtil.getFaceByName("emoji_" + Integer.toHexString(emoji.codePointAt(0))));
        return convertView;
    }
}

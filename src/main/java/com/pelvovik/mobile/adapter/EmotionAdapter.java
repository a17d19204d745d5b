/*
 * Adapter that shows one emoji icon per entry of EmojiUtil's emoji name list, read once when the
 * adapter is created. Each row caches its ImageView under the R.id.tag key and stores the emoji
 * name as the plain tag, so a click handler can read the name straight from the view.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.common.EmojiUtil;

import java.util.List;

/**
 * 表情adapter
 *
 */
public class EmotionAdapter extends BaseAdapter {
    private Context ctx;
    private String TAG = EmotionAdapter.class.getSimpleName();
    private List<String> emojis = EmojiUtil.getEmojis();

    public EmotionAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return emojis.size();
    }

    @Override
    public Object getItem(int position) {
        return emojis.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_emoji_item, null);
            imageView = (ImageView) convertView.findViewById(R.id.emojicon_icon);
            // The keyed tag holds the ImageView, which leaves the unkeyed tag free for the emoji
            // name set below.
            convertView.setTag(R.id.tag, imageView);
        } else {

            imageView = (ImageView) convertView.getTag(R.id.tag);
        }

        String emotion = emojis.get(position);
        imageView.setImageResource(EmojiUtil.getFaceByName(emotion));

        convertView.setTag(emotion);

        return convertView;
    }
}

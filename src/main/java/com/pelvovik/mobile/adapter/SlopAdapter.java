/*
 * Shows each Action as an icon cell, loading its imgUrl through the shared ImageLoader.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Action;
import com.pelvovik.mobile.common.ImageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 目的地页slot入口adapter
 */
public class SlopAdapter extends BaseAdapter {

    private List<Action> icons;
    private Context ctx;

    public SlopAdapter(List<Action> icons, Context ctx) {
        this.icons = icons;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * No ViewHolder here: the icon view is looked up on every bind, and getDisplayImageOptions
     * builds a new options object each time.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // parent is passed with attachToRoot false, so the item layout's own layout params
            // apply.
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_slot_item, parent, false);
        }
        // imgUrl is an http url or, after URLHelper.parseSlotURL, a drawable:// url
        ImageLoader.getInstance().displayImage(icons.get(position).getImgUrl(),
                (ImageView) convertView.findViewById(R.id.icon), ImageUtil.getDisplayImageOptions());
        return convertView;
    }
}

/*
 * The list is held by reference without a type parameter, and each accessor checks the element's
 * runtime type to pick the id or title getter.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Custom;
import com.pelvovik.mobile.bean.Note;

import java.util.List;

/**
 * Lists Note and Custom items alike, showing their titles.
 */
public class SimpleAdapter extends BaseAdapter {
    String TAG = SimpleAdapter.class.getSimpleName();
    private List data;
    private Context ctx;

    public SimpleAdapter(Context ctx, List data) {
        this.data = data;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);

    }

    @Override
    public long getItemId(int position) {
        // Custom items use custom_id and notes use their id; any other object gets 0.
        Object o = data.get(position);
        if (o instanceof Custom) {
            return ((Custom) o).getCustom_id();
        } else if (o instanceof Note) {
            return ((Note) o).getId();
        }
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Object o = data.get(position);
        ViewHolder holder;
        // A row is inflated only when there is nothing to recycle; otherwise the holder stored in
        // the tag is reused.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(ctx).inflate(R.layout.ad_simple_item, null);
            holder.tv = (TextView) view.findViewById(R.id.simpleTitle);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // For an object that is neither type the text is not set, so a recycled row keeps its
        // previous title.
        if (o instanceof Custom) {
            holder.tv.setText(((Custom) o).getTitle());
        } else if (o instanceof Note) {
            holder.tv.setText(((Note) o).getTitle());
        }
        return view;
    }

    static final class ViewHolder {
        TextView tv;
    }
}

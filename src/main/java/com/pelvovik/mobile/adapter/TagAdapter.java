/*
 * Suggests photo tags while the user types. getFilter builds a Filter whose performFiltering makes
 * a new list from the input, and publishResults swaps that list in as shown and redraws. Until the
 * first filter pass, shown is empty and the adapter has no rows.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelvovik.mobile.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 照片标签输入提示adapter：提示输入的文字本身，以及tags中包含它的标签
 */
public class TagAdapter extends BaseAdapter implements Filterable {

    private List<String> tags;
    /**
     * Replaced as a whole and never edited, so the list built on the filter's worker thread is
     * only read after publishResults hands it over.
     */
    private List<String> shown = new LinkedList<String>();
    private Context ctx;

    public TagAdapter(List<String> tags, Context ctx) {
        this.tags = tags;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_tag_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tagCon)).setText(shown.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> list = new LinkedList<String>();
                // Input is trimmed, and null, empty or blank input gives an empty list. For tags
                // [beach, beach party, sea] and input " beach ", the result is [beach, beach
                // party]: the typed text comes first and the exact match is skipped so it is not
                // shown twice. Matching is case-sensitive.
                String input = constraint == null ? "" : constraint.toString().trim();
                if (input.length() > 0) {
                    list.add(input);
                    for (String t : tags) {
                        if (t.contains(input) && !t.equals(input)) {
                            list.add(t);
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = list;
                results.count = list.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shown = (List<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}

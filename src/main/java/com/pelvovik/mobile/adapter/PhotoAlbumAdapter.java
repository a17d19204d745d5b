/*
 * Lists local photo albums with name, photo count and a square cover thumbnail that Picasso loads
 * from the first photo's thumbnail file. Rows keep their child views in a ViewHolder stored as the
 * view's tag.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.PhotoAlbum;
import com.pelvovik.mobile.bean.PhotoItem;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 相册列表adapter
 */
public class PhotoAlbumAdapter extends BaseAdapter {

    private List<PhotoAlbum> albums;
    private Context ctx;

    public PhotoAlbumAdapter(List<PhotoAlbum> albums, Context ctx) {
        this.albums = albums;
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return albums.size();
    }

    @Override
    public Object getItem(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.view_album_list_item, parent, false);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.imageView);
            holder.name = (TextView) convertView.findViewById(R.id.albumName);
            holder.count = (TextView) convertView.findViewById(R.id.photoCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PhotoAlbum album = albums.get(position);
        holder.name.setText(album.getName());
        // count is a String, so this is setText(CharSequence); an int here would be read as a
        // string resource id.
        holder.count.setText(album.getCount());
        // the cover is the first photo's thumbnail; an empty album (no path) clears the cover
        List<PhotoItem> items = album.getBitList();
        // centerCrop scales until both sides cover 120x120 pixels and trims the rest: a 240x160
        // thumbnail becomes 180x120 and loses 30 pixels on each side. Loading into the reused
        // holder.cover also cancels any Picasso request still pending for the view's previous
        // album.
        Picasso.with(ctx).load(items.isEmpty() ? null : "file://" + items.get(0).getThumbPath())
                .resize(120, 120).centerCrop().into(holder.cover);
        return convertView;
    }

    static class ViewHolder {
        ImageView cover;
        TextView name;
        TextView count;
    }
}

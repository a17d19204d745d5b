/*
 * Fills a photo grid from one of two sources. When gl_arr is null it shows the album's bitmap list
 * as 120-pixel thumbnails with their selected state; otherwise it shows the gl_arr photos at 150
 * pixels. Each cell is a PhotoGridItem built in code and reused when the grid recycles it. pause
 * and resume flip isBusy, which getView checks before starting any image load. Each load logs how
 * long it took, counted from the start of getView.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.pelvovik.mobile.bean.PhotoAlbum;
import com.pelvovik.mobile.bean.PhotoItem;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.widget.PhotoGridItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class PhotoAdappter extends BaseAdapter {
    private static final String TAG = PhotoAdappter.class.getName();
    private Context context;
    private boolean isMulti = true;
    private ArrayList<PhotoItem> gl_arr;
    private PhotoAlbum album;
    private DisplayImageOptions options;

    public PhotoAdappter(Context context, PhotoAlbum album, ArrayList<PhotoItem> gl_arr) {
        this.context = context;
        this.album = album;
        this.gl_arr = gl_arr;
        options = ImageUtil.getDisplayImageOptions();
    }

    /**
     * gl_arr being null decides the mode for every accessor, and in that mode album must be
     * non-null.
     */
    public int getCount() {
        if (gl_arr == null) {
            return album.getBitList().size();
        } else
            return gl_arr.size();
    }

    @Override
    public PhotoItem getItem(int position) {
        if (gl_arr == null) {
            return album.getBitList().get(position);
        } else {
            return gl_arr.get(position);
        }

    }

    /**
     * Ids are just positions, so they don't stay with a photo when the list changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final long st = System.currentTimeMillis();
        PhotoGridItem item;
        // New cells get FILL_PARENT grid layout params in both directions. A recycled cell can be
        // cast back because getView only ever returns PhotoGridItem.
        if (convertView == null) {
            item = new PhotoGridItem(context);
            item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
                    AbsListView.LayoutParams.FILL_PARENT));
            L.d(TAG, "inflate " + item);
        } else {
            item = (PhotoGridItem) convertView;
        }
        if (gl_arr == null) {
            // While busy, no load starts and, in album mode, the checked state isn't set either,
            // so a recycled cell keeps what it last showed until getView runs again.
            if (!isBusy) {
                Picasso.with(context).load("file://" + album.getBitList().get(position).getThumbPath()).resize(120, 120).centerCrop().into
                        (item.getmImageView(), new Callback() {
                            @Override
                            public void onSuccess() {
                                long t = System.currentTimeMillis() - st;
                                Log.d(TAG, "load cost" + t);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                item.setChecked(album.getBitList().get(position).isSelect());
            }
        } else {
            if (!isBusy) {
                Picasso.with(context).load("file://" + gl_arr.get(position).getPath()).resize(150, 150).centerCrop().into
                        (item.getmImageView(), new Callback() {
                            @Override
                            public void onSuccess() {
                                long t = System.currentTimeMillis() - st;
                                Log.d(TAG, "load cost" + t);
                            }

                            @Override
                            public void onError() {

                            }
                        });
                ImageLoader.getInstance().displayImage("file://" + gl_arr.get(position).getPath(), item.getmImageView(), options);
            }
        }
        L.d(TAG, "getview " + (System.currentTimeMillis() - st));
        return item;
    }

    // while busy (e.g. scrolling), getView skips loading images
    boolean isBusy = false;

    public void pause() {
        L.d(TAG, "pause ");
        isBusy = true;
    }

    /**
     * Clearing the flag doesn't refresh cells already shown; they load only when getView is next
     * called for them.
     */
    public void resume() {
        L.d(TAG, "resume ");
        isBusy = false;
    }


    public void setIsMulti(boolean isMulti) {
        if (this.isMulti != isMulti) {
            this.isMulti = isMulti;
        }
    }

}

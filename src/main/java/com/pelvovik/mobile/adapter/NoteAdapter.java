/*
 * Backs a list of notes, reusing each inflated ad_note_item row through a ViewHolder kept in the
 * view tag. The list given to the constructor is held by reference, so addNotes and deleteNote
 * change it in place and then call notifyDataSetChanged. Once a cover image finishes loading, its
 * height is set from the width of the parent list.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Note;
import com.pelvovik.mobile.common.AnimateFirstDisplayListener;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.URLHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;
import java.util.List;

public class NoteAdapter extends BaseAdapter {
    private String TAG = NoteAdapter.class.getName();
    Context ctx;
    List<Note> data;
    final int TYPE_NOTE = 1;

    DisplayImageOptions options;

    public NoteAdapter(Context ctx, List<Note> data) {
        this.ctx = ctx;
        this.data = data;
        options = ImageUtil.getDisplayImageOptions();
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
        // A null or empty list or a negative position gives 0; otherwise the note's own id, so ids
        // follow the data rather than the row.
        if (data == null || data.size() <= 0 || position < 0) {
            return 0;
        } else {
            return data.get(position).getId();
        }

    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        final Note n = data.get(position);
        L.d(TAG, "note " + n);
        ViewHolder holder = null;
        // A row is inflated only when no recycled view is offered; a recycled one already carries
        // its ViewHolder, so findViewById runs once per row.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_note_item, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.desc = (TextView) convertView.findViewById(R.id.desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // createTime is in seconds and becomes milliseconds here, e.g. 1500000000 becomes
        // 1500000000000. The text is that date, a slash, the span from start to end time with the
        // day label, then the picture count with the picture label.
        holder.desc.setText(StringUtils.parse2Date(n.getCreateTime() * 1000L) + "/"
                + StringUtils.calcDateTime(n.getStartTime(), n.getEndTime()) + "天," + n.getPicCount() + "图");
        holder.title.setText(n.getTitle());

        ImageLoader.getInstance().displayImage(URLHelper.getNoteImagePath(n.getUid(), n
                .getCover()), holder.imageView, options, new AnimateFirstDisplayListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                super.onLoadingComplete(imageUri, view, loadedImage);
                // The cast requires the image view to sit in a RelativeLayout in ad_note_item; for
                // a 1000-pixel-wide list the cover becomes 600 pixels tall.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                L.d(TAG, "width" + view.getWidth() + "    convertView.getLayoutParams()" + view.getLayoutParams());
                // cover height is 60% of the list width
                lp.height = (int) (parent.getWidth() * 0.6);
                view.setLayoutParams(lp);
            }
        });

        return convertView;
    }

    static final class ViewHolder {
        ImageView imageView;
        TextView title;
        TextView desc;
    }

    public void addNotes(List<Note> ns) {
        data.addAll(ns);
        notifyDataSetChanged();
    }

    public void deleteNote(long nid) {
        // The iterator lets notes be removed during the loop; every note with the id is removed,
        // with a notify after each removal.
        Iterator<Note> ns = data.iterator();
        while (ns.hasNext()) {
            if (ns.next().getId() == nid) {
                ns.remove();
                notifyDataSetChanged();
            }
        }
    }
}

/*
 * Adapter for a group index list that joins two lists into one. Groups the user created come
 * first. Then, only when the joined list is non-empty, a single separator row follows, and after
 * it the joined groups. getItemViewType, getItem, getItemId and isEnabled all treat index
 * myCreateGroups.size() as the separator position. The setters swap list references without
 * notifying, so callers refresh the adapter afterwards.
 */
package com.pelvovik.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvovik.mobile.R;
import com.pelvovik.mobile.bean.Group;
import com.pelvovik.mobile.common.ImageUtil;
import com.pelvovik.mobile.common.L;
import com.pelvovik.mobile.common.StringUtils;
import com.pelvovik.mobile.common.URLHelper;
import com.pelvovik.mobile.widget.RoundCornerImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class GroupIndexAdapter extends BaseAdapter {
  /**
   * View type ids: TAG for the separator row and GROUP for group rows. Both must stay below the 2
   * returned by getViewTypeCount.
   */
  final int TAG = 0;
  final int GROUP = 1;
  Context ctx;
  List<Group> joinGroups;
  List<Group> myCreateGroups;
  DisplayImageOptions options;

  public GroupIndexAdapter(Context ctx, List<Group> myCreateGroups, List<Group> joinGroups) {
    this.ctx = ctx;
    this.joinGroups = joinGroups;
    this.myCreateGroups = myCreateGroups;
    options = ImageUtil.getDisplayImageOptions();
  }

  @Override public int getViewTypeCount() {
    return 2;
  }

  @Override public int getItemViewType(int position) {
    // With 2 created and 3 joined groups, position 2 is the separator. With no joined groups there
    // is no separator, and every position is a group row.
    if (joinGroups.size() > 0 && position == myCreateGroups.size()) {
      return TAG;
    } else {
      return GROUP;
    }
  }

  @Override public int getCount() {
    // For example, 2 created and 3 joined gives 2 + 3 + 1 = 6 rows, while 2 created and 0 joined
    // gives 2 rows.
    return myCreateGroups.size() + joinGroups.size() + (joinGroups.size() > 0 ? 1 : 0);
  }

  @Override public Object getItem(int position) {
    L.d("adapter", "position " + position + "joins" + joinGroups.size());
    // Joined groups are shifted by one for the separator. With 2 created groups, position 3 reads
    // joinGroups index 0, and the separator position itself returns null.
    return position < myCreateGroups.size() ? myCreateGroups.get(position)
        : position == myCreateGroups.size() ? null
            : joinGroups.get(position - myCreateGroups.size() - 1);
  }

  @Override public long getItemId(int position) {
    // Returns the group's gid rather than the position, and 0 for the separator row.
    return position < myCreateGroups.size() ? myCreateGroups.get(position).getGid()
        : position == myCreateGroups.size() ? 0
            : joinGroups.get(position - myCreateGroups.size() - 1).getGid();
  }

  @Override public boolean isEnabled(int position) {
    // Makes the separator row non-clickable. When there are no joined groups this index equals
    // getCount, so it never matches a real row.
    return position != myCreateGroups.size();
  }

  public void setMyCreateGroups(List<Group> myCreateGroups) {
    this.myCreateGroups = myCreateGroups;
  }

  public void setJoinGroups(List<Group> joinGroups) {
    this.joinGroups = joinGroups;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    if (getItemViewType(position) == TAG) {
      convertView = convertView == null ? LayoutInflater.from(ctx)
          .inflate(R.layout.ad_group_list_tag, null) : convertView;
    } else {

      Group g = (Group) getItem(position);
      ViewHolder holder;
      if (g != null) {
        if (convertView == null) {
          convertView = LayoutInflater.from(ctx).inflate(R.layout.ad_group_item, null);
          holder = new ViewHolder(convertView);
          convertView.setTag(holder);
        } else {
          holder = (ViewHolder) convertView.getTag();
        }

        ImageLoader.getInstance()
            .displayImage(URLHelper.groupAvatar(g.getGid(), g.getLogo()), holder.avatar, options);
        holder.gNum.setText(g.getMember_count() + "");
        holder.lastMsg.setText("最新回复:" + g.getLatest_thread_content());
        holder.gName.setText(g.getName());

        // The activity flag shows only for a non-empty value other than "0".
        if (!StringUtils.isEmpty(g.getActivity()) && !g.getActivity().equals("0")) {
          holder.actFlag.setVisibility(View.VISIBLE);
        } else {
          holder.actFlag.setVisibility(View.GONE);
        }
      }
    }

    return convertView;
  }

  static final class ViewHolder {
    TextView gName;
    TextView gNum;
    TextView actFlag;
    TextView lastMsg;
    RoundCornerImageView avatar;

    ViewHolder(View view) {
      gName = (TextView) view.findViewById(R.id.gName);
      actFlag = (TextView) view.findViewById(R.id.actFlag);
      gNum = (TextView) view.findViewById(R.id.num);
      lastMsg = (TextView) view.findViewById(R.id.content);
      avatar = (RoundCornerImageView) view.findViewById(R.id.avatar);
    }
  }
}

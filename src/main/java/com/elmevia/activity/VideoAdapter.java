/*
 * Feeds the picker grid: position 0 is a header row and every later position is a video cell bound
 * from the matching VideoItem. setItems copies the list and prepends a placeholder so that adapter
 * positions and list indexes line up.
 */
package com.elmevia.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private List<VideoItem> items;

  /**
   * items must not be null. For 3 videos the count becomes 4, with the videos at positions 1 to 3.
   */
  public final void setItems(List<VideoItem> items) {
    this.items = new ArrayList<>(items);
    // placeholder for the header row
    this.items.add(0, new VideoItem());
    notifyDataSetChanged();
  }

  @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    RecyclerView.ViewHolder viewHolder;
    switch (viewType) {
      case 1:
        viewHolder = new HeaderViewHolder(View.inflate(parent.getContext(), R.layout.layout_header_view, null));
        break;
      default:
        viewHolder = new VideoViewHolder(View.inflate(parent.getContext(), R.layout.layout_video_item, null));
        break;
    }
    return viewHolder;
  }

  @Override public final int getItemViewType(int position) {
    switch (position) {
      case 0:
        return 1;
      default:
        return 2;
    }
  }

  @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case 1:
        break;
      default:
        if (VideoViewHolder.class.isInstance(holder)) {
          VideoViewHolder.class.cast(holder).bind(this.items.get(position));
        }
        break;
    }
  }

  @Override public final int getItemCount() {
    // Zero before the first setItems call, so the grid stays empty until data arrives.
    return this.items == null ? 0 : this.items.size();
  }
}

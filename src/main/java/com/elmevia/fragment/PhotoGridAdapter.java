/*
 * Supplies a RecyclerView with the packages of a WorkProject and tracks which position is
 * selected. Every VideoItemViewHolder that is created is kept in holders, so selectPosition can
 * walk through all of them. The attached holder at the selected position is shown as video when
 * its item is cached, or bound again when the item is neither cached nor downloading. Every other
 * holder is set back to its downloading state. refreshIfPresent and ensureSelection both work
 * through selectPosition.
 */
package com.elmevia.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elmevia.R;
import com.elmevia.videolist.WorkProject;
import com.elmevia.videolist.SelectionEvent;

import java.util.ArrayList;
import java.util.List;

public final class PhotoGridAdapter extends RecyclerView.Adapter {
  WorkProject project;
  /**
   * Holders are added here when they are created and never removed, so the list also includes
   * holders that have been recycled; their position field tells them apart.
   */
  private List<VideoItemViewHolder> holders = new ArrayList<>();
  private int currentPosition = 0;

  @Override public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    VideoItemViewHolder photoHolder = (VideoItemViewHolder) holder;
    photoHolder.item = project.response.packages.get(position);
    photoHolder.position = position;
    // The holder gets the selected position, not its own, so it can compare the two itself.
    photoHolder.bind(currentPosition);
  }

  @Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
    // The view is inflated without a parent, so match-parent layout params are set here to make
    // each item fill the list in both directions.
    View view = View.inflate(parent.getContext(), R.layout.item_more_video, null);
    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
        RecyclerView.LayoutParams.MATCH_PARENT));
    VideoItemViewHolder holder = new VideoItemViewHolder(view);
    // Positions from onBindViewHolder are 0 or more, so -1 keeps a holder that has never been
    // bound from matching any selection.
    holder.position = -1;
    holders.add(holder);
    return holder;
  }

  final void setProject(WorkProject project) throws Exception {
    this.project = project;
    notifyDataSetChanged();
  }

  @Override public final int getItemCount() {
    // Returns 0 until setProject supplies a project whose response and packages are not null.
    return project == null || project.response == null || project.response.packages == null ? 0 : project.response.packages.size();
  }

  public final void selectPosition(int position) {
    currentPosition = position;
    VideoItemViewHolder selectedHolder = null;
    for (VideoItemViewHolder holder : holders) {
      // A holder with the right position but no parent has been detached, so it is not chosen; if
      // several holders qualify, the last one wins.
      if (holder.position == position && holder.item != null && holder.itemView.getParent() != null)
      {
        {
          selectedHolder = holder;
        }
      } else {
        holder.showDownloading();
      }
    }
    if (selectedHolder != null && selectedHolder.item != null) {
      if (selectedHolder.item.cached) {
        selectedHolder.showVideo();
      } else if (!selectedHolder.item.cached && !selectedHolder.item.downloading) {
        selectedHolder.bind(selectedHolder.position);
      }
    }
  }

  public final void stopAll() {
    for (VideoItemViewHolder holder : holders) {
      holder.showDownloading();
    }
  }

  public final void refreshIfPresent(SelectionEvent event) {
    boolean isCurrentItem = false;
    for (VideoItemViewHolder holder : holders) {
      // Only the holder at the current position is checked: with currentPosition 3, an event whose
      // id matches the item at position 3 causes a reselect, while a match at any other position
      // does not.
      if (holder.position == currentPosition && holder.item.id == event.id) {
        {
          isCurrentItem = true;
          break;
        }
      }
    }
    if (isCurrentItem) {
      selectPosition(currentPosition);
    }
  }

  public final void ensureSelection() {
    // A position of -1 becomes 0; any other value, including one past the end, is kept.
    currentPosition = currentPosition == -1 ? 0 : currentPosition;
    selectPosition(currentPosition);
  }

  public final int getCurrentPosition() {
    return currentPosition;
  }
}

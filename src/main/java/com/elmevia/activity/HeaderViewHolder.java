/*
 * Holds the header row of VideoAdapter, forcing its item view to span the full parent width at a
 * fixed height of 40.5 dp.
 */
package com.elmevia.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elmevia.baselib.launch.ScreenUtils;

public final class HeaderViewHolder extends RecyclerView.ViewHolder {
  public HeaderViewHolder(View itemView) {
    super(itemView);
    itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(40.5F)));
  }
}

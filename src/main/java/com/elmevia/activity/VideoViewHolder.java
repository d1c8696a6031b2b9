/*
 * Renders one picker cell as a square thumbnail loaded with Glide plus an mm:ss duration label,
 * and opens VideoRecorderActivity for that video's file when the thumbnail is tapped.
 */
package com.elmevia.activity;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elmevia.baselib.launch.ScreenUtils;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import com.elmevia.stats.events.VideoPickerEvent;

import java.io.File;

public class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

  private ImageView thumbnailView;
  private TextView durationView;

  private VideoItem item;

  public VideoViewHolder(View itemView) {
    super(itemView);
    // The cell side is a quarter of the screen width after the 7.5 dp margin; e.g. with 1080 px
    // and a 22 px margin, 1058 / 4 gives 264 after integer division.
    int width = (itemView.getContext().getResources().getDisplayMetrics().widthPixels - ScreenUtils
        .dpToPx(7.5F)) / 4;
    itemView.setLayoutParams(new RecyclerView.LayoutParams(width, width));
    thumbnailView =
        itemView.findViewById(R.id.iv_video_thumbnail);
    thumbnailView.setOnClickListener(this);
    durationView =
        itemView.findViewById(R.id.tv_duration_text);
  }

  public final void bind(VideoItem item) {
    this.item = item;
    Glide.with(this.itemView.getContext()).load(new File(this.item.path)).into(this.thumbnailView);
    // The label is computed once and cached in the item; 75000 ms gives 75 s, hence 01:15, with
    // whole hours dropped.
    if (TextUtils.isEmpty(this.item.durationText)) {
      this.item.durationText = String.format("%02d:%02d", (item.durationMs / 1000) % 3600 / 60,
          (item.durationMs / 1000) % 60);
    }
    this.durationView.setText(this.item.durationText);
  }

  @Override public void onClick(View v) {
    // Taps before any bind are ignored.
    if (this.item != null) {
      VideoRecorderActivity.start(itemView.getContext(), Uri.fromFile(new File(this.item.path)));

      AnalyticsHelper.getInstance();
      // The recorder reads this source in its onCreate, which runs only after this handler
      // returns, so it sees 2.
      AnalyticsHelper.setVideoSource(2);

      VideoPickerEvent analyticsEvent = new VideoPickerEvent();
      analyticsEvent.action = 11;
      analyticsEvent.report();
    }
  }
}

/*
 * Plain row data filled by VideoQuerySubscriber and displayed by VideoViewHolder.
 */
package com.elmevia.activity;

public final class VideoItem {
  String title;
  String durationText;
  String videoId;
  String path;
  long durationMs;
  long dateTaken;
}

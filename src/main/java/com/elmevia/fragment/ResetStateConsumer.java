package com.elmevia.fragment;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

/**
 * Clears both load flags so the next selection of this item rebinds it, then posts an EmptyMarker
 * on the event bus.
 */
final class ResetStateConsumer implements Consumer<Throwable> {
  private final VideoItemViewHolder photoHolder;

  @Override public final void accept(Throwable __ignored) {
    photoHolder.item.cached = false;
    photoHolder.item.downloading = false;
    EventBus.getDefault().post(new EmptyMarker());
  }

  ResetStateConsumer(VideoItemViewHolder photoHolder) {
    this.photoHolder = photoHolder;
  }
}

package com.elmevia.fragment;

import io.a.d.e;

import org.greenrobot.eventbus.EventBus;

/**
 * Clears both load flags so the next selection of this item rebinds it, then posts an EmptyMarker
 * on the event bus.
 */
final class ResetStateConsumer implements e {
  private final VideoItemViewHolder photoHolder;

  @Override public final void a(Object __ignored) {
    photoHolder.item.loaded = false;
    photoHolder.item.loading = false;
    EventBus.a().d(new EmptyMarker());
  }

  ResetStateConsumer(VideoItemViewHolder photoHolder) {
    this.photoHolder = photoHolder;
  }
}

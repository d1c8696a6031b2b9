/*
 * When the work for a holder's item fails, clears the item's cached and downloading flags and
 * posts an EmptyMarker on the default EventBus.
 */
package com.elmevia.fragment;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

final class ResetStateConsumer implements Consumer<Throwable> {
  private final VideoItemViewHolder holder;

  @Override public final void accept(Throwable error) {
    holder.item.cached = false;
    holder.item.downloading = false;
    EventBus.getDefault().post(new EmptyMarker());
  }

  ResetStateConsumer(VideoItemViewHolder holder) {
    this.holder = holder;
  }
}

/*
 * Completion action for a row's video download: it marks the item cached and no longer
 * downloading, then posts an ItemSelectedEvent for it on the default EventBus.
 */
package com.elmevia.fragment;

import io.reactivex.functions.Action;

import org.greenrobot.eventbus.EventBus;

final class DownloadSuccessAction implements Action {
    private final VideoItemViewHolder holder;

    @Override
    public final void run() {
        holder.item.cached = true;
        holder.item.downloading = false;
        EventBus.getDefault().post(new ItemSelectedEvent(holder.item));
    }

    DownloadSuccessAction(VideoItemViewHolder videoItemViewHolder) {
        this.holder = videoItemViewHolder;
    }
}

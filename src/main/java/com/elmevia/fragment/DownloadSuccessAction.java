package com.elmevia.fragment;

import io.a.d.a_2;

import org.greenrobot.eventbus.c_2;

final class DownloadSuccessAction implements a_2 {
    private final VideoItemViewHolder holder;

    @Override
    public final void a() {
        // Clears downloading so the item is not fetched again, then announces the selection.
        holder.item.downloaded = true;
        holder.item.downloading = false;
        c_2.a().d(new ItemSelectedEvent(holder.item));
    }

    DownloadSuccessAction(VideoItemViewHolder videoItemViewHolder) {
        this.holder = videoItemViewHolder;
    }
}

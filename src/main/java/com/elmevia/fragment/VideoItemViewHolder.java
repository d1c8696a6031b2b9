/*
 * A RecyclerView row for one SelectionEvent. It shows the thumbnail, downloads the video in the
 * background when allowed, and swaps in a looping TextureVideoView once the file is cached. bind
 * starts the download with VideoDownloadSubscriber on the io scheduler; on success
 * DownloadSuccessAction, running on the main thread, marks the item cached and posts
 * ItemSelectedEvent. The item's cached and downloading flags decide whether bind downloads, plays
 * or does nothing.
 */
package com.elmevia.fragment;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.R;
import com.elmevia.baselib.prefs.AnalyticsHelper;
import cmcm.infoc.util.NetworkUtils;
import com.elmevia.baselib.ui.ScaleType;
import com.elmevia.baselib.ui.TextureVideoView;
import com.elmevia.videolist.SelectionEvent;
import com.elmevia.report.event.ItemReport;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

public final class VideoItemViewHolder extends RecyclerView.ViewHolder implements View
        .OnClickListener {
    public ImageView thumbnail;

    public FrameLayout playerContainer;

    public TextView actionButton;

    /**
     * Must be assigned before bind or a tap, since both read it.
     */
    public SelectionEvent item;
    public SmoothProgressBar progressBar;

    public int position;

    public VideoItemViewHolder(View itemView) {
        super(itemView);

        thumbnail = itemView.findViewById(R.id.video_thumbnail);
        playerContainer = itemView.findViewById(R.id.container_player);
        actionButton = itemView.findViewById(R.id.button_download);
        progressBar = itemView.findViewById(R.id.loading_indicator);

        actionButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_download:
                // Taps before the video is cached do nothing.
                if (item.cached) {
                    AnalyticsHelper.getInstance();
                    AnalyticsHelper.setStep(3);
                    // Falls back to 0 when no PageCountEvent has been posted sticky.
                    PageCountEvent event = EventBus.getDefault().getStickyEvent(PageCountEvent.class);
                    new ItemReport().setAction((byte) 11).setPageCount(event == null ? 0 : event.count).report();
                    ItemClickEvent itemClickEvent = new ItemClickEvent();
                    itemClickEvent.item = item;
                    // Posted sticky, so a subscriber that registers after the tap still receives
                    // the latest item.
                    EventBus.getDefault().postSticky(itemClickEvent);
                }
                break;
        }
    }

    public final void showDownloading() {
        // Any TextureVideoView is stopped and released before it is removed, so its playback ends
        // and its resources are freed.
        for (int i = 0; i < playerContainer.getChildCount(); i++) {
            if (TextureVideoView.class.isInstance(playerContainer.getChildAt(i))) {
                TextureVideoView view =
                        TextureVideoView.class.cast(playerContainer.getChildAt(i));
                view.stop();
                view.release();
            }
            playerContainer.removeView(playerContainer.getChildAt(i));
        }

        actionButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public final void showVideo() {
        for (int i = 0; i < playerContainer.getChildCount(); i++) {
            if (TextureVideoView.class.isInstance(playerContainer.getChildAt(i))) {
                TextureVideoView view =
                        TextureVideoView.class.cast(playerContainer.getChildAt(i));
                view.stop();
                view.release();
            }
            playerContainer.removeView(playerContainer.getChildAt(i));
        }

        // The new view plays the cached local file on a loop, scaled to fit inside the container,
        // and the action button reappears as the tap target.
        TextureVideoView videoView = new TextureVideoView(itemView.getContext());
        videoView.setScaleType(ScaleType.CENTER_INSIDE);
        videoView.setDataSource(itemView.getContext(), Uri.parse(item.getVideoFile(itemView.getContext()).getPath
                ()));
        videoView.setLooping(true);
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerContainer.addView(videoView, lp);
        videoView.start();
        actionButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public final void bind(int index) {
        actionButton.setVisibility(View.GONE);
        Glide.with(itemView).load(item.thumbnail).apply(new RequestOptions().centerInside()).into(thumbnail);

        // Cases: if the item is neither cached nor downloading, a download starts when allowed; if
        // it is cached and the index matches position, the video plays; if a download is in
        // progress, or a cached item sits at another index, only the thumbnail changes.
        if (!item.cached && !item.downloading) {
            UserStateEvent userState = EventBus.getDefault().getStickyEvent(UserStateEvent.class);
            boolean network = NetworkUtils.isNetworkConnected(itemView.getContext());

            // The VIP flag allows the download even when no network is reported; an offline
            // non-VIP row gets no download until it is bound again.
            if (network || userState.isVipUser) {
                // Set before subscribing, so a rebind during the download does not start a second
                // one.
                item.downloading = true;
                // The network work runs on the io scheduler, and the success and error handlers
                // run on the main thread, where the flags and views are touched.
                Completable.create(new VideoDownloadSubscriber(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new DownloadSuccessAction(this), new ResetStateConsumer(this));
            }
        } else if (index == position && item.cached) {
            showVideo();
        }
    }
}

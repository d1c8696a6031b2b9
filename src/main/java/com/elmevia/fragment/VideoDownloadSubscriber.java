/*
 * Downloads a row item's video over HTTP with OkHttp, writes it to the item's local video file and
 * signals the outcome through a Completable. The call runs synchronously inside subscribe, on
 * whatever thread the Completable is subscribed on; VideoItemViewHolder subscribes it on the io
 * scheduler. It succeeds only on a 200 response whose body MediaFiles reports as written, and
 * every other outcome reaches onError.
 */
package com.elmevia.fragment;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import cmcm.infoc.util.FileUtils;

import com.elmevia.baselib.launch.MediaFiles;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

import java.io.IOException;
import java.io.InputStream;

final class VideoDownloadSubscriber implements CompletableOnSubscribe {
    private final VideoItemViewHolder holder;

    VideoDownloadSubscriber(VideoItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void subscribe(CompletableEmitter emitter) {
        // A fresh client is built for each download, so nothing is shared between rows.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(holder.item.videoPath).build();

        try {
            Response response = client.newCall(request).execute();
            // Only 200 counts; a 206 or 404, for example, takes the else branch with the code in
            // the message.
            if (response != null && response.code() == 200) {
                InputStream inputStream = null;

                try {
                    response.body().contentLength();
                    inputStream = response.body().byteStream();

                    boolean success = MediaFiles.writeStreamToFile(inputStream, holder.item
                            .getVideoFile(holder.itemView.getContext()));

                    if (success) {
                        emitter.onComplete();
                    } else {
                        emitter.onError(new IOException("DOWNLOAD FILE FAILED"));
                    }
                } catch (Exception e) {
                    emitter.onError(e);
                } finally {
                    // The response and the stream are closed on every path through the inner
                    // block, whether it succeeds or fails.
                    response.close();
                    FileUtils.closeQuietly(inputStream);
                }
            } else {
                response.close();
                emitter.onError(new IOException("DOWNLOAD FILE FAILED: HTTP " + response.code()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            emitter.onError(e);
        }
    }
}

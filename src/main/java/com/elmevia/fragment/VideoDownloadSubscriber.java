package com.elmevia.fragment;

import b.an;
import b.ao;
import b.as;
import b.at;
import b.av;

import cmcm.infoc.util.FileUtils;

import com.elmevia.baselib.launch.MediaFiles;

import io.a.c_2;
import io.a.e_2;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads the item's video to its local file. Only an HTTP 200 response is written.
 */
final class VideoDownloadSubscriber implements e_2 {
    private final VideoItemViewHolder holder;

    VideoDownloadSubscriber(VideoItemViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void a(c_2 emitter) {
        an client = new ao().a();
        as request = new at().a(holder.item.videoUrl).a();

        try {
            av response = client.a(request).a();
            if (response != null && response.b() == 200) {
                InputStream inputStream = null;

                try {
                    response.g().b();
                    inputStream = response.g().d();

                    boolean success = MediaFiles.writeStreamToFile(inputStream, holder.item
                            .getVideoFile(holder.itemView.getContext()));

                    // A failed write is reported as an IOException.
                    if (success) {
                        emitter.a();
                    } else {
                        emitter.a(new IOException("DOWNLOAD FILE FAILED"));
                    }
                } catch (Exception e) {
                    return;
                } finally {
                    // The response and stream are closed on every path.
                    response.close();
                    FileUtils.closeQuietly(inputStream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            emitter.a(e);
        }
    }
}

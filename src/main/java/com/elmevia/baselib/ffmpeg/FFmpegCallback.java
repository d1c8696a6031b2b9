/*
 * Caller-facing callbacks for a job; errors arrive as plain text.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Message;

public interface FFmpegCallback {
    void onStart();
    void onFinish(Message msg);
    void onError(String msg);
    void onProgress(int percent);
}

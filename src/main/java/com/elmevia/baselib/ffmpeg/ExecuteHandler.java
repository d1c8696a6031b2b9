/*
 * Delivers messages that arrive from the service to an ExecuteListener. Each message's what code
 * is mapped to one listener callback, and FFmpegManager passes itself as that listener.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ExecuteHandler extends Handler {
    /**
     * A weak reference does not stop the listener from being garbage-collected while messages are
     * still queued.
     */
    private WeakReference<ExecuteListener> listenerRef;

    public ExecuteHandler(ExecuteListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Once the listener has been collected, pending callbacks and messages on this handler are
        // dropped instead of delivered.
        if (listenerRef.get() == null) {
            this.removeCallbacksAndMessages(null);
        } else {
            ExecuteListener listener = listenerRef.get();
            switch (msg.what) {
                case 16:
                    listener.onExecuteStart();
                    break;
                case 18:
                    listener.onExecuteUpdate(msg.getData().getInt("update_message"));
                    break;
                case 17:
                    listener.onExecuteFinish(msg);
                    break;
                case 19:
                    listener.onExecuteError(msg);
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Forwards messages to a weakly held TaskListener by what code: 0 goes to onTaskStart, 1 to
 * onTaskError and 2 to onTaskFinish. Other codes are ignored.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class TaskHandler extends Handler {
    private WeakReference<TaskListener> listenerRef;

    public TaskHandler(TaskListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public final void handleMessage(Message msg) {
        // After the listener is garbage-collected, each incoming message clears this handler's
        // queue instead of being delivered.
        if (listenerRef.get() == null) {
            this.removeCallbacksAndMessages(null);
        } else {
            TaskListener listener = listenerRef.get();
            switch (msg.what) {
                case 0:
                    listener.onTaskStart();
                    break;
                case 1:
                    listener.onTaskError(msg);
                    break;
                case 2:
                    listener.onTaskFinish(msg);
                    break;
                default:
                    break;
            }
        }
    }
}

/*
 * Receives a task's start, and its finish or error with the Message.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Message;

public interface TaskListener {
    void onTaskStart();
    void onTaskFinish(Message msg);
    void onTaskError(Message msg);
}

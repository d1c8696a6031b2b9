/*
 * Callbacks for a job's start, percent progress, finish and error.
 */
package com.elmevia.baselib.ffmpeg;

import android.os.Message;

public interface ExecuteListener {
    void onExecuteStart();
    void onExecuteUpdate(int percentProcessed);
    void onExecuteFinish(Message msg);
    void onExecuteError(Message msg);
}

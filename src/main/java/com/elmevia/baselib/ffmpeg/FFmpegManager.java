/*
 * Runs a speed-change or audio-merge job in a bound service and relays its events to the caller's
 * FFmpegCallback. speedUp and mergeAudio check their inputs, store the job in params, pick the
 * matching ServiceConnection and bind. Once connected, that connection sends params through
 * serviceMessenger, with replies routed to handler. The handler calls the ExecuteListener methods
 * here, which forward to the callback and unbind on finish or error. The callback, params,
 * messengers and connection are shared instance state, and each new call overwrites them.
 */
package com.elmevia.baselib.ffmpeg;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elmevia.baselib.launch.Logger;
import com.elmevia.baselib.launch.MediaFiles;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FFmpegManager implements ExecuteListener {

    /**
     * Starts true and is cleared if any native library below fails to load. Both job methods
     * refuse to run while it is false.
     */
    private static boolean librariesLoaded = true;

    static {
        // Each library is loaded in its own try, so one failure marks librariesLoaded false but
        // the remaining loads are still attempted.
        try {
            System.loadLibrary("avutil-55");
        } catch (UnsatisfiedLinkError e) {
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avcodec-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avformat-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("swscale-4");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("swresample-2");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("postproc-54");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avfilter-6");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("avdevice-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }
        try {
            System.loadLibrary("amf");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            librariesLoaded = false;
        }

    }

    private String tag = "TTFFmpegManager";

    /**
     * Weak, so the manager does not keep the caller's Context reachable. unbind clears it after
     * attempting an unbind.
     */
    private WeakReference<Context> contextRef;

    private FFmpegCallback callback;

    /**
     * Receives the service's replies. clientMessenger wraps it and is set as replyTo on each
     * outgoing message.
     */
    ExecuteHandler handler = new ExecuteHandler(this);
    /**
     * Set by the ServiceConnection when the service connects. sendMessage does nothing while it is
     * null.
     */
    Messenger serviceMessenger;
    Messenger clientMessenger;

    private ServiceConnection connection;
    /**
     * Job arguments built by speedUp or mergeAudio and sent as the data of the first message after
     * connecting.
     */
    Bundle params;
    /**
     * Read by isRunning. It is true from the start message until a finish or error message
     * arrives.
     */
    private boolean running = false;


    @Override
    public final void onExecuteStart() {
        Logger.verbose("MSG_EXECUTE_START");
        running = true;
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public final void onExecuteUpdate(int percentProcessed) {
        Logger.verbose("MSG_EXECUTE_UPDATE");
        if (callback != null) {
            callback.onProgress(percentProcessed);
        }
    }

    @Override
    public final void onExecuteFinish(Message msg) {
        if (callback != null) {
            callback.onFinish(msg);
        }
        // The callback is told before running is cleared and the service is unbound, so isRunning
        // still returns true inside onFinish.
        running = false;
        unbind();
    }

    @Override
    public final void onExecuteError(Message msg) {
        Logger.verbose("MSG_EXECUTE_ERROR");

        String errorMsg = "";
        // The error text comes in msg.obj as a Bundle under error_message, not in msg.getData().
        // With no Bundle, the callback gets an empty string.
        Bundle bundle = (Bundle) msg.obj;
        if (bundle != null) {
            errorMsg = bundle
                    .getString("error_message");
        }
        if (callback != null) {
            callback.onError(errorMsg);
        }
        running = false;
        unbind();
    }

    public final void speedUp(
            Context context,
            String sourceVideoFilePath,
            String soundVideoFilePath,
            double speedValue, int rotaType, FFmpegCallback callback) {
        // Without the native libraries, the job fails at once through the callback, before any
        // field is changed.
        if (!librariesLoaded) {
            if (callback != null) {
                callback.onError("no support ffmpeg");
            }
            return;
        }
        Logger.verbose("speedup, sourceVideoFilePath:" + sourceVideoFilePath + ", " +
                "soundVideoFilePath:" + soundVideoFilePath);

        // The context and callback are stored before the checks below, so they stay current even
        // if a check fails.
        contextRef = new WeakReference<Context>(context);
        this.callback = callback;

        // Arguments sent to the service once connected: both input paths, the speed factor and
        // rotaType.
        params = new Bundle();
        params.putString("source_video", sourceVideoFilePath);
        params.putString("source_sound_video", soundVideoFilePath);
        params.putDouble("speed_value", speedValue);
        params.putInt("rota_type", rotaType);

        Context currContext = null;
        if (contextRef != null) {
            currContext = contextRef.get();
        }
        // The WeakReference was just built from the argument, so this check catches a null context
        // being passed in.
        if (currContext == null) {
            callback.onError("Context is null!");
            return;
        }

        File sourceFile = new File(sourceVideoFilePath);
        if (!sourceFile.exists()) {
            callback.onError("sourceFile doesn't exist!");
            return;
        }
        // A video whose reported duration is zero or negative is rejected before binding.
        long duration = MediaFiles.getVideoDuration(currContext, sourceFile);
        if (duration <=  0) {
            callback.onError("sourceFile length less than 0");
            return;
        }

        File soundFile = new File(soundVideoFilePath);
        if (!soundFile.exists()) {
            callback.onError("soundFile doesn't exist!");
            return;
        }

        // A connection left over from a merge job is replaced, so the first message on connect
        // carries SpeedServiceConnection's what code 1 rather than MergeServiceConnection's 2.
        if (!(connection instanceof SpeedServiceConnection)) {
            connection = new SpeedServiceConnection(this);
        }

        // BIND_AUTO_CREATE starts the service if needed. The job itself begins only when
        // onServiceConnected sends params.
        Intent intent = new Intent(currContext, TTFFmpegService.class);
        try {
            currContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            callback.onError(e.toString());
        }
    }

    public final void mergeAudio(
            Context context,
            String sourceVideoFilePath, String soundVideoFilePath, FFmpegCallback callback) {
        if (!librariesLoaded) {
            if (callback != null) {
                callback.onError("no support ffmpeg");
            }
            return;
        }

        // Unlike speedUp, the context and callback are not yet stored here, and there is no
        // duration check.
        File sourceFile = new File(sourceVideoFilePath);
        if (!sourceFile.exists()) {
            callback.onError("sourceFile doesn't exist!");
            return;
        }

        // With no sound file there is nothing to merge. The callback gets an immediate finish with
        // what 17 and save_file_path set to the source video, without binding, so running is never
        // set.
        File soundFile = new File(soundVideoFilePath);
        if (!soundFile.exists()) {
            Logger.verbose("soundFile doesn't exist!, just return input sourceVideoFilePath");
            Message msg = Message.obtain(null, 17);
            Bundle bundle = new Bundle();
            bundle.putString("save_file_path", sourceVideoFilePath);
            msg.setData(bundle);
            callback.onFinish(msg);
            return;
        }

        contextRef = new WeakReference<Context>(context);
        this.callback =  callback;
        params = new Bundle();
        params.putString("source_video", sourceVideoFilePath);
        params.putString("source_sound_video", soundVideoFilePath);

        Context currContext = null;
        if (contextRef != null) {
            currContext = contextRef.get();
        }
        if (currContext == null) {
            callback.onError("Context is null!");
            return;
        }

        // Replaces a speed connection so the connect message carries the merge code.
        if (!(connection instanceof MergeServiceConnection)) {
            connection = new MergeServiceConnection(this);
        }
        Intent intent = new Intent(currContext, TTFFmpegService.class);
        try {
            currContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            callback.onError(e.toString());
        }
    }

    /**
     * The caller receives onError("cancel") first. The callback is then dropped, so later service
     * messages reach no caller. Message what 0 is sent before unbinding, while serviceMessenger is
     * still set.
     */
    public final void cancel() {
        Logger.verbose("cancel");
        if (callback != null) {
            callback.onError("cancel");
        }
        callback = null;
        sendMessage(Message.obtain(null, 0));
        unbind();
    }

    /**
     * replyTo routes the service's replies into handler. A RemoteException is only printed.
     */
    final void sendMessage(Message msg) {
        if (serviceMessenger != null && msg != null) {
            msg.replyTo = clientMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * unbindService errors are swallowed. connection is cleared in every case, so the next job
     * builds a fresh ServiceConnection. contextRef is cleared only when an unbind was attempted.
     */
    private void unbind() {
        Context context = null;
        if (contextRef != null) {
            context = contextRef.get();
        }
        if (context != null) {
            if (connection != null) {
                try {
                    context.unbindService(connection);
                } catch (Exception e) {
                }
                contextRef = null;
            }
        }
        connection = null;
    }

    public final boolean isRunning() {
        return running;
    }

    /**
     * Drops the callback without unbinding, so the job continues but its events reach no caller.
     */
    public final void clearCallback() {
        callback = null;
    }
}

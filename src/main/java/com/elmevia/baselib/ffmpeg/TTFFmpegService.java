/*
 * Runs FFmpeg jobs for a bound client and answers through a Messenger. The incoming handler
 * dispatches by what: startSpeedUp and startMerge each wrap their commands in a Job and pass it to
 * startJob. startJob cancels any running job, keeps the caller's replyTo as client and starts one
 * worker thread. The worker reports start, progress and outcome through taskHandler, tagging its
 * results with itself. The callbacks and progress compare that tag with worker, so a cancelled or
 * replaced job stays silent, and cancelJob clears client so nothing more is sent.
 */
package com.elmevia.baselib.ffmpeg;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elmevia.baselib.launch.Logger;

import java.io.File;
import java.util.Locale;

/**
 * The service FFmpegManager binds. Requests arrive over a Messenger: 1 speed-up, 2 merge, 0 cancel;
 * replies go to msg.replyTo: 16 start, 18 update (percent), 17 finish (result paths), 19 error.
 * Each job runs its FFmpeg commands on a worker thread that reports through TaskHandler.
 */
public class TTFFmpegService extends Service implements TaskListener {

    /**
     * Requests are handled one at a time on the main looper, and any other what value is ignored.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    cancelJob();
                    break;
                case 1:
                    startSpeedUp(msg.replyTo, msg.getData());
                    break;
                case 2:
                    startMerge(msg.replyTo, msg.getData());
                    break;
                default:
                    break;
            }
        }
    });

    private TaskHandler taskHandler;
    private Messenger client;
    private Thread worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // taskHandler has to exist before any request arrives, since startJob and progress post to
        // it.
        taskHandler = new TaskHandler(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Stops a running job so its worker does not report through a destroyed service.
        cancelJob();
        super.onDestroy();
    }

    /* The recorded clip is played back at the source video's time and the source's sound is kept aside. */
    private void startSpeedUp(Messenger replyTo, Bundle params) {
        final String video = params.getString("source_video");
        final String soundVideo = params.getString("source_sound_video");
        // A missing speed gives 1.0, which re-encodes the video at the source's timing.
        final double speed = params.getDouble("speed_value", 1.0);
        final File tmpVideo = new File(getFilesDir(), "tmp_video.mp4");
        final File tmpSound = new File(getFilesDir(), "tmp_sound.m4a");
        startJob(replyTo, new Job() {
            @Override
            public String run() {
                // setpts multiplies each frame's timestamp by speed. Locale.US keeps the decimal
                // mark a dot: speed 2.0 gives setpts=2.000*PTS and a video twice as long, while
                // 0.5 gives 0.500 and half as long. -an drops the sound from this output.
                int result = FFmpegNative.run(new String[]{"ffmpeg", "-y", "-hide_banner", "-loglevel", "error",
                        "-i", video, "-an", "-filter:v", String.format(Locale.US, "setpts=%.3f*PTS", speed),
                        "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", tmpVideo.getPath()});
                if (result != 0) {
                    return "speedup failed: " + result;
                }
                // The halfway mark, sent once the video step is done.
                progress(50);
                // A source without sound leaves no sound file; the merge then keeps the video as it is.
                result = FFmpegNative.run(new String[]{"ffmpeg", "-y", "-hide_banner", "-loglevel", "error",
                        "-i", soundVideo, "-vn", "-c:a", "aac", tmpSound.getPath()});
                // A failed sound step deletes any partial file, so the sound path handed back
                // names no file.
                if (result != 0) {
                    tmpSound.delete();
                }
                progress(100);
                return null;
            }

            @Override
            public void fill(Bundle data) {
                // Both paths are filled even when the sound step failed, so a caller must check
                // that the sound file exists.
                data.putString("tmp_video_file_path", tmpVideo.getPath());
                data.putString("tmp_sound_file_path", tmpSound.getPath());
            }
        });
    }

    /* Muxes the video with the sound into a new file. */
    private void startMerge(Messenger replyTo, Bundle params) {
        final String video = params.getString("source_video");
        final String sound = params.getString("source_sound_video");
        // One fixed output file, which -y overwrites on each merge.
        final File saveFile = new File(getFilesDir(), "merged_video.mp4");
        startJob(replyTo, new Job() {
            @Override
            public String run() {
                // Takes the first video stream of the first input and the first audio stream of
                // the second, copies them without re-encoding, and stops at the end of the shorter
                // one.
                int result = FFmpegNative.run(new String[]{"ffmpeg", "-y", "-hide_banner", "-loglevel", "error",
                        "-i", video, "-i", sound, "-map", "0:v:0", "-map", "1:a:0", "-c", "copy", "-shortest",
                        saveFile.getPath()});
                if (result != 0) {
                    return "merge failed: " + result;
                }
                progress(100);
                return null;
            }

            @Override
            public void fill(Bundle data) {
                data.putString("save_file_path", saveFile.getPath());
            }
        });
    }

    /**
     * run executes on the worker thread. fill is called there too, and only after run returned
     * null, to put the result paths into the finish message.
     */
    private interface Job {
        /** Runs the commands; an error message, or null when done. */
        String run();

        void fill(Bundle data);
    }

    private void startJob(Messenger replyTo, final Job job) {
        // Only one job runs at a time, so a new request silences the previous job and its client.
        cancelJob();
        client = replyTo;
        worker = new Thread("ffmpeg-job") {
            @Override
            public void run() {
                // The start message (what 0) goes out before the commands run, even for a job that
                // is cancelled during run.
                taskHandler.sendMessage(taskHandler.obtainMessage(0));
                String error = job.run();
                // A cancelled job sends neither a finish nor an error message.
                if (isInterrupted()) {
                    return;
                }
                Message msg = taskHandler.obtainMessage(error == null ? 2 : 1);
                if (error == null) {
                    job.fill(msg.getData());
                } else {
                    msg.getData().putString("error_message", error);
                }
                // The thread travels as obj so that the finish and error callbacks can tell
                // whether it is still the current worker.
                msg.obj = this;
                taskHandler.sendMessage(msg);
            }
        };
        worker.start();
    }

    private void progress(final int percent) {
        final Thread current = Thread.currentThread();
        taskHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the handler takes the post, so a job cancelled or replaced
                // in between reports no more progress.
                if (current == worker) {
                    Message msg = Message.obtain(null, 18);
                    msg.getData().putInt("update_message", percent);
                    reply(msg);
                }
            }
        });
    }

    private void cancelJob() {
        // With no job running, only the client is dropped.
        if (worker != null) {
            Logger.verbose("ffmpeg job cancelled");
            worker.interrupt();
            FFmpegNative.cancel();
            worker = null;
        }
        // Clearing client makes reply drop anything a stale job still sends.
        client = null;
    }

    @Override
    public void onTaskStart() {
        reply(Message.obtain(null, 16));
    }

    @Override
    public void onTaskFinish(Message msg) {
        // A result from a thread that is no longer worker is dropped.
        if (msg.obj == worker) {
            Message reply = Message.obtain(null, 17);
            reply.setData(new Bundle(msg.getData()));
            reply(reply);
            // The job is over, so a later cancelJob has nothing to interrupt.
            worker = null;
        }
    }

    @Override
    public void onTaskError(Message msg) {
        if (msg.obj == worker) {
            Message reply = Message.obtain(null, 19);
            // The error text goes in obj, as a copy of the data bundle, while the finish reply
            // carries its copy as data.
            reply.obj = new Bundle(msg.getData());
            reply(reply);
            worker = null;
        }
    }

    private void reply(Message msg) {
        if (client == null) {
            return;
        }
        // A client that has gone away makes send throw RemoteException, which is logged while the
        // job goes on.
        try {
            client.send(msg);
        } catch (RemoteException e) {
            Logger.error("ffmpeg reply failed: " + e);
        }
    }
}

/*
 * Checks FFmpegManager's speed-up and merge jobs end to end against a TTFFmpegService built by
 * Robolectric, using real ffmpeg and ffprobe processes on the host to make input clips and inspect
 * the outputs. Before each test, the service's binder is registered so that binding from the
 * application reaches it. Each test then drives the manager with a Calls recorder and pumps the
 * main looper until a finish or an error arrives. One test swaps in a bare Messenger to capture
 * the request bundle, and another blocks a job on a named pipe so cancellation can be watched on
 * live child processes.
 */
package com.elmevia.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.elmevia.baselib.ffmpeg.FFmpegCallback;
import com.elmevia.baselib.ffmpeg.FFmpegManager;
import com.elmevia.baselib.ffmpeg.TTFFmpegService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FFmpegServiceTest {
  private Application app;

  /** What the manager reported, in order. */
  private static class Calls implements FFmpegCallback {
    /**
     * Callback names in arrival order, so tests can check that start comes first and finish or
     * error comes last.
     */
    final List<String> events = new ArrayList<>();
    final List<Integer> progress = new ArrayList<>();
    /**
     * Set by onFinish from the message's data bundle. It stays null until the job succeeds.
     */
    Bundle result;
    String error;

    @Override public void onStart() { events.add("start"); }
    @Override public void onFinish(Message msg) { events.add("finish"); result = msg.getData(); }
    @Override public void onError(String msg) { events.add("error"); error = msg; }
    @Override public void onProgress(int percent) { events.add("progress"); progress.add(percent); }

    /**
     * True once either terminal callback has fired. await polls this to decide when to stop
     * pumping the looper.
     */
    boolean done() { return result != null || error != null; }
  }

  @Before
  public void bindService() {
    app = RuntimeEnvironment.getApplication();
    // create() runs the service's onCreate before its binder is requested.
    TTFFmpegService service = Robolectric.buildService(TTFFmpegService.class).create().get();
    // From here on, a bindService call for this component is handed this binder, so the manager's
    // messages reach the real service.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, TTFFmpegService.class), service.onBind(new Intent(app, TTFFmpegService.class)));
  }

  /** Runs a command of the machine's, which must succeed; its output, trimmed. */
  public static String run(String... command) throws Exception {
    // stderr is merged into stdout, so a failing command's own error text becomes the assertion
    // message. Reading all output before waitFor keeps the child from blocking on a full pipe.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    assertEquals(out, 0, process.waitFor());
    return out;
  }

  /** A clip made from ffmpeg's lavfi sources, known to the device's metadata as a video of that length. */
  private File clip(String name, int seconds, boolean sound) throws Exception {
    File file = new File(app.getCacheDir(), name);
    // The video input is a 160x120, 30 fps test pattern lasting the requested number of seconds.
    List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error",
        "-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=" + seconds));
    if (sound) {
      // A second lavfi input adds a 440 Hz sine tone of the same length, encoded as AAC.
      command.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
    }
    command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", file.getPath()));
    run(command.toArray(new String[0]));
    // The shadow retriever reports this registered duration in milliseconds for the path; for
    // example, 2 seconds is registered as "2000".
    ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION,
        String.valueOf(seconds * 1000));
    return file;
  }

  private static String probe(String path, String entries) throws Exception {
    // nw=1:nk=1 prints bare values one per line, without section wrappers or keys. A file with a
    // video and an audio stream therefore gives "video\naudio".
    return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1:nk=1", path);
  }

  private static void await(Calls calls) throws Exception {
    // The loop waits at most 60 seconds.
    long end = System.currentTimeMillis() + 60_000;
    while (!calls.done() && System.currentTimeMillis() < end) {
      // idle delivers messages posted to the main looper, where the callbacks run. The sleep gives
      // the worker side time to progress.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // One last idle flushes messages queued after the callback that made done() true.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue("no answer from the service: " + calls.events, calls.done());
  }

  @Test
  public void speedUpPlaysTheRecordingAtTheSourceTimeAndKeepsTheSourceSound() throws Exception {
    File recorded = clip("recorded.mp4", 2, false);
    File source = clip("source.mp4", 2, true);
    FFmpegManager manager = new FFmpegManager();
    Calls calls = new Calls();
    // The rotation is 0 and the factor is 0.5. Applied to the 2-second recording, this gives the
    // 1.0 s duration checked below, within 0.15 s.
    manager.speedUp(app, recorded.getPath(), source.getPath(), 0.5, 0, calls);
    await(calls);

    assertEquals(null, calls.error);
    assertEquals("start", calls.events.get(0));
    assertEquals("finish", calls.events.get(calls.events.size() - 1));
    // The last progress report must be exactly 100.
    assertEquals(100, (int) calls.progress.get(calls.progress.size() - 1));
    assertFalse(manager.isRunning());

    String video = calls.result.getString("tmp_video_file_path");
    String sound = calls.result.getString("tmp_sound_file_path");
    assertTrue(video.startsWith(app.getFilesDir().getPath()) && sound.startsWith(app.getFilesDir().getPath()));
    assertEquals(1.0, Double.parseDouble(probe(video, "format=duration")), 0.15);
    // ffprobe prints one line per stream, so a single "video" means the video file carries no
    // audio, and vice versa for the sound file.
    assertEquals("video", probe(video, "stream=codec_type"));
    assertEquals("audio", probe(sound, "stream=codec_type"));
  }

  @Test
  public void speedUpSendsTheServiceTheRotationItIsGiven() throws Exception {
    File recorded = clip("recorded.mp4", 1, false);
    File source = clip("source.mp4", 1, true);
    List<Bundle> sent = new ArrayList<>();
    // This replaces the @Before binding with a Messenger that only stores each incoming message's
    // data, so the request is captured instead of run.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTFFmpegService.class),
        new Messenger(new Handler(Looper.getMainLooper(), msg -> sent.add(msg.getData()))).getBinder());
    new FFmpegManager().speedUp(app, recorded.getPath(), source.getPath(), 1.0, 1, new Calls());
    // idle delivers the sent message to the capturing handler.
    shadowOf(Looper.getMainLooper()).idle();
    // The rotation 1 passed to speedUp must appear under "rota_type".
    assertEquals(1, sent.get(0).getInt("rota_type"));
  }

  @Test
  public void mergeGivesANewFileWithBothStreams() throws Exception {
    File video = clip("filtered.mp4", 1, false);
    File sound = new File(app.getCacheDir(), "sound.m4a");
    // A one-second AAC sine tone at ffmpeg's default frequency.
    run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", sound.getPath());
    Calls calls = new Calls();
    new FFmpegManager().mergeAudio(app, video.getPath(), sound.getPath(), calls);
    await(calls);

    assertEquals(null, calls.error);
    String saved = calls.result.getString("save_file_path");
    assertNotNull(saved);
    // The merge must write a new file rather than overwrite the input video.
    assertFalse(saved.equals(video.getPath()));
    assertEquals("video\naudio", probe(saved, "stream=codec_type"));
  }

  @Test
  public void missingSourceIsReported() throws Exception {
    // Only the sound source exists; the recorded path points at a file that was never made.
    File sound = clip("source.mp4", 1, true);
    String missing = new File(app.getFilesDir(), "none.mp4").getPath();
    Calls speed = new Calls();
    new FFmpegManager().speedUp(app, missing, sound.getPath(), 1.0, 0, speed);
    // The error is checked without await or an idle, so both methods must report it synchronously,
    // with the same text.
    assertEquals("sourceFile doesn't exist!", speed.error);
    Calls merge = new Calls();
    new FFmpegManager().mergeAudio(app, missing, sound.getPath(), merge);
    assertEquals("sourceFile doesn't exist!", merge.error);
  }

  private static long ffmpegChildren() {
    // Counts live direct children of the test JVM whose command ends in ffmpeg. A child whose
    // command cannot be read counts as empty and is skipped.
    return ProcessHandle.current().children()
        .filter(p -> p.isAlive() && p.info().command().orElse("").endsWith("ffmpeg")).count();
  }

  @Test
  public void cancelReportsCancelAndStopsTheJob() throws Exception {
    // ffmpeg waits on a pipe nobody writes to, so the job runs until it is cancelled.
    File recorded = new File(app.getCacheDir(), "pipe.mp4");
    // mkfifo makes a named pipe, and its duration is registered by hand because clip() is not
    // used.
    run("mkfifo", recorded.getPath());
    ShadowMediaMetadataRetriever.addMetadata(recorded.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
    File source = clip("source.mp4", 1, true);
    FFmpegManager manager = new FFmpegManager();
    Calls calls = new Calls();
    manager.speedUp(app, recorded.getPath(), source.getPath(), 0.3, 0, calls);
    try {
      long end = System.currentTimeMillis() + 30_000;
      // Waits up to 30 s until start has been delivered and an ffmpeg child is alive.
      while ((!calls.events.contains("start") || ffmpegChildren() == 0) && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      // No progress is expected, because ffmpeg has read nothing from the pipe.
      assertEquals(Arrays.asList("start"), calls.events);

      manager.cancel();
      // cancel reports "cancel" through onError before returning.
      assertEquals("cancel", calls.error);
      end = System.currentTimeMillis() + 10_000;
      // Waits up to 10 s for the killed ffmpeg child to exit.
      while (ffmpegChildren() > 0 && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      // The extra sleep and idle let any late progress or finish message arrive, so the check
      // below would catch it.
      Thread.sleep(200);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("the job still runs", 0, ffmpegChildren());
      assertEquals(Arrays.asList("start", "error"), calls.events);
    } finally {
      // a job left blocked on the pipe would hold the test run open
      ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
    }
  }
}

/*
 * Turns recording callbacks for ResultActivity into UI updates: recording start shows the guide,
 * each progress tick updates the bar and label on the main thread, and a finished file goes to
 * startProcessing. startTimeUs anchors progress at the first tick after onStart.
 */
package com.elmevia.activity;

import com.elmevia.baselib.launch.Logger;
import com.elmevia.fragment.OnRecordingListener;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

final class ResultRecordingListener implements OnRecordingListener {

  /**
   * Time of the first progress tick of the current run; -1 means no tick seen yet.
   */
  private long startTimeUs;

  final ResultActivity activity;

  ResultRecordingListener(ResultActivity activity) {
    this.activity = activity;
    startTimeUs = -1;
  }

  @Override public final void onRecordingChanged(boolean recording) {
    if (recording) {
      // show guide overlay
      Completable.create(new ResultGuideSubscriber(this)).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
    }
  }

  @Override public final void onStart() {
    Logger.verbose("RecordingListener onStart");
    startTimeUs = -1;
    activity.startTimeMillis = System.currentTimeMillis();
  }

  @Override public final void onProgress(long currentTimeUs, long totalTimeUs) {

    if (startTimeUs < 0) {
      startTimeUs = currentTimeUs;
    }

    Completable.create(new ResultProgressSubscriber(this, currentTimeUs, totalTimeUs))
        .subscribeOn(AndroidSchedulers.mainThread()).subscribe();
  }

  final void reportProgress(long currentTimeUs, long totalTimeUs) throws Exception {

    Logger.verbose(
        "RecordingListener onProgress, timeUs:" + currentTimeUs + ", totalTimeUs:" + totalTimeUs);
    // Scales from 0 to 90 over the time since the first tick, in long arithmetic before the int
    // cast; e.g. start 2,000,000, current 7,000,000, total 10,000,000 gives
    // 90*5,000,000/10,000,000 = 45. A totalTimeUs of 0 throws ArithmeticException.
    int progress = (int) (90 * (currentTimeUs - startTimeUs) / totalTimeUs);
    activity.progressBar.setProgress(progress);
    activity.progressText.setText(String.valueOf(progress));
  }

  @Override public final void onResultReady(String filePath) {
    Logger.verbose("RecordingListener onComplete, filePath:" + filePath);
    activity.startProcessing(filePath);
  }
}

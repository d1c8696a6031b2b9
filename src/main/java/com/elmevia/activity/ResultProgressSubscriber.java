/*
 * Wraps one progress report as a Completable's subscribe step, so the listener gets the values on
 * the scheduler the Completable subscribes on, and then completes at once.
 */
package com.elmevia.activity;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

/**
 * Shows one recording progress report on the result page; subscribed on the main thread.
 */
final class ResultProgressSubscriber implements CompletableOnSubscribe {

  private final ResultRecordingListener listener;
  private final long currentTimeUs;
  private final long totalTimeUs;

  ResultProgressSubscriber(ResultRecordingListener listener, long currentTimeUs, long totalTimeUs) {
    this.listener = listener;
    this.currentTimeUs = currentTimeUs;
    this.totalTimeUs = totalTimeUs;
  }

  /**
   * Runs once per subscription, so each subscription calls reportProgress again with the same two
   * values.
   */
  @Override public final void subscribe(CompletableEmitter emitter) throws Exception {
    listener.reportProgress(currentTimeUs, totalTimeUs);
    emitter.onComplete();
  }
}

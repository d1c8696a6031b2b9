package com.elmevia.service;

import io.a.d.b_2;

/**
 * This is the shared callback for upload results. It ignores the response and prints the error
 * when there is one.
 */
final class ErrorLoggingConsumer implements b_2 {
  static final b_2 INSTANCE = new ErrorLoggingConsumer();

  @Override public final void a(Object response, Object error) throws Exception {
    BackgroundService.logError((Throwable) error);
  }

  private ErrorLoggingConsumer() {}
}

/*
 * Shared, stateless BiConsumer that ignores a Single's response and passes any error to
 * BackgroundService.logError.
 */
package com.elmevia.service;

import io.reactivex.functions.BiConsumer;

final class ErrorLoggingConsumer implements BiConsumer {
  static final BiConsumer INSTANCE = new ErrorLoggingConsumer();

  @Override public final void accept(Object response, Object error) throws Exception {
    BackgroundService.logError((Throwable) error);
  }

  private ErrorLoggingConsumer() {}
}

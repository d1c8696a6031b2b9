/*
 * Ignores each emitted value and calls restartIfPermitted on the held MainActivity once per value
 * received.
 */
package com.elmevia.activity;

import io.reactivex.functions.Consumer;

final class MainActivityConsumer implements Consumer<Object> {

  private final MainActivity activity;

  MainActivityConsumer(MainActivity activity) {
    this.activity = activity;
  }

  @Override public final void accept(Object o) throws Exception {
    activity.restartIfPermitted();
  }
}

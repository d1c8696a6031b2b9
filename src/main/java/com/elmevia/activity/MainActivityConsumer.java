package com.elmevia.activity;

/**
 * Any emitted value, whatever it is, triggers MainActivity.restartIfPermitted.
 */
final class MainActivityConsumer implements io.a.d.e {

  private final MainActivity activity;

  MainActivityConsumer(MainActivity activity) {
    this.activity = activity;
  }

  @Override public final void a(Object o) throws Exception {
    activity.restartIfPermitted();
  }
}

/*
 * Starts the Adjust integration once, when the application process is created.
 */
package com.obronix.shell;

import android.app.Application;

public final class ShellApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    AdjustNative.bootstrap(this);
  }
}

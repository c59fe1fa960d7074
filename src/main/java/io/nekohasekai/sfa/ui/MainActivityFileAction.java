/*
 * Defers loading a profile file. The activity and file are captured at construction, and invoke()
 * passes both to MainActivity.loadProfileFile and returns that call's result.
 */
package io.nekohasekai.sfa.ui;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class MainActivityFileAction implements Function0 {
   public final MainActivity activity;
   public final File file;

   public MainActivityFileAction(MainActivity activity, File file) { this.activity = activity;this.file = file; }

   @Override
   public final Object invoke() {
      return MainActivity.loadProfileFile(this.activity, this.file);
   }
}

package io.nekohasekai.sfa.ui;

import x5.i;

/**
 * Holds only the activity reference and declares no methods.
 */
public final class MainActivityBinder implements i {
   public final MainActivity activity;

   public MainActivityBinder(MainActivity activity) { this.activity = activity; }
}

/*
 * Holds a MainActivity reference as a LifecycleObserver; it declares no lifecycle callbacks of its
 * own.
 */
package io.nekohasekai.sfa.ui;

import androidx.lifecycle.LifecycleObserver;

public final class MainActivityBinder implements LifecycleObserver {
   public final MainActivity activity;

   public MainActivityBinder(MainActivity activity) { this.activity = activity; }
}

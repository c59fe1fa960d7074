/*
 * Runnable that passes a string to one of three DashboardFragment actions, chosen by mode.
 */
package io.nekohasekai.sfa.ui.main;

public final class DashboardStringTask implements Runnable {
   public final DashboardFragment fragment;
   // Selects which action run() performs.
   public final int mode;
   public final String text;

   /**
    * The two-argument form fixes mode 2, so the string is shown as a toast.
    */
   public DashboardStringTask(DashboardFragment fragment, String text) {
      this.mode = 2;
      this.text = text;
      this.fragment = fragment;
   }

   public DashboardStringTask(DashboardFragment fragment, String text, int mode) {
      this.mode = mode;
      this.fragment = fragment;
      this.text = text;   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            HomeConfigFetchKt.showHomeConfigMessage(this.fragment, this.text);
            break;
         case 1:
            DashboardFragment.openUrl(this.fragment, this.text);
            break;
         // Modes other than 0 and 1 fall back to showing a toast.
         default:
            DashboardFragment.showToast(this.fragment, this.text);
      }
   }
}

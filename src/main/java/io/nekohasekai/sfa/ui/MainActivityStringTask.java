/*
 * Runnable that hands a string to one of three MainActivity bridge actions, chosen by mode.
 */
package io.nekohasekai.sfa.ui;

public final class MainActivityStringTask implements Runnable {
   public final MainActivity activity;
   // Selects which bridge action run() performs.
   public final int mode;
   public final String text;

   /**
    * The two-argument form always uses mode 0, so run() opens the string as a launch ad link.
    */
   public MainActivityStringTask(MainActivity activity, String text) {
      this.mode = 0;
      this.activity = activity;
      this.text = text;   }

   public MainActivityStringTask(String text, MainActivity activity, int mode) {
      this.mode = mode;
      this.text = text;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            MainActivity.LaunchAdBridge.openLaunchAdLink(this.activity, this.text);
            break;
         case 1:
            MainActivity.UpdatePopupBridge.showUpdateMessage(this.activity, this.text);
            break;
         // Any mode other than 0 and 1 opens the string as a download URL.
         default:
            MainActivity.UpdatePopupBridge.openDownloadUrl(this.activity, this.text);
      }
   }
}

/*
 * Runnable that performs one MainActivity action chosen by mode. Modes 0 to 8 treat target as a
 * MainActivity, and every other mode treats it as a MainActivityFileAction.
 */
package io.nekohasekai.sfa.ui;

public final class MainActivityTask implements Runnable {
   // Selects which action run() performs on the target.
   public final int mode;
   /**
    * Typed as Object because its real class depends on mode; a mismatch fails with
    * ClassCastException only when run() executes.
    */
   public final Object target;

   public MainActivityTask(Object target, int mode) {
      this.mode = mode;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            MainActivity.LaunchAdBridge.closeLaunchAd((MainActivity)this.target);
            return;
         case 1:
            MainActivity.UpdatePopupBridge.closeUpdatePopup((MainActivity)this.target);
            return;
         case 2:
            MainActivity.UpdatePopupBridge.skipUpdate((MainActivity)this.target);
            return;
         case 3:
            MainActivity.onServiceStarted((MainActivity)this.target);
            return;
         case 4:
            MainActivity.onServiceStopped((MainActivity)this.target);
            return;
         case 5:
            MainActivity.reloadProfiles((MainActivity)this.target);
            return;
         case 6:
            MainActivity.refreshDashboard((MainActivity)this.target);
            return;
         case 7:
            MainActivity.showUpdateDialog((MainActivity)this.target);
            return;
         case 8:
            MainActivity.hideLoading((MainActivity)this.target);
            return;
         // Fallback for mode 9 or any other unlisted value: it casts target to
         // MainActivityFileAction and hands it to runProfileFileAction.
         default:
            MainActivity.runProfileFileAction((MainActivityFileAction)this.target);
      }
   }
}

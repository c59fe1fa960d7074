package io.nekohasekai.sfa.ui.main;

/**
 * Runs one fragment action chosen by mode; modes 0 to 5 are explicit and every other value, 6
 * included, starts the VPN.
 */
public final class DashboardTask implements Runnable {
   // Selects which action run() performs.
   public final int mode;
   public final DashboardFragment fragment;

   public DashboardTask(DashboardFragment fragment, int mode) {
      this.mode = mode;
      this.fragment = fragment;   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            HomeConfigFetchKt.showHomeConfigError(this.fragment);
            break;
         case 1:
            DashboardFragment.refreshWebView(this.fragment);
            break;
         case 2:
            DashboardFragment.reloadHomePage(this.fragment);
            break;
         case 3:
            DashboardFragment.stopVpn(this.fragment);
            break;
         case 4:
            DashboardFragment.openNodeSelection(this.fragment);
            break;
         case 5:
            DashboardFragment.openSettings(this.fragment);
            break;
         default:
            DashboardFragment.startVpn(this.fragment);
      }
   }
}

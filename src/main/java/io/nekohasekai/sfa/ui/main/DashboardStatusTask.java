/*
 * Runnable that carries two untyped values and casts them according to mode before calling one
 * handler. Modes 0 and 1 apply a home-config JSONObject, 2 and 3 deliver login and register
 * responses to a MyPageBridge, and every other mode applies a StatusMessage to a
 * DashboardFragment.
 */
package io.nekohasekai.sfa.ui.main;

import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.sfa.utils.AuthService;

import org.json.JSONObject;

public final class DashboardStatusTask implements Runnable {
   // Selects which action run() performs.
   public final int mode;
   public final Object first;
   public final Object second;

   public DashboardStatusTask(int mode, Object firstVal, Object secondVal) {
      this.mode = mode;
      this.first = firstVal;
      this.second = secondVal;   }

   /**
    * Fixes mode 4 and stores the message in first and the fragment in second, which matches the
    * casts in the default branch of run().
    */
   public DashboardStatusTask(DashboardFragment fragment, StatusMessage message) {
      this.mode = 4;
      this.second = fragment;
      this.first = message;
   }

   @Override
   public final void run() {
      switch(this.mode) {
         case 0:
            HomeConfigFetchKt.applyHomeConfig((JSONObject)this.first, (DashboardFragment)this.second);
            break;
         case 1:
            FetchHomeConfigKt.showHomeConfig((JSONObject)this.first, (MyFragment.MyPageBridge)this.second);
            break;
         case 2:
            // In modes 2 and 3, first is the bridge and second the response, the reverse of modes
            // 0 and 1.
            LoginTask.notifySuccess((MyFragment.MyPageBridge)this.first, (AuthService.LoginResponse)this.second);
            break;
         case 3:
            RegisterAccountKt.handleRegisterResponse((MyFragment.MyPageBridge)this.first, (AuthService.RegisterResponse)this.second);
            break;
         default:
            StatusMessage message = (StatusMessage)this.first;
            DashboardFragment fragment = (DashboardFragment)this.second;
            SpeedMonitoringHandler.applyStatus(fragment, message);
      }
   }
}

/*
 * Lets one Runnable class stand for many MyPageBridge actions, so a caller picks an action just by
 * choosing a mode number. Modes 0 to 23 call the bridge's own invoke methods, 24 to 28 call
 * handlers that live in other classes, and every other value loads the promotion.
 */
package io.nekohasekai.sfa.ui.main;

/**
 * Wraps one bridge action chosen by mode as a Runnable; every branch gets only the bridge.
 */
public final class MyPageBridgeTask implements Runnable {
   /**
    * The sole argument passed to any handler; run() does not check it, so a null bridge is passed
    * on as it is.
    */
   public final MyFragment.MyPageBridge bridge;
   // Selects which bridge action run() performs.
   public final int mode;

   public MyPageBridgeTask(MyFragment.MyPageBridge bridge, int mode) {
      this.mode = mode;
      this.bridge = bridge;   }

   @Override
   public final void run() {
      // Mode numbers must match this table exactly; nothing validates them, so an unlisted value
      // silently runs the default branch instead of failing.
      switch(this.mode) {
         case 0:
            MyFragment.MyPageBridge.invokeFetchTickets(this.bridge);
            break;
         case 1:
            MyFragment.MyPageBridge.invokeOnBackPressed(this.bridge);
            break;
         case 2:
            MyFragment.MyPageBridge.invokeOpenOrderListPage(this.bridge);
            break;
         case 3:
            MyFragment.MyPageBridge.invokeNavigateToMyPage(this.bridge);
            break;
         case 4:
            MyFragment.MyPageBridge.invokeForgotPassword(this.bridge);
            break;
         case 5:
            MyFragment.MyPageBridge.invokeFetchLeaderboard(this.bridge);
            break;
         case 6:
            MyFragment.MyPageBridge.invokeNotifyWithdrawDone(this.bridge);
            break;
         case 7:
            MyFragment.MyPageBridge.invokeOpenTransferPage(this.bridge);
            break;
         case 8:
            MyFragment.MyPageBridge.invokeFetchOrders(this.bridge);
            break;
         case 9:
            // Modes 9 and 10 call two different logout refresh methods; they are separate entry
            // points, not aliases.
            MyFragment.MyPageBridge.invokeLogoutRefreshSecond(this.bridge);
            break;
         case 10:
            MyFragment.MyPageBridge.invokeLogoutRefresh(this.bridge);
            break;
         case 11:
            MyFragment.MyPageBridge.invokeGetUserInfo(this.bridge);
            break;
         case 12:
            MyFragment.MyPageBridge.invokeLogout(this.bridge);
            break;
         case 13:
            MyFragment.MyPageBridge.invokeOpenLoginPage(this.bridge);
            break;
         case 14:
            MyFragment.MyPageBridge.invokeOpenUserProfilePage(this.bridge);
            break;
         case 15:
            MyFragment.MyPageBridge.invokeFetchPlans(this.bridge);
            break;
         case 16:
            MyFragment.MyPageBridge.invokeOpenSubscriptionPage(this.bridge);
            break;
         case 17:
            MyFragment.MyPageBridge.invokeGoBack(this.bridge);
            break;
         case 18:
            MyFragment.MyPageBridge.invokeOpenTicketListPage(this.bridge);
            break;
         case 19:
            MyFragment.MyPageBridge.invokeFetchHomeConfig(this.bridge);
            break;
         case 20:
            MyFragment.MyPageBridge.invokeOpenPromotionPage(this.bridge);
            break;
         case 21:
            MyFragment.MyPageBridge.invokeNotifyTransferDone(this.bridge);
            break;
         case 22:
            MyFragment.MyPageBridge.invokeCopyAccountId(this.bridge);
            break;
         case 23:
            MyFragment.MyPageBridge.invokeRefreshInviteCode(this.bridge);
            break;
         // From mode 24 on, the handlers belong to other classes that take the bridge as their
         // argument.
         case 24:
            MyPageBridgeCancelOrderKt.onCancelOrderSuccess(this.bridge);
            break;
         case 25:
            MyPageBridgeCheckOrderKt.onCheckOrderSuccess(this.bridge);
            break;
         case 26:
            FetchHomeConfigKt.showHomeConfigError(this.bridge);
            break;
         // Modes 27 and 28 both reload the page, through LoginTask and RegisterAccountKt
         // respectively.
         case 27:
            LoginTask.reloadMyPage(this.bridge);
            break;
         case 28:
            RegisterAccountKt.reloadMyPage(this.bridge);
            break;
         // Reached for mode 29 and for any other unlisted value, negatives included.
         default:
            OpenPromotionPageKt.loadPromotion(this.bridge);
      }

   }
}

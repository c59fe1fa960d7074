/*
 * Binds a MyPageBridge, a String argument and an int selector into a Runnable, and run hands the
 * bridge and the string to one of twenty-two static helpers. The selector and both references are
 * final, so each instance repeats the same call whenever it is run. Two constructors differ only
 * in parameter order, which lets callers pass either the bridge or the string first. Both leave
 * identical state.
 */
package io.nekohasekai.sfa.ui.main;

/** Runs one of several bridge callbacks that take a [String], chosen by type. */
public final class MyPageStringRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageStringRunnable(MyFragment.MyPageBridge bridge, String value, int type) {
        this.type = type;
        this.bridge = bridge;
        this.value = value;
    }

    public final MyFragment.MyPageBridge bridge;
    /**
     * Passed unchanged to the chosen helper. This class does not check it for null or empty, so
     * any such handling is up to the callee.
     */
    public final String value;
    public final int type;

    @Override
    public void run() {


        // Branches 0 to 13 go through the bridge's invoke helpers, while 14 to 20 go to result
        // handlers in other classes. Every value outside 0 to 20, such as 21 or -1, reaches
        // showSendEmailSuccess, so the switch never throws for an unknown type.
        switch (type) {
            case 0:
                MyFragment.MyPageBridge.invokePay(bridge, value);
                return;
            case 1:
                MyFragment.MyPageBridge.invokeContinuePayment(bridge, value);
                return;
            case 2:
                MyFragment.MyPageBridge.invokeLogin(bridge, value);
                return;
            case 3:
                MyFragment.MyPageBridge.invokeFetchCommissionLogs(
                        bridge,
                        value
                );
                return;
            case 4:
                MyFragment.MyPageBridge.invokeOnAction(bridge, value);
                return;
            case 5:
                MyFragment.MyPageBridge.invokeOpenUrl(bridge, value);
                return;
            case 6:
                MyFragment.MyPageBridge.invokeCancelOrder(bridge, value);
                return;
            case 7:
                MyFragment.MyPageBridge.invokeSendEmailVerify(
                        bridge,
                        value
                );
                return;
            case 8:
                MyFragment.MyPageBridge.invokeTransferToBalance(bridge, value);
                return;
            case 9:
                MyFragment.MyPageBridge.invokeCheckCoupon(bridge, value);
                return;
            case 10:
                MyFragment.MyPageBridge.invokeCheckOrder(bridge, value);
                return;
            case 11:
                MyFragment.MyPageBridge.invokeOpenPaymentUrl(bridge, value);
                return;
            case 12:
                MyFragment.MyPageBridge.invokeOnTicketClick(bridge, value);
                return;
            case 13:
                MyFragment.MyPageBridge.invokeRegister(bridge, value);
                return;
            case 14:
                MyPageBridgeCheckCouponKt.onCheckCouponSuccess(bridge, value);
                return;
            case 15:
                FetchCommissionLogsKt.showCommissionLogs(
                        bridge,
                        value
                );
                return;
            case 16:
                FetchLeaderboardTask.notifySuccess(bridge, value);
                return;
            case 17:
                FetchOrdersTask.notifySuccess(bridge, value);
                return;
            case 18:
                FetchPlansTask.notifySuccess(bridge, value);
                return;
            case 19:
                FetchTicketsTask.notifySuccess(bridge, value);
                return;
            case 20:
                RefreshInviteCodeKt.updateInviteCodeInput(
                        bridge,
                        value
                );
                return;
            default:
                SendEmailVerifyKt.showSendEmailSuccess(
                        bridge,
                        value
                );
        }
    }

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageStringRunnable(String value, MyFragment.MyPageBridge bridge, int type) {
        // Gives the same state as the other constructor; only the argument order differs. So new
        // MyPageStringRunnable(bridge, s, 3) and new MyPageStringRunnable(s, bridge, 3) both call
        // invokeFetchCommissionLogs(bridge, s).
        this.type = type;
        this.value = value;
        this.bridge = bridge;
    }
}

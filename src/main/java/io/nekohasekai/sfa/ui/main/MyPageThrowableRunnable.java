package io.nekohasekai.sfa.ui.main;

/** Runs one of several bridge error callbacks that take a [Throwable], chosen by type. */
public final class MyPageThrowableRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageThrowableRunnable(Throwable throwable, MyFragment.MyPageBridge bridge, int type) {
        // The throwable comes first and the bridge second, matching the argument order of every
        // error handler below.
        this.type = type;
        this.throwable = throwable;
        this.bridge = bridge;
    }

    public final Throwable throwable;
    public final MyFragment.MyPageBridge bridge;
    public final int type;

    @Override
    public void run() {


        // Types 0 to 14 pick a named error handler. Each case returns after one call, so only one
        // handler runs.
        switch (type) {
            case 0:
                MyFragment$MyPageBridge$cancelOrder$1$1.onCancelOrderError(
                        throwable,
                        bridge
                );
                return;
            case 1:
                MyFragment$MyPageBridge$checkCoupon$1$1.onCheckCouponError(
                        throwable,
                        bridge
                );
                return;
            case 2:
                MyFragment$MyPageBridge$checkOrder$1$1.onCheckOrderError(
                        throwable,
                        bridge
                );
                return;
            case 3:
                MyFragment$MyPageBridge$continuePayment$1$1.handleCheckoutError(
                        throwable,
                        bridge
                );
                return;
            case 4:
                MyFragment$MyPageBridge$fetchCommissionLogs$1$1.showCommissionLogsError(
                        throwable,
                        bridge
                );
                return;
            case 5:
                MyFragment$MyPageBridge$fetchLeaderboard$1$1.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 6:
                MyFragment$MyPageBridge$fetchOrders$1$1.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 7:
                MyFragment$MyPageBridge$fetchPlans$1$1.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 8:
                MyFragment$MyPageBridge$fetchTickets$1$1.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 9:
                MyFragment$MyPageBridge$onLogin$1$1.notifyFailure(throwable, bridge);
                return;
            case 10:
                // onPay has two separate failure paths: type 10 for checkout and type 11 for
                // saving the order. Swapping them reports the wrong stage.
                MyFragment$MyPageBridge$onPay$1$1.onCheckoutFailed(
                        throwable,
                        bridge
                );
                return;
            case 11:
                MyFragment$MyPageBridge$onPay$1$1.onSaveOrderFailed(
                        throwable,
                        bridge
                );
                return;
            case 12:
                MyFragment$MyPageBridge$onRegister$1$1.handleRegisterError(
                        throwable,
                        bridge
                );
                return;
            case 13:
                MyFragment$MyPageBridge$sendEmailVerify$1$1.showSendEmailError(
                        throwable,
                        bridge
                );
                return;
            case 14:
                MyFragment$MyPageBridge$transferToBalance$1$1.showTransferError(
                        throwable,
                        bridge
                );
                return;
            // Any type outside 0 to 14, such as 15 or -1, lands here. A wrong number then reports
            // a withdraw failure rather than throwing.
            default:
                MyFragment$MyPageBridge$withdrawCommission$1$1.onWithdrawFailed(
                        throwable,
                        bridge
                );
        }
    }
}

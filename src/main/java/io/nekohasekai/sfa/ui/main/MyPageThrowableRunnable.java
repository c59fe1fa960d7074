/*
 * Bundles a Throwable, a MyPageBridge and an int selector into a Runnable that reports a failure
 * to one of sixteen static error handlers when run. Every handler takes the throwable first and
 * the bridge second. Because all three fields are final, the same instance always delivers the
 * same error to the same handler.
 */
package io.nekohasekai.sfa.ui.main;

/** Runs one of several bridge error callbacks that take a [Throwable], chosen by type. */
public final class MyPageThrowableRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageThrowableRunnable(Throwable throwable, MyFragment.MyPageBridge bridge, int type) {
        // The constructor only stores its arguments and starts no work, so nothing is reported
        // until run is called.
        this.type = type;
        this.throwable = throwable;
        this.bridge = bridge;
    }

    /**
     * Handed as-is to the handler. This class neither logs nor inspects it, so the chosen handler
     * decides what is done with the message and stack trace.
     */
    public final Throwable throwable;
    public final MyFragment.MyPageBridge bridge;
    public final int type;

    @Override
    public void run() {


        // Selectors 0 to 14 each map to one handler. Any other int, for example 15 or -1, falls to
        // onWithdrawFailed, so an unknown selector is reported as a withdraw failure rather than
        // throwing.
        switch (type) {
            case 0:
                MyPageBridgeCancelOrderKt.onCancelOrderError(
                        throwable,
                        bridge
                );
                return;
            case 1:
                MyPageBridgeCheckCouponKt.onCheckCouponError(
                        throwable,
                        bridge
                );
                return;
            case 2:
                MyPageBridgeCheckOrderKt.onCheckOrderError(
                        throwable,
                        bridge
                );
                return;
            case 3:
                // Checkout errors have two targets. Selector 3 calls handleCheckoutError in
                // ContinuePaymentKt, while selector 10 calls onCheckoutFailed in
                // MyPageBridgePayKt, so choosing one selector over the other changes which class
                // receives the same throwable.
                ContinuePaymentKt.handleCheckoutError(
                        throwable,
                        bridge
                );
                return;
            case 4:
                FetchCommissionLogsKt.showCommissionLogsError(
                        throwable,
                        bridge
                );
                return;
            case 5:
                FetchLeaderboardTask.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 6:
                FetchOrdersTask.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 7:
                FetchPlansTask.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 8:
                FetchTicketsTask.notifyFailure(
                        throwable,
                        bridge
                );
                return;
            case 9:
                LoginTask.notifyFailure(throwable, bridge);
                return;
            case 10:
                MyPageBridgePayKt.onCheckoutFailed(
                        throwable,
                        bridge
                );
                return;
            case 11:
                MyPageBridgePayKt.onSaveOrderFailed(
                        throwable,
                        bridge
                );
                return;
            case 12:
                RegisterAccountKt.handleRegisterError(
                        throwable,
                        bridge
                );
                return;
            case 13:
                SendEmailVerifyKt.showSendEmailError(
                        throwable,
                        bridge
                );
                return;
            case 14:
                TransferToBalanceKt.showTransferError(
                        throwable,
                        bridge
                );
                return;
            default:
                WithdrawCommissionSubmitKt.onWithdrawFailed(
                        throwable,
                        bridge
                );
        }
    }
}

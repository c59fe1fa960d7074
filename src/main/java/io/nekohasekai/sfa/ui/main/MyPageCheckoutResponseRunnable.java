package io.nekohasekai.sfa.ui.main;

import io.nekohasekai.sfa.utils.AuthService;

/** Runs one of several bridge callbacks that take a [CheckoutResponse], chosen by type. */
public final class MyPageCheckoutResponseRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageCheckoutResponseRunnable(AuthService.CheckoutResponse payload, MyFragment.MyPageBridge bridge, int type) {
        this.type = type;
        this.payload = payload;
        this.bridge = bridge;
    }

    public final AuthService.CheckoutResponse payload;
    public final MyFragment.MyPageBridge bridge;
    public final int type;

    @Override
    public void run() {


        // Only type 0 reaches continuePayment. Every other value goes to the onPay success
        // handler, not just 1.
        switch (type) {
            case 0:
                ContinuePaymentKt.handleCheckoutResponse(
                        payload,
                        bridge
                );
                return;
            // The payload reaches the handler without any check here.
            default:
                MyPageBridgePayKt.onCheckoutSucceeded(payload, bridge);
        }
    }
}

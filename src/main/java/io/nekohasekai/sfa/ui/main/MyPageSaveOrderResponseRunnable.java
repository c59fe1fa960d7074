package io.nekohasekai.sfa.ui.main;

import io.nekohasekai.sfa.utils.AuthService;

/** Runs one of several bridge callbacks that take a [SaveOrderResponse], chosen by type. */
public final class MyPageSaveOrderResponseRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageSaveOrderResponseRunnable(AuthService.SaveOrderResponse payload, MyFragment.MyPageBridge bridge, int type) {
        this.type = type;
        this.payload = payload;
        this.bridge = bridge;
    }

    public final AuthService.SaveOrderResponse payload;
    public final MyFragment.MyPageBridge bridge;
    public final int type;

    @Override
    public void run() {


        // Type 0 reports a saved order. Any other value reports the response as missing its trade
        // number. This class never inspects the payload, so the type alone decides.
        switch (type) {
            case 0:
                MyPageBridgePayKt.onSaveOrderSucceeded(payload, bridge);
                return;
            default:
                MyPageBridgePayKt.onSaveOrderMissingTradeNo(
                        payload,
                        bridge
                );
        }
    }
}

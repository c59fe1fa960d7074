package io.nekohasekai.sfa.ui.main;

/** Runs one of several bridge callbacks, chosen by type. */
public final class MyPageBridgeRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyPageBridgeRunnable(MyFragment.MyPageBridge bridge, int type) {
        this.type = type;
        this.bridge = bridge;
    }

    public final MyFragment.MyPageBridge bridge;
    public final int type;

    @Override
    public void run() {


        // Type 0 shows the transfer success, and any other value reports a submitted withdraw.
        // Neither callback gets anything beyond the bridge.
        switch (type) {
            case 0:
                TransferToBalanceKt.showTransferSuccess(
                        bridge
                );
                return;
            default:
                WithdrawCommissionSubmitKt.onWithdrawSubmitted(
                        bridge
                );
        }
    }
}

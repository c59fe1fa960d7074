package io.nekohasekai.sfa.ui.profile;

import j7.l_2;

import t0.i;

/** One-argument callback for QRScanActivity. */
public final class QRScanFunction implements l_2 {

    /**
     * @param type mapped branch in {@link #invoke}
     */
    public QRScanFunction(QRScanActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final QRScanActivity activity;
    public final int type;

    @Override
    public Object invoke(Object value) {


        // The argument type depends on the branch: a String for 0, an Exception for 1, and an i
        // for any other value. A wrong pairing throws ClassCastException.
        switch (type) {
            case 0:
                return QRScanActivity.onScanText(
                        activity,

                        (String) value
                );
            case 1:
                return QRScanActivity.onScanError(
                        activity,

                        (Exception) value
                );
            default:
                return QRScanActivity.onScanResult(
                        activity,

                        (i) value
                );
        }
    }
}

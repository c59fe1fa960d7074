package io.nekohasekai.sfa.ui.profile;

import kotlin.jvm.functions.Function1;

import com.google.zxing.Result;

/** One-argument callback for QRScanActivity. */
public final class QRScanFunction implements Function1 {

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


        // The argument type depends on the branch: a String for 0, an Exception for 1, and a Result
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

                        (Result) value
                );
        }
    }
}

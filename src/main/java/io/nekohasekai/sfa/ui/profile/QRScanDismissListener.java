/*
 * Forwards a dialog dismissal, together with the dismissed dialog, to the static onDialogDismiss
 * of the QRScanActivity given at construction. It has no selector and a single behavior.
 */
package io.nekohasekai.sfa.ui.profile;

import android.content.DialogInterface;

/** OnDismissListener for QRScanActivity. */
public final class QRScanDismissListener implements DialogInterface.OnDismissListener {

    public QRScanDismissListener(QRScanActivity activity) {
        this.activity = activity;
    }

    public final QRScanActivity activity;

    @Override
    public void onDismiss(android.content.DialogInterface dialog) {


        QRScanActivity.onDialogDismiss(
                activity,
                dialog
        );
    }
}

/*
 * Routes an activity result to a static handler of one of two activities. The result arrives
 * untyped, so each branch casts both the stored activity and the result.
 */
package io.nekohasekai.sfa.ui.profile;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import io.nekohasekai.sfa.ui.shared.AbstractActivity;

/** Activity result callback for NewProfileActivity and QRScanActivity. */
public final class ActivityResultListener implements ActivityResultCallback {

    /**
     * @param type mapped branch in {@link #onActivityResult}
     */
    public ActivityResultListener(AbstractActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final AbstractActivity activity;
    public final int type;

    @Override
    public void onActivityResult(Object result) {


        // Type 0 expects a Uri for NewProfileActivity, and any other type expects a Boolean for
        // QRScanActivity. A null result passes both casts and reaches the handler as null.
        switch (type) {
            case 0:
                NewProfileActivity.onUriResult(
                        (NewProfileActivity) activity,

                        (Uri) result
                );
                return;
            default:
                QRScanActivity.onPermissionResult(
                        (QRScanActivity) activity,

                        (Boolean) result
                );
        }
    }
}

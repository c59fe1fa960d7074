/*
 * Forwards a dialog button press, with its dialog and which-button code, to a static handler of
 * one of two activities, chosen by an int fixed at construction.
 */
package io.nekohasekai.sfa.ui.profile;

import android.content.DialogInterface;

import io.nekohasekai.sfa.ui.shared.AbstractActivity;

/** Dialog OnClickListener for EditProfileActivity and EditProfileContentActivity. */
public final class AbstractActivityDialogListener implements DialogInterface.OnClickListener {

    /**
     * @param type mapped branch in {@link #onClick}
     */
    public AbstractActivityDialogListener(AbstractActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final AbstractActivity activity;
    public final int type;

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {


        // Type 0 requires an EditProfileActivity, and any other value requires an
        // EditProfileContentActivity. A mismatch throws ClassCastException at click time.
        switch (type) {
            case 0:
                EditProfileActivity.onDialogClick((EditProfileActivity) activity, dialog, which);
                return;
            default:
                EditProfileContentActivity.onDialogClick((EditProfileContentActivity) activity, dialog, which);
        }
    }
}

package io.nekohasekai.sfa.ui.profile;

import android.view.View;

/** OnClickListener for NewProfileActivity. */
public final class NewProfileClickListener implements View.OnClickListener {

    /**
     * @param type mapped branch in {@link #onClick}
     */
    public NewProfileClickListener(NewProfileActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final NewProfileActivity activity;
    public final int type;

    @Override
    public void onClick(android.view.View view) {


        // Type 0 routes to onImportFileClick and every other value to onCreateProfileClick. Both
        // receive the same activity and the clicked view.
        switch (type) {
            case 0:
                NewProfileActivity.onImportFileClick(
                        activity,
                        view
                );
                return;
            default:
                NewProfileActivity.onCreateProfileClick(
                        activity,
                        view
                );
        }
    }
}

package io.nekohasekai.sfa.ui.profile;

import android.view.View;

/** OnClickListener for EditProfileActivity. */
public final class EditProfileClickListener implements View.OnClickListener {

    /**
     * @param type mapped branch in {@link #onClick}
     */
    public EditProfileClickListener(EditProfileActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    public final EditProfileActivity activity;
    public final int type;

    @Override
    public void onClick(android.view.View view) {


        // Type 0 opens the content editor. Any other value calls updateProfile on the activity with
        // the clicked view.
        switch (type) {
            case 0:
                EditProfileActivity.onEditContentClick(activity, view);
                return;
            default:
                activity.updateProfile(view);
        }
    }
}

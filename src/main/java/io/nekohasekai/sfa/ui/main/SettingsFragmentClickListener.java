package io.nekohasekai.sfa.ui.main;

import android.view.View;

/** OnClickListener for SettingsFragment. */
public final class SettingsFragmentClickListener implements View.OnClickListener {

    /**
     * @param type mapped branch in {@link #onClick}
     */
    public SettingsFragmentClickListener(SettingsFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    public final SettingsFragment fragment;
    public final int type;

    @Override
    public void onClick(android.view.View view) {


        // Type 0 handles option clicks, 1 action clicks, and every other value entry clicks. The
        // clicked view is passed through unchanged.
        switch (type) {
            case 0:
                SettingsFragment.onOptionClick(fragment, view);
                return;
            case 1:
                SettingsFragment.onActionClick(fragment, view);
                return;
            default:
                SettingsFragment.onEntryClick(fragment, view);
        }
    }
}

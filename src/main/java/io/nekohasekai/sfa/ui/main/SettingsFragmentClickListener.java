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


        // Type 0 asks to ignore battery optimizations, 1 clears the working directory, and every
        // other value opens the override groups.
        switch (type) {
            case 0:
                SettingsFragment.onRequestIgnoreBatteryOptimizationsClick(fragment, view);
                return;
            case 1:
                SettingsFragment.onClearWorkingDirClick(fragment, view);
                return;
            default:
                SettingsFragment.onConfigureOverridesClick(fragment, view);
        }
    }
}

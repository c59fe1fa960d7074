package io.nekohasekai.sfa.ui.main;

import android.view.View;

/** OnClickListener for SettingsFragment that needs no fragment instance. */
public final class SettingsFragmentStaticClickListener implements View.OnClickListener {

    @Override
    public void onClick(android.view.View view) {


        // This listener holds no state; only the clicked view reaches onOpenDebugClick.
        SettingsFragment.onOpenDebugClick(
                view
        );
    }
}

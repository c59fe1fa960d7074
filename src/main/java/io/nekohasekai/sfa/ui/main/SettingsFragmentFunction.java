/*
 * Adapts a Kotlin one-argument lambda slot to four fragment callbacks, chosen by an int fixed at
 * construction, and returns whatever the chosen callback returns. The fragment is stored as the
 * common Fragment type because selectors 0 to 2 need a SettingsFragment with a String, while every
 * other selector needs a DashboardFragment with a Status.
 */
package io.nekohasekai.sfa.ui.main;

import androidx.fragment.app.Fragment;

import io.nekohasekai.sfa.constant.Status;

import kotlin.jvm.functions.Function1;

/** One-argument callback for SettingsFragment and DashboardFragment. */
public final class SettingsFragmentFunction implements Function1 {

    /**
     * @param type mapped branch in {@link #invoke}
     */
    public SettingsFragmentFunction(Fragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    public final Fragment fragment;
    public final int type;

    @Override
    public Object invoke(Object value) {


        // Both casts happen on each call, so a DashboardFragment paired with type 1 throws
        // ClassCastException only when invoke runs.
        switch (type) {
            case 0:
                return SettingsFragment.onCheckUpdateEnabledChanged(
                        (SettingsFragment) fragment,

                        (String) value
                );
            case 1:
                return SettingsFragment.onDisableMemoryLimitChanged(
                        (SettingsFragment) fragment,

                        (String) value
                );
            case 2:
                return SettingsFragment.onDynamicNotificationChanged(
                        (SettingsFragment) fragment,

                        (String) value
                );
            default:
                return DashboardFragment.onStatusChanged(
                        (DashboardFragment) fragment,

                        (Status) value
                );
        }
    }
}

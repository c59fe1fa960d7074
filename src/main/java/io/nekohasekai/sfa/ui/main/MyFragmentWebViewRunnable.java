/*
 * Wraps an untyped target and an int selector into a Runnable that forwards the target to one
 * static helper when run. The field is Object because branches 0 to 3 need a WebView, while the
 * default branch needs a NavigationFragment.
 */
package io.nekohasekai.sfa.ui.main;

import android.webkit.WebView;

/** Runs one of several callbacks on a [WebView] or a NavigationFragment, chosen by type. */
public final class MyFragmentWebViewRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyFragmentWebViewRunnable(Object view, int type) {
        this.type = type;
        this.view = view;
    }

    public final Object view;
    public final int type;

    @Override
    public void run() {


        // The cast is not checked ahead of time. For example, type 2 with a NavigationFragment
        // target throws ClassCastException only when run executes.
        switch (type) {
            case 0:
                SetupWebViewClientKt.fetchUserInfo(
                        (WebView) view
                );
                return;
            case 1:
                SetupWebViewClientKt.fetchPlans(
                        (WebView) view
                );
                return;
            case 2:
                SetupWebViewClientKt.fetchOrders(
                        (WebView) view
                );
                return;
            case 3:
                SetupWebViewClientKt.fetchTickets(
                        (WebView) view
                );
                return;
            default:
                NavigationFragment.postSetupBackPressHandler(
                        (NavigationFragment) view
                );
        }
    }
}

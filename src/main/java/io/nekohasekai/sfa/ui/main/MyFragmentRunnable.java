/*
 * Packs a MyFragment and an int selector into a Runnable, so that one class can stand in for ten
 * different deferred actions on that fragment. The selector is fixed at construction, so a given
 * instance runs the same branch every time it is run. run passes the stored fragment to one static
 * helper.
 */
package io.nekohasekai.sfa.ui.main;

/** Runs one of several MyFragment callbacks, chosen by type. */
public final class MyFragmentRunnable implements Runnable {

    /**
     * @param type mapped branch in {@link #run}
     */
    public MyFragmentRunnable(MyFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }

    public final MyFragment fragment;
    public final int type;

    @Override
    public void run() {


        // Selectors 0 to 8 each pick one helper. Any other value, including negatives or 9 and
        // above, falls to refreshPageContentLater, so an out-of-range type never throws here.
        switch (type) {
            case 0:
                CheckOnlineDeviceLimitKt.forceLogout(fragment);
                return;
            case 1:
                MyFragment.refreshPageOnResume(fragment);
                return;
            case 2:
                MyFragment.refreshPageOnResumeSecond(fragment);
                return;
            case 3:
                MyFragment.refreshPageOnResumeThird(fragment);
                return;
            case 4:
                MyFragment.refreshPageAfterForceLogout(fragment);
                return;
            case 5:
                MyFragment.refreshPageAfterForceLogoutSecond(fragment);
                return;
            case 6:
                SetupWebViewClientKt.refreshTransferContent(fragment);
                return;
            case 7:
                SetupWebViewClientKt.refreshPageContentNow(fragment);
                return;
            case 8:
                SetupWebViewClientKt.refreshPageContent(fragment);
                return;
            default:
                SetupWebViewClientKt.refreshPageContentLater(fragment);
        }
    }
}

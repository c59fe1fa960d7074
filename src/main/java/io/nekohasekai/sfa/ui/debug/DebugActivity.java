/*
 * Debug screen that sets its title in onCreate() and makes the scan button open VPNScanActivity. A
 * click goes through onScanButtonClick to openVpnScan, which starts that activity with an explicit
 * Intent.
 */
package io.nekohasekai.sfa.ui.debug;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.nekohasekai.sfa.R;
import io.nekohasekai.sfa.databinding.ActivityDebugBinding;
import io.nekohasekai.sfa.ui.shared.AbstractActivity;

public final class DebugActivity extends AbstractActivity<ActivityDebugBinding> {
   /** Static entry point to openVpnScan for the scan button. */
   public static void onScanButtonClick(DebugActivity activity, View view) { openVpnScan(activity, view); }

   private static final void openVpnScan(DebugActivity activity, View view) {
      activity.startActivity(new Intent(activity, VPNScanActivity.class));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTitle(R.string.title_debug);
      // The lambda captures this activity, so each click starts the scan screen from the activity
      // that owns the button.
      this.getBinding().scanVPNButton.setOnClickListener(view -> onScanButtonClick(this, view));
   }
}

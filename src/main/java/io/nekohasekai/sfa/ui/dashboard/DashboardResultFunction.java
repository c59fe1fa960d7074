/*
 * Function1 whose invoke() casts its inputs by mode and returns whatever the chosen handler
 * returns. Mode 0 treats target as a NodeSelectionActivity and value as a LatencyResult; any other
 * mode treats them as a GroupsFragment and a Status, and a wrong pairing throws
 * ClassCastException.
 */
package io.nekohasekai.sfa.ui.dashboard;

import io.nekohasekai.sfa.constant.Status;
import io.nekohasekai.sfa.utils.NodeSpeedTester;

import kotlin.jvm.functions.Function1;

public final class DashboardResultFunction implements Function1 {
   // Selects which result handler invoke() dispatches to.
   public final int mode;
   public final Object target;

   public DashboardResultFunction(Object target, int mode) {
      this.mode = mode;
      this.target = target;   }

   @Override
   public final Object invoke(Object value) {
      switch(this.mode) {
         case 0:
            return NodeSelectionActivity.onLatencyResult((NodeSelectionActivity)this.target, (NodeSpeedTester.LatencyResult)value);
         default:
            return GroupsFragment.onStatusChanged((GroupsFragment)this.target, (Status)value);
      }
   }
}

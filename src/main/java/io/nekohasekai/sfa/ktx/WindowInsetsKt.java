/*
 * Thin static wrappers over the platform window-inset APIs. They build
 * WindowInsetsAnimation.Bounds and WindowInsetsAnimation objects, set insets on a
 * WindowInsets.Builder, and switch the light status bar appearance on or off through a
 * WindowInsetsController. No state is shared, and each method forwards its arguments in a single
 * platform call.
 */
package io.nekohasekai.sfa.ktx;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsController;
import android.view.animation.Interpolator;

public abstract class WindowInsetsKt {
   // Intentionally empty.
   public static final void noop() {
   }

   public static final WindowInsetsAnimation.Bounds createBounds(Insets lower, Insets upper) {
      return new WindowInsetsAnimation.Bounds(lower, upper);
   }

   public static final void clearLightSystemBars(WindowInsetsController controller) {
      // The mask names the light bar bit, so that bit is switched off and every other appearance
      // bit keeps its state.
      controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
   }

   /**
    * Passing the same bit as value and mask turns light status bar icons on and leaves every other
    * appearance bit as it was; clearLightSystemBars undoes exactly this bit.
    */
   public static final void setLightSystemBars(WindowInsetsController controller) {
      controller.setSystemBarsAppearance(
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
   }

   public static final void setInsets(WindowInsets.Builder builder, int typeMask, Insets insets) {
      builder.setInsets(typeMask, insets);
   }

   public static final WindowInsetsAnimation createAnimation(int typeMask, Interpolator interpolator, long durationMillis) {
      return new WindowInsetsAnimation(typeMask, interpolator, durationMillis);
   }
}

package io.nekohasekai.sfa.ktx;

import com.google.android.material.textfield.TextInputLayout;

import i6.c0_2;

/**
 * Passes the captured layout and the one given to a() to InputsKt.clearErrorOnInput.
 */
public final class InputLayoutListener implements c0_2 {
   public final TextInputLayout inputLayout;

   public InputLayoutListener(TextInputLayout inputLayout) { this.inputLayout = inputLayout; }

   @Override
   public final void a(TextInputLayout layout) { InputsKt.clearErrorOnInput(this.inputLayout, layout); }
}

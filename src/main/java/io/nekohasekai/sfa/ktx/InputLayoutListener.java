package io.nekohasekai.sfa.ktx;

import com.google.android.material.textfield.TextInputLayout;

import androidx.annotation.NonNull;

/**
 * Passes the captured layout and the one given to onEditTextAttached() to InputsKt.clearErrorOnInput.
 */
public final class InputLayoutListener implements TextInputLayout.OnEditTextAttachedListener {
   public final TextInputLayout inputLayout;

   public InputLayoutListener(TextInputLayout inputLayout) { this.inputLayout = inputLayout; }

   @Override
   public final void onEditTextAttached(@NonNull TextInputLayout layout) { InputsKt.clearErrorOnInput(this.inputLayout, layout); }
}

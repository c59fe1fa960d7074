package io.nekohasekai.sfa.ktx;

import com.google.android.material.textfield.TextInputLayout;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function1;

/**
 * Keeps the layout and callback until onEditTextAttached(), then passes both and its layout to
 * InputsKt.bindTextChangedListener.
 */
public final class InputLayoutBindingListener implements TextInputLayout.OnEditTextAttachedListener {
   public final Function1 callback;
   public final TextInputLayout inputLayout;

   public InputLayoutBindingListener(TextInputLayout inputLayout, Function1 callback) { this.inputLayout = inputLayout;this.callback = callback; }

   @Override
   public final void onEditTextAttached(@NonNull TextInputLayout layout) { InputsKt.bindTextChangedListener(this.inputLayout, this.callback, layout); }
}

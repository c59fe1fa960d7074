package io.nekohasekai.sfa.ktx;

import com.google.android.material.textfield.TextInputLayout;

import i6.c0_2;

import kotlin.jvm.functions.Function1;

/**
 * Keeps the layout and callback until a() fires, then passes both, plus the layout it receives, to
 * InputsKt.bindTextChangedListener.
 */
public final class InputLayoutBindingListener implements c0_2 {
   public final Function1 callback;
   public final TextInputLayout inputLayout;

   public InputLayoutBindingListener(TextInputLayout inputLayout, Function1 callback) { this.inputLayout = inputLayout;this.callback = callback; }

   @Override
   public final void a(TextInputLayout layout) { InputsKt.bindTextChangedListener(this.inputLayout, this.callback, layout); }
}

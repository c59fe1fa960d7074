/*
 * Binds the view_clash_mode_button layout, a LinearLayout root with a text view inside it. The
 * clashModeButton field is the root itself, so it and getRoot() are one object. Only
 * clashModeButtonText is looked up by id. Both inflate overloads end in bind, which throws a
 * NullPointerException naming that id when it is absent.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class ViewClashModeButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout clashModeButton;

  @NonNull
  public final TextView clashModeButtonText;

  private ViewClashModeButtonBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout clashModeButton, @NonNull TextView clashModeButtonText) {
    this.rootView = rootView;
    this.clashModeButton = clashModeButton;
    this.clashModeButtonText = clashModeButtonText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewClashModeButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewClashModeButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params without attaching; attaching is left to the addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.view_clash_mode_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewClashModeButtonBinding bind(@NonNull View rootView) {
    // The root is cast rather than looked up, so a root of another type throws a
    // ClassCastException here before the text lookup runs.
    LinearLayout clashModeButton = (LinearLayout) rootView;

    int id;
    missingId: {
      id = R.id.clashModeButtonText;
      // clashModeButtonText is the single required child, so its absence is the only way to reach
      // the exception below.
      TextView clashModeButtonText = ViewBindings.findChildViewById(rootView, id);
      if (clashModeButtonText == null) {
        break missingId;
      }

      return new ViewClashModeButtonBinding((LinearLayout) rootView, clashModeButton, clashModeButtonText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

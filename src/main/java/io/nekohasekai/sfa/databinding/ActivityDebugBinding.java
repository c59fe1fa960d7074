/*
 * Gives typed access to the debug screen's layout: inflate builds the tree and passes it to bind,
 * which finds scanVPNButton or throws with that view's resource name.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

/**
 * Binding for activity_debug: a LinearLayout root with a single required scanVPNButton.
 */
public final class ActivityDebugBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button scanVPNButton;

  private ActivityDebugBinding(@NonNull LinearLayout rootView, @NonNull Button scanVPNButton) {
    this.rootView = rootView;
    this.scanVPNButton = scanVPNButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching, when asked, happens on the next
    // lines, and a null parent with attachToParent true throws there.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup skip the constructor and fall through to the error
    // path with id set to the missing view.
    missingId: {
      id = R.id.scanVPNButton;
      Button scanVPNButton = ViewBindings.findChildViewById(rootView, id);
      if (scanVPNButton == null) {
        break missingId;
      }

      // Unchecked cast: bind on a root that is not a LinearLayout throws ClassCastException.
      return new ActivityDebugBinding((LinearLayout) rootView, scanVPNButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

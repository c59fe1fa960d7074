/*
 * Wraps the fragment_dashboard layout: a FrameLayout root holding a single WebView,
 * dashboardWebView. inflate produces the root detached and may add it to a parent. bind then
 * resolves the WebView and returns the holder, or throws if the layout lacks it.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentDashboardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final WebView dashboardWebView;

  private FragmentDashboardBinding(@NonNull FrameLayout rootView,
      @NonNull WebView dashboardWebView) {
    this.rootView = rootView;
    this.dashboardWebView = dashboardWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the FrameLayout root itself. A true attachToParent
    // with a null parent would fail at addView.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dashboardWebView;
      WebView dashboardWebView = ViewBindings.findChildViewById(rootView, id);
      if (dashboardWebView == null) {
        break missingId;
      }

      // Both conditions hold here: the WebView was found and the root is a FrameLayout. A
      // different root element throws ClassCastException.
      return new FragmentDashboardBinding((FrameLayout) rootView, dashboardWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

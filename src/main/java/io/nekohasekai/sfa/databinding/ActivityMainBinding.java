/*
 * Gives the main screen typed access to its fragment container, its bottom navigation and two
 * overlay groups, each a FrameLayout holding a WebView. inflate builds the tree and calls bind,
 * which resolves the seven child views in a fixed order and throws on the first missing one,
 * naming it. The binding itself sets no visibility, content or order on any of these views.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import io.nekohasekai.sfa.R;

/**
 * Binding for activity_main: the fragment container and bottom navigation, with the launch ad and
 * update popup layers above them.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final FrameLayout launchAdContainer;

  @NonNull
  public final TextView launchAdSkipText;

  @NonNull
  public final WebView launchAdWebView;

  /**
   * Looked up by the layout id nav_view, the one id in this class not spelled like its field.
   */
  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final FrameLayout updatePopupContainer;

  @NonNull
  public final WebView updatePopupWebView;

  /**
   * Private, so every instance comes from bind with all eight references non-null.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull FrameLayout launchAdContainer, @NonNull TextView launchAdSkipText,
      @NonNull WebView launchAdWebView, @NonNull BottomNavigationView navView,
      @NonNull FrameLayout updatePopupContainer, @NonNull WebView updatePopupWebView) {
    this.rootView = rootView;
    this.container = container;
    this.launchAdContainer = launchAdContainer;
    this.launchAdSkipText = launchAdSkipText;
    this.launchAdWebView = launchAdWebView;
    this.navView = navView;
    this.updatePopupContainer = updatePopupContainer;
    this.updatePopupWebView = updatePopupWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but not attaching lets it supply layout params while the layout root is
    // returned for bind.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent needs a non-null parent; with null, addView throws before any lookup
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each id is stored before its lookup so that, after a break, it identifies the missing view;
    // lookups stop at the first miss.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.launchAdContainer;
      FrameLayout launchAdContainer = ViewBindings.findChildViewById(rootView, id);
      if (launchAdContainer == null) {
        break missingId;
      }

      id = R.id.launchAdSkipText;
      TextView launchAdSkipText = ViewBindings.findChildViewById(rootView, id);
      if (launchAdSkipText == null) {
        break missingId;
      }

      id = R.id.launchAdWebView;
      WebView launchAdWebView = ViewBindings.findChildViewById(rootView, id);
      if (launchAdWebView == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.updatePopupContainer;
      FrameLayout updatePopupContainer = ViewBindings.findChildViewById(rootView, id);
      if (updatePopupContainer == null) {
        break missingId;
      }

      id = R.id.updatePopupWebView;
      WebView updatePopupWebView = ViewBindings.findChildViewById(rootView, id);
      if (updatePopupWebView == null) {
        break missingId;
      }

      // Unchecked cast of the root; a layout whose root is not a FrameLayout throws
      // ClassCastException here.
      return new ActivityMainBinding((FrameLayout) rootView, container, launchAdContainer,
          launchAdSkipText, launchAdWebView, navView, updatePopupContainer, updatePopupWebView);
    }
    // getResourceName gives the full name of the missing id for the exception message, which reads
    // better than the bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the fragment_my layout: a FrameLayout root holding a FloatingActionButton, fabCrispChat,
 * and a WebView, myWebView. Callers get an instance from inflate, which inflates detached and
 * optionally attaches, or from bind with an existing root. bind checks fabCrispChat and then
 * myWebView, and throws for whichever is missing first.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentMyBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton fabCrispChat;

  @NonNull
  public final WebView myWebView;

  private FragmentMyBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton fabCrispChat, @NonNull WebView myWebView) {
    this.rootView = rootView;
    this.fabCrispChat = fabCrispChat;
    this.myWebView = myWebView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the FrameLayout root itself. A true attachToParent with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_my, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMyBinding bind(@NonNull View rootView) {
    // If fabCrispChat resolves but myWebView does not, id is R.id.myWebView when the block breaks,
    // and that name goes into the exception.
    int id;
    missingId: {
      id = R.id.fabCrispChat;
      FloatingActionButton fabCrispChat = ViewBindings.findChildViewById(rootView, id);
      if (fabCrispChat == null) {
        break missingId;
      }

      id = R.id.myWebView;
      WebView myWebView = ViewBindings.findChildViewById(rootView, id);
      if (myWebView == null) {
        break missingId;
      }

      // Both views were found at this point. The root must be a FrameLayout or the cast throws
      // ClassCastException.
      return new FragmentMyBinding((FrameLayout) rootView, fabCrispChat, myWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

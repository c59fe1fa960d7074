/*
 * Gives the node selection screen typed references to its RecyclerView, progress bar, status text
 * and WebView under a FrameLayout root. inflate creates the tree, and bind resolves the four views
 * in order. The binding is built only when all four are found; otherwise bind throws with the
 * missing view's resource name.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sfa.R;

/**
 * Binding for activity_node_selection: the node selection page in webView, with a native list,
 * progress bar and status text kept hidden beside it.
 */
public final class ActivityNodeSelectionBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * All four views are required: removing any of them from the layout makes every bind call throw.
   */
  @NonNull
  public final RecyclerView nodeList;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final WebView webView;

  private ActivityNodeSelectionBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView nodeList, @NonNull ProgressBar progressBar, @NonNull TextView statusText, @NonNull WebView webView) {
    this.rootView = rootView;
    this.nodeList = nodeList;
    this.progressBar = progressBar;
    this.statusText = statusText;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityNodeSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNodeSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that the layout root is returned; parent only contributes layout
    // params.
    View root = inflater.inflate(R.layout.activity_node_selection, parent, false);
    // attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNodeSelectionBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup the break skips the constructor, leaving id set to the view that was
    // missing.
    missingId: {
      id = R.id.nodeList;
      RecyclerView nodeList = ViewBindings.findChildViewById(rootView, id);
      if (nodeList == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout without a check; another root type throws
      // ClassCastException.
      return new ActivityNodeSelectionBinding((FrameLayout) rootView, nodeList, progressBar, statusText, webView);
    }
    // Converts the id into its resource name so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

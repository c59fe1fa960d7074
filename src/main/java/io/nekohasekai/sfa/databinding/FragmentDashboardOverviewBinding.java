/*
 * Holds typed references to the nineteen child views of the fragment_dashboard_overview layout
 * under a CoordinatorLayout root. These include cards, traffic and status text fields, a profile
 * RecyclerView, a NestedScrollView and a WebView. inflate creates the root detached, optionally
 * adds it to a parent, and passes it to bind. bind resolves the children one at a time in a fixed
 * order and constructs the holder only after all nineteen are found. A single missing view ends
 * the lookup with an exception naming that view's ID, so one layout edit that drops or renames an
 * ID breaks every caller of this binding.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

/**
 * Every field is final and set once in the constructor, so a holder always refers to views from
 * the one root it was bound to.
 */
public final class FragmentDashboardOverviewBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final MaterialCardView clashModeCard;

  /**
   * R.id.container is bound as a RecyclerView in the groups binding but as a NestedScrollView
   * here. Each layout must use the class its own binding expects.
   */
  @NonNull
  public final NestedScrollView container;

  @NonNull
  public final TextView downlinkText;

  @NonNull
  public final TextView downlinkTotalText;

  @NonNull
  public final TextView goroutinesText;

  @NonNull
  public final TextView inboundConnectionsText;

  @NonNull
  public final TextView memoryText;

  @NonNull
  public final TextView outboundConnectionsText;

  @NonNull
  public final MaterialCardView profileCard;

  @NonNull
  public final TextView profileCardTitle;

  @NonNull
  public final RecyclerView profileList;

  @NonNull
  public final LinearLayout statusConnectionRow;

  @NonNull
  public final LinearLayout statusContainer;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final MaterialCardView systemProxyCard;

  @NonNull
  public final LinearLayout trafficContainer;

  @NonNull
  public final TextView uplinkText;

  @NonNull
  public final TextView uplinkTotalText;

  @NonNull
  public final WebView webView;

  /**
   * Arguments are positional and many share a type: ten TextViews, three MaterialCardViews and
   * three LinearLayouts. The call in bind must keep the same order, because swapping two
   * same-typed arguments still compiles and silently puts the wrong view in a field.
   */
  private FragmentDashboardOverviewBinding(@NonNull CoordinatorLayout rootView,
      @NonNull MaterialCardView clashModeCard, @NonNull NestedScrollView container,
      @NonNull TextView downlinkText, @NonNull TextView downlinkTotalText,
      @NonNull TextView goroutinesText, @NonNull TextView inboundConnectionsText,
      @NonNull TextView memoryText, @NonNull TextView outboundConnectionsText,
      @NonNull MaterialCardView profileCard, @NonNull TextView profileCardTitle,
      @NonNull RecyclerView profileList, @NonNull LinearLayout statusConnectionRow,
      @NonNull LinearLayout statusContainer, @NonNull TextView statusText,
      @NonNull MaterialCardView systemProxyCard, @NonNull LinearLayout trafficContainer,
      @NonNull TextView uplinkText, @NonNull TextView uplinkTotalText, @NonNull WebView webView) {
    this.rootView = rootView;
    this.clashModeCard = clashModeCard;
    this.container = container;
    this.downlinkText = downlinkText;
    this.downlinkTotalText = downlinkTotalText;
    this.goroutinesText = goroutinesText;
    this.inboundConnectionsText = inboundConnectionsText;
    this.memoryText = memoryText;
    this.outboundConnectionsText = outboundConnectionsText;
    this.profileCard = profileCard;
    this.profileCardTitle = profileCardTitle;
    this.profileList = profileList;
    this.statusConnectionRow = statusConnectionRow;
    this.statusContainer = statusContainer;
    this.statusText = statusText;
    this.systemProxyCard = systemProxyCard;
    this.trafficContainer = trafficContainer;
    this.uplinkText = uplinkText;
    this.uplinkTotalText = uplinkTotalText;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardOverviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardOverviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the CoordinatorLayout root instead of parent,
    // which the cast in bind depends on. Attaching is done separately, so a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_dashboard_overview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardOverviewBinding bind(@NonNull View rootView) {
    // id is overwritten before each of the nineteen lookups. Whenever a break happens, it
    // identifies exactly the view that failed.
    int id;
    // Lookups run in the order written, and the first null ends the block. If clashModeCard
    // through memoryText resolve but outboundConnectionsText is missing, id is
    // R.id.outboundConnectionsText, and no later view is checked.
    missingId: {
      id = R.id.clashModeCard;
      // The target type is inferred from the variable, so a view that has this ID but is not a
      // MaterialCardView throws ClassCastException rather than returning null.
      MaterialCardView clashModeCard = ViewBindings.findChildViewById(rootView, id);
      if (clashModeCard == null) {
        break missingId;
      }

      id = R.id.container;
      NestedScrollView container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.downlinkText;
      TextView downlinkText = ViewBindings.findChildViewById(rootView, id);
      if (downlinkText == null) {
        break missingId;
      }

      id = R.id.downlinkTotalText;
      TextView downlinkTotalText = ViewBindings.findChildViewById(rootView, id);
      if (downlinkTotalText == null) {
        break missingId;
      }

      id = R.id.goroutinesText;
      TextView goroutinesText = ViewBindings.findChildViewById(rootView, id);
      if (goroutinesText == null) {
        break missingId;
      }

      id = R.id.inboundConnectionsText;
      TextView inboundConnectionsText = ViewBindings.findChildViewById(rootView, id);
      if (inboundConnectionsText == null) {
        break missingId;
      }

      id = R.id.memoryText;
      TextView memoryText = ViewBindings.findChildViewById(rootView, id);
      if (memoryText == null) {
        break missingId;
      }

      id = R.id.outboundConnectionsText;
      TextView outboundConnectionsText = ViewBindings.findChildViewById(rootView, id);
      if (outboundConnectionsText == null) {
        break missingId;
      }

      id = R.id.profileCard;
      MaterialCardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileCardTitle;
      TextView profileCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (profileCardTitle == null) {
        break missingId;
      }

      // The same R.id.profileList is also used by the configuration binding. In both cases the
      // view must be a RecyclerView.
      id = R.id.profileList;
      RecyclerView profileList = ViewBindings.findChildViewById(rootView, id);
      if (profileList == null) {
        break missingId;
      }

      id = R.id.statusConnectionRow;
      LinearLayout statusConnectionRow = ViewBindings.findChildViewById(rootView, id);
      if (statusConnectionRow == null) {
        break missingId;
      }

      id = R.id.statusContainer;
      LinearLayout statusContainer = ViewBindings.findChildViewById(rootView, id);
      if (statusContainer == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.systemProxyCard;
      MaterialCardView systemProxyCard = ViewBindings.findChildViewById(rootView, id);
      if (systemProxyCard == null) {
        break missingId;
      }

      id = R.id.trafficContainer;
      LinearLayout trafficContainer = ViewBindings.findChildViewById(rootView, id);
      if (trafficContainer == null) {
        break missingId;
      }

      id = R.id.uplinkText;
      TextView uplinkText = ViewBindings.findChildViewById(rootView, id);
      if (uplinkText == null) {
        break missingId;
      }

      id = R.id.uplinkTotalText;
      TextView uplinkTotalText = ViewBindings.findChildViewById(rootView, id);
      if (uplinkTotalText == null) {
        break missingId;
      }

      // This is the final lookup; passing it means all nineteen views exist under rootView.
      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The argument order mirrors the constructor's parameter list exactly. The root must be a
      // CoordinatorLayout or this cast throws ClassCastException.
      return new FragmentDashboardOverviewBinding((CoordinatorLayout) rootView, clashModeCard,
          container, downlinkText, downlinkTotalText, goroutinesText, inboundConnectionsText,
          memoryText, outboundConnectionsText, profileCard, profileCardTitle, profileList,
          statusConnectionRow, statusContainer, statusText, systemProxyCard, trafficContainer,
          uplinkText, uplinkTotalText, webView);
    }
    // getResourceName turns the numeric ID into its package:type/entry form, so the exception
    // shows a readable name instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds direct references to the views of a dashboard group item card, created either by inflating
 * the layout or by wrapping a view tree that is already inflated. Both inflate overloads pass the
 * new root to bind. bind looks up each required child by id and returns a binding only when all
 * four are found; otherwise it throws an exception naming the first missing id. The root card is
 * also exposed as itemCard, so getRoot() and itemCard return the same object.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sfa.R;

public final class ViewDashboardGroupItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialCardView itemCard;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final TextView itemStatus;

  @NonNull
  public final TextView itemType;

  @NonNull
  public final LinearLayout selectedView;

  private ViewDashboardGroupItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView itemCard, @NonNull TextView itemName,
      @NonNull TextView itemStatus, @NonNull TextView itemType,
      @NonNull LinearLayout selectedView) {
    this.rootView = rootView;
    this.itemCard = itemCard;
    this.itemName = itemName;
    this.itemStatus = itemStatus;
    this.itemType = itemType;
    this.selectedView = selectedView;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewDashboardGroupItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewDashboardGroupItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false, so the parent only supplies layout params.
    // Adding the view afterwards keeps bind working on the layout's own root rather than on the
    // parent. When attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.view_dashboard_group_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewDashboardGroupItemBinding bind(@NonNull View rootView) {
    // The root is the card itself, so itemCard comes from a cast instead of a child lookup. A root
    // of any other type throws ClassCastException here, before any id is checked.
    MaterialCardView itemCard = (MaterialCardView) rootView;

    int id;
    // id is reassigned before each lookup, so after a break it holds the id that failed. For
    // example, if item_name exists but item_status does not, control leaves the block with id =
    // R.id.item_status and the message names that resource.
    missingId: {
      id = R.id.item_name;
      TextView itemName = ViewBindings.findChildViewById(rootView, id);
      if (itemName == null) {
        break missingId;
      }

      id = R.id.item_status;
      TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
      if (itemStatus == null) {
        break missingId;
      }

      id = R.id.item_type;
      TextView itemType = ViewBindings.findChildViewById(rootView, id);
      if (itemType == null) {
        break missingId;
      }

      id = R.id.selected_view;
      LinearLayout selectedView = ViewBindings.findChildViewById(rootView, id);
      if (selectedView == null) {
        break missingId;
      }

      return new ViewDashboardGroupItemBinding((MaterialCardView) rootView, itemCard, itemName,
          itemStatus, itemType, selectedView);
    }
    // This line is reached only through a break. getResourceName turns the numeric id into its
    // full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

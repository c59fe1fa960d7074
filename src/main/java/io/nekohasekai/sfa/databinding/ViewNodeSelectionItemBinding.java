/*
 * Binds a node-choice card with a description, a name and a radio button. The views are resolved
 * once by bind and then reached through public fields instead of repeated lookups. Both inflate
 * paths end in bind, which succeeds only if all three children exist and the root is a
 * MaterialCardView.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sfa.R;

public final class ViewNodeSelectionItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView nodeDescription;

  @NonNull
  public final TextView nodeName;

  @NonNull
  public final RadioButton nodeSelected;

  private ViewNodeSelectionItemBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView nodeDescription, @NonNull TextView nodeName,
      @NonNull RadioButton nodeSelected) {
    this.rootView = rootView;
    this.nodeDescription = nodeDescription;
    this.nodeName = nodeName;
    this.nodeSelected = nodeSelected;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewNodeSelectionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewNodeSelectionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching, then adding to parent when asked, keeps the returned root equal
    // to the layout's own top view for bind.
    View root = inflater.inflate(R.layout.view_node_selection_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewNodeSelectionItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order description, name, selected. If several are absent, only the first
    // one in that order is reported, because the first break skips the rest.
    missingId: {
      id = R.id.nodeDescription;
      TextView nodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (nodeDescription == null) {
        break missingId;
      }

      id = R.id.nodeName;
      TextView nodeName = ViewBindings.findChildViewById(rootView, id);
      if (nodeName == null) {
        break missingId;
      }

      id = R.id.nodeSelected;
      // The generic lookup casts its result to the declared type. A view with this id that is not
      // a RadioButton therefore raises ClassCastException rather than the missing-id error.
      RadioButton nodeSelected = ViewBindings.findChildViewById(rootView, id);
      if (nodeSelected == null) {
        break missingId;
      }

      return new ViewNodeSelectionItemBinding((MaterialCardView) rootView, nodeDescription, nodeName,
          nodeSelected);
    }
    // id still holds the value set just before the failed lookup. That is why each lookup assigns
    // it first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

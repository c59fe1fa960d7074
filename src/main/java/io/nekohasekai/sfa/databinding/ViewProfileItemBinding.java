/*
 * Binds a profile list card made of an arrow button, a name label and a selection radio button.
 * Callers inflate the layout or pass an existing root to bind. bind collects the three children by
 * id and builds the immutable binding only when all are present. Otherwise it throws naming the
 * first absent id.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import io.nekohasekai.sfa.R;

public final class ViewProfileItemBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton profileArrow;

  @NonNull
  public final TextView profileName;

  @NonNull
  public final RadioButton profileSelected;

  private ViewProfileItemBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton profileArrow, @NonNull TextView profileName,
      @NonNull RadioButton profileSelected) {
    this.rootView = rootView;
    this.profileArrow = profileArrow;
    this.profileName = profileName;
    this.profileSelected = profileSelected;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewProfileItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewProfileItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. The explicit addView when
    // attachToParent is true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_profile_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewProfileItemBinding bind(@NonNull View rootView) {
    int id;
    // The order is arrow, then name, then selected, and a break skips every later lookup. For
    // example, with profile_arrow missing, the error reports profile_arrow even if the other two
    // are also missing.
    missingId: {
      id = R.id.profile_arrow;
      // If the child with this id is not a MaterialButton, the generic lookup's cast throws
      // ClassCastException instead of breaking.
      MaterialButton profileArrow = ViewBindings.findChildViewById(rootView, id);
      if (profileArrow == null) {
        break missingId;
      }

      id = R.id.profile_name;
      TextView profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.profile_selected;
      RadioButton profileSelected = ViewBindings.findChildViewById(rootView, id);
      if (profileSelected == null) {
        break missingId;
      }

      // The root is cast to MaterialCardView only here, after every child is found. A wrong root
      // type is therefore detected last.
      return new ViewProfileItemBinding((MaterialCardView) rootView, profileArrow, profileName,
          profileSelected);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

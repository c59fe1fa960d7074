/*
 * Binds the item_ad_banner layout, a FrameLayout root holding an image and a text view, into one
 * object with typed fields. Both inflate overloads inflate the layout and hand the root to bind.
 * bind looks up the two children by id and throws a NullPointerException naming the first id it
 * cannot find.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class ItemAdBannerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView adBannerImage;

  @NonNull
  public final TextView adBannerText;

  private ItemAdBannerBinding(@NonNull FrameLayout rootView, @NonNull ImageView adBannerImage,
      @NonNull TextView adBannerText) {
    this.rootView = rootView;
    this.adBannerImage = adBannerImage;
    this.adBannerText = adBannerText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAdBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAdBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToParent false lets the root take layout params from parent.
    // Attaching, if requested, is done separately by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_ad_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAdBannerBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.adBannerImage;
      // adBannerImage is looked up first, so if both children are missing the error names
      // adBannerImage.
      ImageView adBannerImage = ViewBindings.findChildViewById(rootView, id);
      if (adBannerImage == null) {
        break missingId;
      }

      id = R.id.adBannerText;
      TextView adBannerText = ViewBindings.findChildViewById(rootView, id);
      if (adBannerText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout; otherwise this throws a
      // ClassCastException instead of the missing-view error.
      return new ItemAdBannerBinding((FrameLayout) rootView, adBannerImage, adBannerText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

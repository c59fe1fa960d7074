/*
 * Holds direct references to the add-profile layout's views so callers avoid repeated lookups.
 * inflate builds the view tree and hands it to bind. bind looks up each required child by id in a
 * fixed order. It either constructs the binding with all of them or throws, naming the first id it
 * could not find. getRoot returns the root passed to bind, cast to a LinearLayout.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sfa.R;

/** Views of activity_add_profile: the new profile form: the name, the type, the fields of a local or a remote profile, and the create button, all required. */
public final class ActivityAddProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextInputLayout name;

  @NonNull
  public final TextInputLayout type;

  /**
   * localFields and remoteFields group the inputs for each profile type; the binding itself never
   * shows or hides them.
   */
  @NonNull
  public final LinearLayout localFields;

  @NonNull
  public final TextInputLayout fileSourceMenu;

  @NonNull
  public final TextInputLayout sourceURL;

  @NonNull
  public final Button importFileButton;

  @NonNull
  public final LinearLayout remoteFields;

  @NonNull
  public final TextInputLayout remoteURL;

  @NonNull
  public final CheckBox autoUpdate;

  @NonNull
  public final TextInputLayout autoUpdateInterval;

  @NonNull
  public final Button createProfile;

  @NonNull
  public final ProgressBar progressView;

  /**
   * Private, so instances only come from bind, which has checked that every argument is non-null.
   */
  private ActivityAddProfileBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull TextInputLayout name, @NonNull TextInputLayout type, @NonNull LinearLayout localFields, @NonNull TextInputLayout fileSourceMenu, @NonNull TextInputLayout sourceURL, @NonNull Button importFileButton, @NonNull LinearLayout remoteFields, @NonNull TextInputLayout remoteURL, @NonNull CheckBox autoUpdate, @NonNull TextInputLayout autoUpdateInterval, @NonNull Button createProfile, @NonNull ProgressBar progressView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.name = name;
    this.type = type;
    this.localFields = localFields;
    this.fileSourceMenu = fileSourceMenu;
    this.sourceURL = sourceURL;
    this.importFileButton = importFileButton;
    this.remoteFields = remoteFields;
    this.remoteURL = remoteURL;
    this.autoUpdate = autoUpdate;
    this.autoUpdateInterval = autoUpdateInterval;
    this.createProfile = createProfile;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout params are not resolved against any container
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout's own root rather than
    // the parent; parent is still passed so the root gets layout params generated by it.
    View root = inflater.inflate(R.layout.activity_add_profile, parent, false);
    // With attachToParent true, parent must not be null or addView throws a NullPointerException;
    // the view is added before bind runs, so a missing id throws only after the root is already
    // attached.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddProfileBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so when a lookup fails and breaks out of the labelled
    // block, id still holds the missing one; the order of lookups decides which id is reported
    // when several are absent.
    missingId: {
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.name;
      TextInputLayout name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.type;
      TextInputLayout type = ViewBindings.findChildViewById(rootView, id);
      if (type == null) {
        break missingId;
      }

      id = R.id.localFields;
      LinearLayout localFields = ViewBindings.findChildViewById(rootView, id);
      if (localFields == null) {
        break missingId;
      }

      id = R.id.fileSourceMenu;
      TextInputLayout fileSourceMenu = ViewBindings.findChildViewById(rootView, id);
      if (fileSourceMenu == null) {
        break missingId;
      }

      id = R.id.sourceURL;
      TextInputLayout sourceURL = ViewBindings.findChildViewById(rootView, id);
      if (sourceURL == null) {
        break missingId;
      }

      id = R.id.importFileButton;
      Button importFileButton = ViewBindings.findChildViewById(rootView, id);
      if (importFileButton == null) {
        break missingId;
      }

      id = R.id.remoteFields;
      LinearLayout remoteFields = ViewBindings.findChildViewById(rootView, id);
      if (remoteFields == null) {
        break missingId;
      }

      id = R.id.remoteURL;
      TextInputLayout remoteURL = ViewBindings.findChildViewById(rootView, id);
      if (remoteURL == null) {
        break missingId;
      }

      id = R.id.autoUpdate;
      CheckBox autoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (autoUpdate == null) {
        break missingId;
      }

      id = R.id.autoUpdateInterval;
      TextInputLayout autoUpdateInterval = ViewBindings.findChildViewById(rootView, id);
      if (autoUpdateInterval == null) {
        break missingId;
      }

      id = R.id.createProfile;
      Button createProfile = ViewBindings.findChildViewById(rootView, id);
      if (createProfile == null) {
        break missingId;
      }

      id = R.id.progressView;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose root is not a LinearLayout throws
      // ClassCastException here.
      return new ActivityAddProfileBinding((LinearLayout) rootView, toolbar, name, type, localFields, fileSourceMenu, sourceURL, importFileButton, remoteFields, remoteURL, autoUpdate, autoUpdateInterval, createProfile, progressView);
    }
    // Turns the numeric id into its full resource name, in package:type/entry form, for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

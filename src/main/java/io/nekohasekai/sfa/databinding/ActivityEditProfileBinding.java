/*
 * Exposes the edit-profile screen's views as final fields. inflate builds the layout and passes
 * its root to bind, which looks up each id in the order the fields are declared. The binding is
 * built only once all eleven child views are found; otherwise bind throws a NullPointerException
 * naming the first missing id. The remote group and the update button are bound whatever the
 * profile's type, and showing or hiding them is left to the caller.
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

/** Views of activity_edit_profile: a profile's name and type, the button to its content, and a remote profile's URL and update settings, all required. */
public final class ActivityEditProfileBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextInputLayout name;

  @NonNull
  public final TextInputLayout type;

  @NonNull
  public final Button editButton;

  @NonNull
  public final LinearLayout remoteFields;

  @NonNull
  public final TextInputLayout remoteURL;

  @NonNull
  public final CheckBox autoUpdate;

  @NonNull
  public final TextInputLayout autoUpdateInterval;

  /**
   * lastUpdated is a TextInputLayout like the editable fields; this class sets no text on it and
   * does not make it read-only.
   */
  @NonNull
  public final TextInputLayout lastUpdated;

  @NonNull
  public final Button updateButton;

  @NonNull
  public final ProgressBar progressView;

  /**
   * Only bind calls this constructor, after checking every argument, which is what backs the
   * NonNull annotations on the fields.
   */
  private ActivityEditProfileBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull TextInputLayout name, @NonNull TextInputLayout type, @NonNull Button editButton, @NonNull LinearLayout remoteFields, @NonNull TextInputLayout remoteURL, @NonNull CheckBox autoUpdate, @NonNull TextInputLayout autoUpdateInterval, @NonNull TextInputLayout lastUpdated, @NonNull Button updateButton, @NonNull ProgressBar progressView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.name = name;
    this.type = type;
    this.editButton = editButton;
    this.remoteFields = remoteFields;
    this.remoteURL = remoteURL;
    this.autoUpdate = autoUpdate;
    this.autoUpdateInterval = autoUpdateInterval;
    this.lastUpdated = lastUpdated;
    this.updateButton = updateButton;
    this.progressView = progressView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent: the root gets no layout params from a
    // container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditProfileBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, which bind needs;
    // attaching to parent is done separately below.
    View root = inflater.inflate(R.layout.activity_edit_profile, parent, false);
    // If attachToParent is true with a null parent, addView throws NullPointerException before
    // bind runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditProfileBinding bind(@NonNull View rootView) {
    int id;
    // Every step writes id before it searches, so breaking out leaves id naming the view that was
    // not found; nothing after the first miss is looked up.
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

      id = R.id.editButton;
      Button editButton = ViewBindings.findChildViewById(rootView, id);
      if (editButton == null) {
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

      id = R.id.lastUpdated;
      TextInputLayout lastUpdated = ViewBindings.findChildViewById(rootView, id);
      if (lastUpdated == null) {
        break missingId;
      }

      id = R.id.updateButton;
      Button updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      id = R.id.progressView;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the unchecked cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new ActivityEditProfileBinding((LinearLayout) rootView, toolbar, name, type, editButton, remoteFields, remoteURL, autoUpdate, autoUpdateInterval, lastUpdated, updateButton, progressView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException whose message carries the full resource
    // name, for example one ending in id/lastUpdated.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

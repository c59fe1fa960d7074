/*
 * Binds the content editor screen: inflate builds the layout, and bind finds the toolbar, then the
 * editor, failing on the first one missing with its resource name. The binding only holds
 * references; reading or writing the editor's text is left to the caller.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.google.android.material.appbar.MaterialToolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.nekohasekai.sfa.R;

/** Views of activity_edit_profile_content: the toolbar and the editor of a profile's config, all required. */
public final class ActivityEditProfileContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final EditText editor;

  private ActivityEditProfileContentBinding(@NonNull LinearLayout rootView, @NonNull MaterialToolbar toolbar, @NonNull EditText editor) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.editor = editor;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditProfileContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditProfileContentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The layout is always inflated unattached so that its root, not parent, is returned and
    // handed to bind.
    View root = inflater.inflate(R.layout.activity_edit_profile_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditProfileContentBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the constructor; id at that point is the lookup that
    // failed, which is the toolbar when both are missing.
    missingId: {
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.editor;
      EditText editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }

      // Casting the root assumes the layout's root is a LinearLayout; any other root throws
      // ClassCastException.
      return new ActivityEditProfileContentBinding((LinearLayout) rootView, toolbar, editor);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

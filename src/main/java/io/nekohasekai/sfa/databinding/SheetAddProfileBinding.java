/*
 * Binds the sheet_add_profile layout, a ConstraintLayout root holding a bottom-sheet drag handle
 * and three LinearLayout rows, into typed fields. Callers inflate through either inflate overload
 * or pass an existing root to bind. bind resolves the four children by id in turn and constructs
 * the binding only when every one is found. Otherwise it throws a NullPointerException naming the
 * first missing resource.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class SheetAddProfileBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three option rows are LinearLayout containers rather than Button views, so their fields
   * expose only the container.
   */
  @NonNull
  public final LinearLayout createManually;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final LinearLayout importFromFile;

  @NonNull
  public final LinearLayout scanQrCode;

  private SheetAddProfileBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout createManually, @NonNull BottomSheetDragHandleView dragHandle,
      @NonNull LinearLayout importFromFile, @NonNull LinearLayout scanQrCode) {
    this.rootView = rootView;
    this.createManually = createManually;
    this.dragHandle = dragHandle;
    this.importFromFile = importFromFile;
    this.scanQrCode = scanQrCode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAddProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAddProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params for the root without attaching it. Attachment happens only
    // through the addView below, which requires parent to be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_add_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAddProfileBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The ids here are snake_case, such as create_manually, while the fields are camelCase, so
      // renaming an id in the layout changes which R.id constant each lookup needs.
      id = R.id.create_manually;
      LinearLayout createManually = ViewBindings.findChildViewById(rootView, id);
      if (createManually == null) {
        break missingId;
      }

      id = R.id.drag_handle;
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.import_from_file;
      LinearLayout importFromFile = ViewBindings.findChildViewById(rootView, id);
      if (importFromFile == null) {
        break missingId;
      }

      id = R.id.scan_qr_code;
      LinearLayout scanQrCode = ViewBindings.findChildViewById(rootView, id);
      if (scanQrCode == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws a
      // ClassCastException here.
      return new SheetAddProfileBinding((ConstraintLayout) rootView, createManually, dragHandle,
          importFromFile, scanQrCode);
    }
    // For example, a missing scan_qr_code yields a resource name ending in id/scan_qr_code, which
    // the exception message then carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

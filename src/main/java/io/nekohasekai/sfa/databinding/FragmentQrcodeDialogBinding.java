/*
 * Binds the fragment_qrcode_dialog layout: a CoordinatorLayout root containing a
 * BottomSheetDragHandleView, an ImageView named qrCode and a FrameLayout named qrcodeLayout. Both
 * inflate overloads inflate detached, attach only on request and pass the root to bind. bind
 * resolves drag_handle, qr_code and qrcode_layout in that order. It constructs the holder once all
 * three exist, or throws with the first missing ID.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentQrcodeDialogBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final BottomSheetDragHandleView dragHandle;

  @NonNull
  public final ImageView qrCode;

  @NonNull
  public final FrameLayout qrcodeLayout;

  private FragmentQrcodeDialogBinding(@NonNull CoordinatorLayout rootView,
      @NonNull BottomSheetDragHandleView dragHandle, @NonNull ImageView qrCode,
      @NonNull FrameLayout qrcodeLayout) {
    this.rootView = rootView;
    this.dragHandle = dragHandle;
    this.qrCode = qrCode;
    this.qrcodeLayout = qrcodeLayout;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrcodeDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrcodeDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the CoordinatorLayout root, not parent. A true
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_qrcode_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrcodeDialogBinding bind(@NonNull View rootView) {
    // id is reassigned before each lookup, so a failure is reported precisely. If drag_handle and
    // qr_code resolve but qrcode_layout does not, id holds R.id.qrcode_layout and the exception
    // names it.
    int id;
    missingId: {
      id = R.id.drag_handle;
      // The returned type is inferred from the variable, so a view with this ID of another class
      // throws ClassCastException instead of breaking to the error path.
      BottomSheetDragHandleView dragHandle = ViewBindings.findChildViewById(rootView, id);
      if (dragHandle == null) {
        break missingId;
      }

      id = R.id.qr_code;
      ImageView qrCode = ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      id = R.id.qrcode_layout;
      FrameLayout qrcodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeLayout == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed. The root must be a CoordinatorLayout for the
      // cast to pass.
      return new FragmentQrcodeDialogBinding((CoordinatorLayout) rootView, dragHandle, qrCode,
          qrcodeLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

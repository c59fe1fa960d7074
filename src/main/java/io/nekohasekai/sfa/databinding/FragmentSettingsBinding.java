/*
 * Holds typed references to the views of the fragment_settings layout, whose root is a ScrollView,
 * so callers reach its cards, buttons, input layouts and labels without repeated lookups. A caller
 * either inflates the layout through one of the two inflate overloads, which both end in bind, or
 * passes an already inflated root straight to bind. bind resolves each of the sixteen child views
 * by id and builds the binding only when all of them are present. The first missing id aborts with
 * a NullPointerException naming that resource. All fields are final and set once in the private
 * constructor, so a binding always reflects one view tree.
 */
package io.nekohasekai.sfa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputLayout;

import io.nekohasekai.sfa.R;

import androidx.viewbinding.ViewBinding;

import androidx.viewbinding.ViewBindings;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree, kept private and exposed only through getRoot with its concrete
   * ScrollView type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView backgroundPermissionCard;

  @NonNull
  public final Button checkUpdateButton;

  @NonNull
  public final TextInputLayout checkUpdateEnabled;

  @NonNull
  public final Button clearButton;

  @NonNull
  public final MaterialCardView configOverrideCard;

  @NonNull
  public final Button configureOverridesButton;

  @NonNull
  public final TextView dataSizeText;

  @NonNull
  public final TextInputLayout disableMemoryLimit;

  @NonNull
  public final Button dontKillMyAppButton;

  @NonNull
  public final TextInputLayout dynamicNotificationEnabled;

  @NonNull
  public final Button openDebugButton;

  @NonNull
  public final Button openPrivacyPolicyButton;

  @NonNull
  public final Button requestIgnoreBatteryOptimizationsButton;

  @NonNull
  public final Button startSponserButton;

  @NonNull
  public final MaterialCardView statusCard;

  @NonNull
  public final TextView versionText;

  private FragmentSettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView backgroundPermissionCard, @NonNull Button checkUpdateButton,
      @NonNull TextInputLayout checkUpdateEnabled, @NonNull Button clearButton,
      @NonNull MaterialCardView configOverrideCard, @NonNull Button configureOverridesButton,
      @NonNull TextView dataSizeText, @NonNull TextInputLayout disableMemoryLimit,
      @NonNull Button dontKillMyAppButton, @NonNull TextInputLayout dynamicNotificationEnabled,
      @NonNull Button openDebugButton, @NonNull Button openPrivacyPolicyButton,
      @NonNull Button requestIgnoreBatteryOptimizationsButton, @NonNull Button startSponserButton,
      @NonNull MaterialCardView statusCard, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.backgroundPermissionCard = backgroundPermissionCard;
    this.checkUpdateButton = checkUpdateButton;
    this.checkUpdateEnabled = checkUpdateEnabled;
    this.clearButton = clearButton;
    this.configOverrideCard = configOverrideCard;
    this.configureOverridesButton = configureOverridesButton;
    this.dataSizeText = dataSizeText;
    this.disableMemoryLimit = disableMemoryLimit;
    this.dontKillMyAppButton = dontKillMyAppButton;
    this.dynamicNotificationEnabled = dynamicNotificationEnabled;
    this.openDebugButton = openDebugButton;
    this.openPrivacyPolicyButton = openPrivacyPolicyButton;
    this.requestIgnoreBatteryOptimizationsButton = requestIgnoreBatteryOptimizationsButton;
    this.startSponserButton = startSponserButton;
    this.statusCard = statusCard;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params derived from a container and stays
   * detached; the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToParent false lets the inflater build layout params
    // from parent for the root's layout attributes without adding it yet. The explicit addView
    // below then attaches it, so bind sees the same tree whether or not attachment happens.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Performs no inflation, so it works on any tree already inflated from fragment_settings, for
   * example one inflated by other code.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it still names the view that was
    // not found.
    int id;
    // Each lookup breaks out of this labeled block on the first null and skips the rest. Success
    // returns from inside the block, so code after it runs only for a failed lookup.
    missingId: {
      id = R.id.backgroundPermissionCard;
      // findChildViewById returns null when no view with this id exists beneath rootView. The
      // lookups run in the order written here, so if both clearButton and versionText were absent,
      // only clearButton would be reported.
      MaterialCardView backgroundPermissionCard = ViewBindings.findChildViewById(rootView, id);
      if (backgroundPermissionCard == null) {
        break missingId;
      }

      id = R.id.checkUpdateButton;
      Button checkUpdateButton = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateButton == null) {
        break missingId;
      }

      id = R.id.checkUpdateEnabled;
      TextInputLayout checkUpdateEnabled = ViewBindings.findChildViewById(rootView, id);
      if (checkUpdateEnabled == null) {
        break missingId;
      }

      id = R.id.clearButton;
      Button clearButton = ViewBindings.findChildViewById(rootView, id);
      if (clearButton == null) {
        break missingId;
      }

      id = R.id.configOverrideCard;
      MaterialCardView configOverrideCard = ViewBindings.findChildViewById(rootView, id);
      if (configOverrideCard == null) {
        break missingId;
      }

      id = R.id.configureOverridesButton;
      Button configureOverridesButton = ViewBindings.findChildViewById(rootView, id);
      if (configureOverridesButton == null) {
        break missingId;
      }

      id = R.id.dataSizeText;
      TextView dataSizeText = ViewBindings.findChildViewById(rootView, id);
      if (dataSizeText == null) {
        break missingId;
      }

      id = R.id.disableMemoryLimit;
      TextInputLayout disableMemoryLimit = ViewBindings.findChildViewById(rootView, id);
      if (disableMemoryLimit == null) {
        break missingId;
      }

      id = R.id.dontKillMyAppButton;
      Button dontKillMyAppButton = ViewBindings.findChildViewById(rootView, id);
      if (dontKillMyAppButton == null) {
        break missingId;
      }

      id = R.id.dynamicNotificationEnabled;
      TextInputLayout dynamicNotificationEnabled = ViewBindings.findChildViewById(rootView, id);
      if (dynamicNotificationEnabled == null) {
        break missingId;
      }

      id = R.id.openDebugButton;
      Button openDebugButton = ViewBindings.findChildViewById(rootView, id);
      if (openDebugButton == null) {
        break missingId;
      }

      id = R.id.openPrivacyPolicyButton;
      Button openPrivacyPolicyButton = ViewBindings.findChildViewById(rootView, id);
      if (openPrivacyPolicyButton == null) {
        break missingId;
      }

      id = R.id.requestIgnoreBatteryOptimizationsButton;
      Button requestIgnoreBatteryOptimizationsButton = ViewBindings.findChildViewById(rootView, id);
      if (requestIgnoreBatteryOptimizationsButton == null) {
        break missingId;
      }

      id = R.id.startSponserButton;
      Button startSponserButton = ViewBindings.findChildViewById(rootView, id);
      if (startSponserButton == null) {
        break missingId;
      }

      id = R.id.statusCard;
      MaterialCardView statusCard = ViewBindings.findChildViewById(rootView, id);
      if (statusCard == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; a root of another type fails here with a
      // ClassCastException rather than the missing-id error.
      return new FragmentSettingsBinding((ScrollView) rootView, backgroundPermissionCard,
          checkUpdateButton, checkUpdateEnabled, clearButton, configOverrideCard,
          configureOverridesButton, dataSizeText, disableMemoryLimit, dontKillMyAppButton,
          dynamicNotificationEnabled, openDebugButton, openPrivacyPolicyButton,
          requestIgnoreBatteryOptimizationsButton, startSponserButton, statusCard, versionText);
    }
    // getResourceName turns the numeric id saved in id into its full resource name in
    // package:type/entry form, so the message names the absent view rather than an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing at bind time means a layout that lacks a required view is caught as soon as the
    // binding is made, not later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

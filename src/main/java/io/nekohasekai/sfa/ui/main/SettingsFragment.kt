/*
 * Builds the settings screen from a view binding and keeps it in step with the stored Settings
 * values and the system's battery-optimization state. onCreateView fills the texts and dropdowns
 * first, then attaches listener objects built from the fragment or activity. The work on each
 * change or click happens in static handlers in the companion object, which take the fragment or
 * activity as arguments. Those handlers write Settings, start screens or dialogs, or call
 * reloadDataSize and reloadBackgroundPermission to refresh the view. Both refresh methods only
 * touch the view while binding is set, that is, between onCreateView and onDestroyView.
 */
package io.nekohasekai.sfa.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.EnabledType
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.databinding.FragmentSettingsBinding
import io.nekohasekai.sfa.ktx.addTextChangedListener
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.ui.applyPendingUpdateInfo
import io.nekohasekai.sfa.ui.dashboard.GroupsFragment
import io.nekohasekai.sfa.ui.debug.DebugActivity
import io.nekohasekai.sfa.utils.AuthService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.provider.Settings as SystemSettings

/**
 * The settings screen: app and core version, the size of the core's working directory, the
 * update check, the check-update, memory limit and dynamic notification switches, the background
 * permission, and the ways to the log, the outbound groups, the debug screen and the links.
 */
class SettingsFragment : Fragment() {

    /**
     * Handlers are static and receive the fragment or activity explicitly, so they hold no
     * reference of their own between calls.
     */
    companion object {
        private const val DONT_KILL_MY_APP_URL = "https://dontkillmyapp.com/"

        /** Asks the system to leave the app out of battery optimizations. */
        @JvmStatic
        fun onRequestIgnoreBatteryOptimizationsClick(fragment: SettingsFragment, view: View) {
            val packageUri = Uri.parse("package:${fragment.requireContext().packageName}")
            // The result comes back through backgroundPermissionLauncher, so the permission card
            // can be re-checked after the system dialog closes.
            fragment.backgroundPermissionLauncher.launch(Intent(SystemSettings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri))
        }

        /** Empties the core's working directory. */
        @JvmStatic
        fun onClearWorkingDirClick(fragment: SettingsFragment, view: View) {
            fragment.viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                // Deletes every child of the external files directory but keeps the directory
                // itself; a null directory or a failed listing skips deletion.
                fragment.requireContext().getExternalFilesDir(null)?.listFiles()?.forEach { it.deleteRecursively() }
                // Back on the main thread, the size is recomputed, so the shown size drops after
                // clearing.
                withContext(Dispatchers.Main) { fragment.reloadDataSize() }
            }
        }

        /** Shows the outbound groups of the running service, whose selection overrides the profile's defaults. */
        @JvmStatic
        fun onConfigureOverridesClick(fragment: SettingsFragment, view: View) {
            (fragment.requireActivity() as MainActivity).showScreen(GroupsFragment())
        }

        @JvmStatic
        fun onOpenDebugClick(view: View) {
            view.context.startActivity(Intent(view.context, DebugActivity::class.java))
        }

        @JvmStatic
        fun onCheckUpdateEnabledChanged(fragment: SettingsFragment, value: String): Any {
            // The dropdown's text is mapped back to an EnabledType and stored as its boolean.
            Settings.checkUpdateEnabled = EnabledType.valueOf(fragment.requireContext(), value).boolValue
            return Unit
        }

        @JvmStatic
        fun onDisableMemoryLimitChanged(fragment: SettingsFragment, value: String): Any {
            // The setting is inverted: the dropdown shows whether the memory limit is active, so a
            // true boolValue stores disableMemoryLimit as false, matching the negation used when
            // the value is first shown.
            Settings.disableMemoryLimit = !EnabledType.valueOf(fragment.requireContext(), value).boolValue
            return Unit
        }

        @JvmStatic
        fun onDynamicNotificationChanged(fragment: SettingsFragment, value: String): Any {
            Settings.dynamicNotification = EnabledType.valueOf(fragment.requireContext(), value).boolValue
            return Unit
        }

        @JvmStatic
        fun onBackgroundPermissionResult(fragment: SettingsFragment, result: ActivityResult) {
            // Re-reads the exemption state whatever the result code, since the user may have
            // granted or refused it.
            fragment.reloadBackgroundPermission()
        }

        @JvmStatic
        fun onDontKillMyAppClick(activity: MainActivity, view: View) = activity.openUrl(DONT_KILL_MY_APP_URL)

        /**
         * The privacy page path is appended to AuthService.BASE_URL.
         */
        @JvmStatic
        fun onPrivacyPolicyClick(activity: MainActivity, view: View) = activity.openUrl("${AuthService.BASE_URL}/privacy")

        @JvmStatic
        fun onSponsorClick(activity: MainActivity, view: View) {
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.sponsor)
                .setMessage(R.string.sponsor_message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        /** Asks the panel for a newer version: the update popup offers it, or a toast says there is none. */
        @JvmStatic
        fun onCheckUpdateClick(fragment: SettingsFragment, activity: MainActivity, view: View) {
            fragment.viewLifecycleOwner.lifecycleScope.launch {
                // Exceptions thrown by the fetch are turned into a failed Result, so thrown and
                // returned failures both reach the same onFailure dialog.
                val result = try {
                    AuthService.fetchAppVersionInfo("android", activity.versionCode())
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // A null info and an info with needUpdate false both lead to the "no updates"
                // toast.
                result.onSuccess { info ->
                    if (info != null && info.needUpdate) {
                        activity.applyPendingUpdateInfo(info)
                    } else {
                        Toast.makeText(activity, R.string.no_updates_available, Toast.LENGTH_SHORT).show()
                    }
                }.onFailure { activity.errorDialogBuilder(it).show() }
            }
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; later callers use binding?. so they do
     * nothing once the view is gone.
     */
    private var binding: FragmentSettingsBinding? = null
    /**
     * Registered as a property initializer, so it runs while the fragment is constructed, before
     * it is created, as registerForActivityResult requires.
     */
    private val backgroundPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), DashboardResultCallback(this, 1)::onActivityResult)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentSettingsBinding.inflate(inflater, container, false)
        this.binding = binding
        val activity = requireActivity() as MainActivity
        val context = requireContext()
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        binding.versionText.text = getString(R.string.core_version, version, Libbox.version())
        reloadDataSize()
        reloadBackgroundPermission()

        // The stored values are written into the dropdowns before the text-change listeners are
        // attached, so this initial setText does not write Settings back.
        showEnabled(binding.checkUpdateEnabled, Settings.checkUpdateEnabled)
        showEnabled(binding.disableMemoryLimit, !Settings.disableMemoryLimit)
        showEnabled(binding.dynamicNotificationEnabled, Settings.dynamicNotification)
        binding.checkUpdateEnabled.addTextChangedListener(SettingsFragmentFunction(this, 0)::invoke)
        binding.disableMemoryLimit.addTextChangedListener(SettingsFragmentFunction(this, 1)::invoke)
        binding.dynamicNotificationEnabled.addTextChangedListener(SettingsFragmentFunction(this, 2)::invoke)

        binding.checkUpdateButton.setOnClickListener(ProfileClickListener(2, this, activity))
        binding.statusCard.setOnClickListener(MainActivityClickListener(activity, 0))
        binding.dontKillMyAppButton.setOnClickListener(MainActivityClickListener(activity, 1))
        binding.openPrivacyPolicyButton.setOnClickListener(MainActivityClickListener(activity, 2))
        binding.startSponserButton.setOnClickListener(MainActivityClickListener(activity, 3))
        binding.requestIgnoreBatteryOptimizationsButton.setOnClickListener(SettingsFragmentClickListener(this, 0))
        binding.clearButton.setOnClickListener(SettingsFragmentClickListener(this, 1))
        binding.configureOverridesButton.setOnClickListener(SettingsFragmentClickListener(this, 2))
        binding.openDebugButton.setOnClickListener(SettingsFragmentStaticClickListener())
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    /**
     * Passing false to setText keeps the dropdown from filtering or popping up its list while the
     * value is set programmatically.
     */
    private fun showEnabled(layout: TextInputLayout, value: Boolean) {
        (layout.editText as AutoCompleteTextView).setText(EnabledType.from(value).getString(requireContext()), false)
    }

    private fun reloadDataSize() {
        // The directory is looked up on the calling thread, before switching to IO, where only the
        // file walk runs.
        val workingDir = requireContext().getExternalFilesDir(null)
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Sums the lengths of regular files only, so directories add nothing; for files of
            // 1000 and 24 bytes the size is 1024, and a null directory gives 0.
            val size = workingDir?.walkBottomUp()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L
            withContext(Dispatchers.Main) {
                // Runs in the view lifecycle scope, so it is cancelled if the view is destroyed
                // during the walk.
                binding?.dataSizeText?.text = getString(R.string.core_data_size, Libbox.formatBytes(size))
            }
        }
    }

    private fun reloadBackgroundPermission() {
        // The card stays visible only while the app is still subject to battery optimizations, and
        // hides once it is exempt.
        binding?.backgroundPermissionCard?.isVisible =
            !Application.powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)
    }
}

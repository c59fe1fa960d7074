package io.nekohasekai.sfa.ui.profile

import android.content.ActivityNotFoundException
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.databinding.ActivityAddProfileBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.shared.AbstractActivity
import io.nekohasekai.sfa.utils.HTTPClient
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Creates a profile by hand: a local one, empty or imported from a config file, or a remote one
 * fetched from a URL and kept up to date at an interval.
 */
class NewProfileActivity : AbstractActivity<ActivityAddProfileBinding>() {

    companion object {
        /** WorkManager runs periodic work at most every 15 minutes. */
        const val MINIMUM_INTERVAL = 15

        /** The source menu: a new empty config, or one imported from a file. */
        @JvmStatic
        fun onSourceSelected(activity: NewProfileActivity, text: String): Any {
            val import = activity.resources.getStringArray(R.array.profile_source).indexOf(text) == 1
            activity.binding.sourceURL.visibility = if (import) View.VISIBLE else View.GONE
            activity.binding.importFileButton.visibility = if (import) View.VISIBLE else View.GONE
            return Unit
        }

        /** The type menu: a local or a remote profile. */
        @JvmStatic
        fun onTypeSelected(activity: NewProfileActivity, text: String): Any {
            val remote = activity.selectedType(text) == TypedProfile.Type.Remote
            activity.binding.localFields.visibility = if (remote) View.GONE else View.VISIBLE
            activity.binding.remoteFields.visibility = if (remote) View.VISIBLE else View.GONE
            return Unit
        }

        @JvmStatic
        fun onImportFileClick(activity: NewProfileActivity, view: View) {
            try {
                activity.importFile.launch("*/*")
            } catch (e: ActivityNotFoundException) {
                activity.errorDialogBuilder(activity.getString(R.string.file_manager_missing)).show()
            }
        }

        @JvmStatic
        fun onUriResult(activity: NewProfileActivity, uri: Uri?) {
            if (uri == null) return
            activity.fileUri = uri
            activity.binding.sourceURL.editText!!.setText(uri.toString())
            activity.binding.sourceURL.error = null
        }

        @JvmStatic
        fun onCreateProfileClick(activity: NewProfileActivity, view: View) {
            val binding = activity.binding
            val type = activity.selectedType(binding.type.editText!!.text.toString())
            val importing = binding.sourceURL.visibility == View.VISIBLE
            var valid = required(activity, binding.name)
            if (type == TypedProfile.Type.Remote) {
                valid = required(activity, binding.remoteURL) && valid
                valid = checkInterval(activity, binding.autoUpdateInterval) && valid
            } else if (importing && activity.fileUri == null) {
                binding.sourceURL.error = activity.getString(R.string.profile_input_required)
                valid = false
            }
            if (!valid) return
            binding.createProfile.isEnabled = false
            binding.progressView.visibility = View.VISIBLE
            val name = binding.name.editText!!.text.toString()
            val remoteURL = binding.remoteURL.editText!!.text.toString()
            val autoUpdate = binding.autoUpdate.isChecked
            val interval = binding.autoUpdateInterval.editText!!.text.toString().toIntOrNull() ?: 60
            activity.lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val typed = TypedProfile()
                    typed.type = type
                    val config = when {
                        type == TypedProfile.Type.Remote -> {
                            typed.remoteURL = remoteURL
                            typed.autoUpdate = autoUpdate
                            typed.autoUpdateInterval = interval
                            typed.lastUpdated = Date()
                            HTTPClient().use { it.getString(remoteURL) }
                        }
                        importing -> activity.contentResolver.openInputStream(activity.fileUri!!)!!.use { it.reader().readText() }
                        else -> "{}"
                    }
                    Libbox.checkConfig(config)
                    ProfileManager.create(name, typed, config)
                    withContext(Dispatchers.Main) { activity.finish() }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        binding.createProfile.isEnabled = true
                        binding.progressView.visibility = View.GONE
                        activity.errorDialogBuilder(e).show()
                    }
                }
            }
        }

        /** Marks an empty field; true when it is filled. */
        @JvmStatic
        fun required(activity: AbstractActivity<*>, layout: TextInputLayout): Boolean {
            val empty = layout.editText!!.text.isNullOrBlank()
            layout.error = if (empty) activity.getString(R.string.profile_input_required) else null
            return !empty
        }

        /** Marks an auto-update interval below the minimum; true when it may be used. */
        @JvmStatic
        fun checkInterval(activity: AbstractActivity<*>, layout: TextInputLayout): Boolean {
            val valid = (layout.editText!!.text.toString().toIntOrNull() ?: 0) >= MINIMUM_INTERVAL
            layout.error = if (valid) null else activity.getString(R.string.profile_auto_update_interval_minimum_hint)
            return valid
        }
    }

    internal val importFile = registerForActivityResult(ActivityResultContracts.GetContent(), ActivityResultListener(this, 0)::onActivityResult)
    internal var fileUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.title_new_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.type.editText!!.doAfterTextChanged { ProfileActivityFunction(this, 1).invoke(it.toString()) }
        binding.fileSourceMenu.editText!!.doAfterTextChanged { ProfileActivityFunction(this, 0).invoke(it.toString()) }
        setMenu(binding.type, R.array.profile_type)
        setMenu(binding.fileSourceMenu, R.array.profile_source)
        binding.importFileButton.setOnClickListener(NewProfileClickListener(this, 0))
        binding.createProfile.setOnClickListener(NewProfileClickListener(this, 1))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun setMenu(layout: TextInputLayout, items: Int) {
        val menu = layout.editText as MaterialAutoCompleteTextView
        menu.setSimpleItems(items)
        menu.setText(resources.getStringArray(items)[0], false)
    }

    private fun selectedType(text: String) =
        if (resources.getStringArray(R.array.profile_type).indexOf(text) == 1) TypedProfile.Type.Remote else TypedProfile.Type.Local
}

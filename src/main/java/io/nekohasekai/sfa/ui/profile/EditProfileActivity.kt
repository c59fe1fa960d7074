package io.nekohasekai.sfa.ui.profile

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.bg.UpdateProfileWork
import io.nekohasekai.sfa.database.Profile
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.TypedProfile
import io.nekohasekai.sfa.databinding.ActivityEditProfileBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.shared.AbstractActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Edits a profile: its name, and for a remote one its URL and auto-update settings, each saved as
 * it is changed; opens the content editor, and updates a remote profile from its URL.
 */
class EditProfileActivity : AbstractActivity<ActivityEditProfileBinding>() {

    companion object {
        const val EXTRA_PROFILE_ID = "profile_id"

        /** The error dialog of a profile that could not be loaded closes the screen. */
        @JvmStatic
        fun onDialogClick(activity: EditProfileActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }

        /** The edit content button. */
        @JvmStatic
        fun onEditContentClick(activity: EditProfileActivity, view: View) {
            activity.startActivity(
                Intent(activity, EditProfileContentActivity::class.java).putExtra(EXTRA_PROFILE_ID, activity.profile.id)
            )
        }

        /** A changed field: the form is saved when it is valid. */
        @JvmStatic
        fun onFieldChanged(activity: EditProfileActivity, text: String): Any {
            activity.saveProfile()
            return Unit
        }
    }

    internal lateinit var profile: Profile

    /** Saves one change after another, so the updater follows the last one. */
    private val writer = Dispatchers.IO.limitedParallelism(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.title_edit_profile)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                loadProfile()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    errorDialogBuilder(e)
                        .setPositiveButton(R.string.ok, AbstractActivityDialogListener(this@EditProfileActivity, 0))
                        .setCancelable(false)
                        .show()
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private suspend fun loadProfile() {
        val id = intent.getLongExtra(EXTRA_PROFILE_ID, -1L)
        profile = ProfileManager.get(id) ?: error("profile $id not found")
        withContext(Dispatchers.Main) {
            val typed = profile.typed
            binding.name.editText!!.setText(profile.name)
            binding.type.editText!!.setText(resources.getStringArray(R.array.profile_type)[typed.type.ordinal])
            if (typed.type == TypedProfile.Type.Remote) {
                binding.remoteFields.visibility = View.VISIBLE
                binding.remoteURL.editText!!.setText(typed.remoteURL)
                binding.autoUpdate.isChecked = typed.autoUpdate
                binding.autoUpdateInterval.editText!!.setText(typed.autoUpdateInterval.toString())
                showLastUpdated()
            }
            // Listeners come after the fields are filled, so filling them saves nothing.
            val onText = ProfileActivityFunction(this@EditProfileActivity, 2)
            binding.name.editText!!.doAfterTextChanged { onText.invoke(it.toString()) }
            binding.remoteURL.editText!!.doAfterTextChanged { onText.invoke(it.toString()) }
            binding.autoUpdateInterval.editText!!.doAfterTextChanged { onText.invoke(it.toString()) }
            binding.autoUpdate.setOnCheckedChangeListener { _, _ -> saveProfile() }
            binding.editButton.setOnClickListener(EditProfileClickListener(this@EditProfileActivity, 0))
            binding.updateButton.setOnClickListener(EditProfileClickListener(this@EditProfileActivity, 1))
        }
    }

    private fun showLastUpdated() {
        binding.lastUpdated.editText!!.setText(DateFormat.getDateFormat(this).format(profile.typed.lastUpdated) + " " +
            DateFormat.getTimeFormat(this).format(profile.typed.lastUpdated))
    }

    internal fun saveProfile() {
        val typed = profile.typed
        val remote = typed.type == TypedProfile.Type.Remote
        var valid = NewProfileActivity.required(this, binding.name)
        if (remote) {
            valid = NewProfileActivity.required(this, binding.remoteURL) && valid
            valid = NewProfileActivity.checkInterval(this, binding.autoUpdateInterval) && valid
        }
        if (!valid) return
        profile.name = binding.name.editText!!.text.toString()
        if (remote) {
            typed.remoteURL = binding.remoteURL.editText!!.text.toString()
            typed.autoUpdate = binding.autoUpdate.isChecked
            typed.autoUpdateInterval = binding.autoUpdateInterval.editText!!.text.toString().toInt()
        }
        lifecycleScope.launch(writer) {
            ProfileManager.update(profile)
            if (remote) UpdateProfileWork.reconfigureUpdater()
        }
    }

    /** Fetches a remote profile's config from its URL now. */
    fun updateProfile(view: View) {
        binding.updateButton.isEnabled = false
        binding.progressView.visibility = View.VISIBLE
        lifecycleScope.launch(Dispatchers.IO) {
            val failure = try {
                UpdateProfileWork.update(profile)
                null
            } catch (e: Exception) {
                e
            }
            withContext(Dispatchers.Main) {
                binding.updateButton.isEnabled = true
                binding.progressView.visibility = View.GONE
                if (failure != null) errorDialogBuilder(failure).show() else showLastUpdated()
            }
        }
    }
}

package io.nekohasekai.sfa.ui.profile

import android.content.DialogInterface
import android.os.Bundle
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.databinding.ActivityEditProfileContentBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.shared.AbstractActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Edits a profile's config, the file at its typed.path, saving it as it is changed. */
class EditProfileContentActivity : AbstractActivity<ActivityEditProfileContentBinding>() {

    companion object {
        /** The error dialog of a config that could not be loaded closes the screen. */
        @JvmStatic
        fun onDialogClick(activity: EditProfileContentActivity, dialog: DialogInterface, which: Int) {
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setTitle(R.string.title_edit_configuration)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        lifecycleScope.launch(Dispatchers.IO) { loadConfiguration() }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Saves one change after another, in the order they were made. */
    private val writer = Dispatchers.IO.limitedParallelism(1)

    private suspend fun loadConfiguration() {
        val id = intent.getLongExtra(EditProfileActivity.EXTRA_PROFILE_ID, -1L)
        val (file, content) = try {
            val file = File((ProfileManager.get(id) ?: error("profile $id not found")).typed.path)
            file to file.readText()
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                errorDialogBuilder(e)
                    .setPositiveButton(R.string.ok, AbstractActivityDialogListener(this@EditProfileContentActivity, 1))
                    .setCancelable(false)
                    .show()
            }
            return
        }
        withContext(Dispatchers.Main) {
            binding.editor.setText(content)
            binding.editor.doAfterTextChanged { text ->
                val changed = text.toString()
                lifecycleScope.launch(writer) { file.writeText(changed) }
            }
        }
    }
}

package io.nekohasekai.sfa.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.databinding.FragmentLogBinding
import io.nekohasekai.sfa.databinding.ViewLogTextItemBinding
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.utils.CommandClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The core's log lines as the running service writes them; the button clears them. */
class LogFragment : Fragment(), CommandClient.Handler {

    companion object {
        @JvmStatic
        fun onLogButtonClick(activity: MainActivity, view: View) = activity.showDestination(R.id.navigation_log)
    }

    private var binding: FragmentLogBinding? = null
    private var commandClient: CommandClient? = null
    private val lines = ArrayList<String>()
    private val adapter = LogAdapter()
    private var maxLines = Int.MAX_VALUE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentLogBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.logView.layoutManager = LinearLayoutManager(requireContext())
        binding.logView.adapter = adapter
        binding.fab.setOnClickListener { requestClearLogs() }
        val client = CommandClient(viewLifecycleOwner.lifecycleScope, CommandClient.ConnectionType.Log, this)
        commandClient = client
        (requireActivity() as MainActivity).serviceStatus.observe(viewLifecycleOwner) { status ->
            binding.statusText.isVisible = status != Status.Started
            if (status == Status.Started) client.connect() else client.disconnect()
        }
        return binding.root
    }

    override fun onDestroyView() {
        commandClient?.disconnect()
        commandClient = null
        binding = null
        super.onDestroyView()
    }

    /** Clears the lines kept by the core, which tells every log client; with no core running, only the shown ones. */
    private fun requestClearLogs() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Libbox.newStandaloneCommandClient().clearLogs() }.onFailure { clearLogs() }
        }
    }

    private fun onMain(block: () -> Unit) {
        lifecycleScope.launch(Dispatchers.Main) { if (binding != null) block() }
    }

    override fun initializeLogs(maxLines: Int) = onMain { this.maxLines = maxLines }

    override fun clearLogs() = onMain {
        lines.clear()
        adapter.notifyDataSetChanged()
    }

    override fun writeLogs(messageList: MutableList<String>?) {
        val newLines = messageList?.toList() ?: return
        onMain {
            lines.addAll(newLines)
            while (lines.size > maxLines) lines.removeAt(0)
            adapter.notifyDataSetChanged()
            binding?.logView?.scrollToPosition(lines.size - 1)
        }
    }

    private inner class LogAdapter : RecyclerView.Adapter<LogViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            LogViewHolder(ViewLogTextItemBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = lines.size

        override fun onBindViewHolder(holder: LogViewHolder, position: Int) {
            holder.binding.text.text = lines[position]
        }
    }

    private class LogViewHolder(val binding: ViewLogTextItemBinding) : RecyclerView.ViewHolder(binding.root)
}

/*
 * Lists the outbound groups of the running service and lets the user pick a selector's item or run
 * a group's URL test. A CommandClient of the Groups type delivers snapshots to updateGroups, which
 * copies them into immutable Group and Item values and swaps the list in on the main thread for
 * GroupAdapter; each group row nests its own ItemAdapter. MainActivity's serviceStatus drives
 * connecting and disconnecting. User actions go out through one-off standalone command clients,
 * and their effects come back only as the next snapshot. Collapsed groups are remembered by tag in
 * this fragment, so they stay collapsed across updates.
 */
package io.nekohasekai.sfa.ui.dashboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.databinding.FragmentDashboardGroupsBinding
import io.nekohasekai.sfa.databinding.ViewDashboardGroupBinding
import io.nekohasekai.sfa.databinding.ViewDashboardGroupItemBinding
import io.nekohasekai.sfa.ktx.errorDialogBuilder
import io.nekohasekai.sfa.ui.MainActivity
import io.nekohasekai.sfa.utils.CommandClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The outbound groups of the running service: a selector's item is picked by tapping it, and each
 * group's URL test measures its items.
 */
class GroupsFragment : Fragment(), CommandClient.Handler {

    companion object {
        @JvmStatic
        fun onStatusChanged(fragment: GroupsFragment, status: Status): Any {
            // A null binding means the view is gone, so there is nothing to update.
            val binding = fragment.binding ?: return Unit
            // The status text shows whenever the service is not started.
            binding.statusText.isVisible = status != Status.Started
            if (status == Status.Started) {
                fragment.commandClient?.connect()
            } else {
                fragment.commandClient?.disconnect()
                // A stopped service leaves no groups, so the list empties instead of showing stale
                // data.
                fragment.groups = emptyList()
                fragment.adapter.notifyDataSetChanged()
            }
            return Unit
        }
    }

    /**
     * delay is the result of the last URL test; 0 or less is shown as blank.
     */
    private class Item(val tag: String, val type: String, val delay: Int)

    private class Group(val tag: String, val type: String, val selectable: Boolean, val selected: String, val items: List<Item>)

    private var binding: FragmentDashboardGroupsBinding? = null
    private var commandClient: CommandClient? = null
    private var groups = emptyList<Group>()
    /**
     * Keyed by tag rather than position, so collapsed groups stay collapsed across updates that
     * reorder the list; the set is lost when the fragment is recreated.
     */
    private val collapsed = mutableSetOf<String>()
    private val adapter = GroupAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentDashboardGroupsBinding.inflate(inflater, container, false)
        this.binding = binding
        binding.container.layoutManager = LinearLayoutManager(requireContext())
        binding.container.adapter = adapter
        // Created in the view's lifecycle scope, so it ends with the view.
        commandClient = CommandClient(viewLifecycleOwner.lifecycleScope, CommandClient.ConnectionType.Groups, this)
        @Suppress("UNCHECKED_CAST")
        (requireActivity() as MainActivity).serviceStatus.observe(viewLifecycleOwner, Observer(DashboardResultFunction(this, 1) as (Any?) -> Unit))
        return binding.root
    }

    override fun onDestroyView() {
        // Disconnected and nulled so that later status changes and snapshots skip this view.
        commandClient?.disconnect()
        commandClient = null
        binding = null
        super.onDestroyView()
    }

    override fun updateGroups(newGroups: OutboundGroupIterator?) {
        val list = mutableListOf<Group>()
        // A null iterator produces an empty list, which clears the screen.
        while (newGroups != null && newGroups.hasNext()) {
            val group = newGroups.next()
            val items = mutableListOf<Item>()
            val iterator = group.items
            while (iterator.hasNext()) {
                val item = iterator.next()
                items.add(Item(item.tag, item.type, item.urlTestDelay))
            }
            list.add(Group(group.tag, group.type, group.selectable, group.selected, items))
        }
        // The list is built on the calling thread and assigned on Main, where the adapters read
        // it.
        lifecycleScope.launch(Dispatchers.Main) {
            // The view may have been destroyed before this runs.
            if (binding == null) return@launch
            groups = list
            adapter.notifyDataSetChanged()
        }
    }

    /** Runs a command on the core; the groups it changes come back through updateGroups. */
    private fun runCommand(command: (io.nekohasekai.libbox.CommandClient) -> Unit) {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // A new standalone client is used for each command, on IO.
                command(Libbox.newStandaloneCommandClient())
            } catch (e: Exception) {
                // context is null once the fragment is detached, and then the error is dropped.
                withContext(Dispatchers.Main) { context?.errorDialogBuilder(e)?.show() }
            }
        }
    }

    private inner class GroupAdapter : RecyclerView.Adapter<GroupView>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GroupView(ViewDashboardGroupBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = groups.size

        override fun onBindViewHolder(holder: GroupView, position: Int) = holder.bind(groups[position])
    }

    private inner class GroupView(val binding: ViewDashboardGroupBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Set once per holder; only the adapter changes between binds.
            binding.itemList.layoutManager = LinearLayoutManager(binding.root.context)
        }

        fun bind(group: Group) {
            binding.groupName.text = group.tag
            binding.groupType.text = group.type
            binding.groupSelected.editText?.setText(group.selected)
            // A group is expanded unless its tag is in collapsed.
            val expanded = group.tag !in collapsed
            binding.itemList.isVisible = expanded
            binding.expandButton.setImageResource(if (expanded) R.drawable.ic_expand_less_24 else R.drawable.ic_expand_more_24)
            binding.expandButton.setOnClickListener {
                // Toggles the tag: remove returns false when it was absent, and then it is added.
                if (!collapsed.remove(group.tag)) collapsed.add(group.tag)
                // Rebinds only this row.
                adapter.notifyItemChanged(bindingAdapterPosition)
            }
            binding.urlTestButton.setOnClickListener { runCommand { it.urlTest(group.tag) } }
            // A new ItemAdapter holds this snapshot of the group.
            binding.itemList.adapter = ItemAdapter(group)
        }
    }

    private inner class ItemAdapter(private val group: Group) : RecyclerView.Adapter<ItemView>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemView(ViewDashboardGroupItemBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = group.items.size

        override fun onBindViewHolder(holder: ItemView, position: Int) {
            val item = group.items[position]
            holder.binding.itemName.text = item.tag
            holder.binding.itemType.text = item.type
            // A delay of 120 shows as "120 ms", and 0 shows nothing.
            holder.binding.itemStatus.text = if (item.delay > 0) "${item.delay} ms" else ""
            holder.binding.selectedView.isVisible = item.tag == group.selected
            holder.binding.itemCard.setOnClickListener {
                // Only selectable groups accept a pick, and tapping the item already selected
                // sends nothing.
                if (group.selectable && item.tag != group.selected) runCommand { it.selectOutbound(group.tag, item.tag) }
            }
        }
    }

    private class ItemView(val binding: ViewDashboardGroupItemBinding) : RecyclerView.ViewHolder(binding.root)
}

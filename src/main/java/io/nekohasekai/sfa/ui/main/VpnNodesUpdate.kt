package io.nekohasekai.sfa.ui.main

import io.nekohasekai.sfa.database.VpnNode

/**
 * Replaces the contents of vpnNodes in place with the given list.
 */
internal fun DashboardFragment.updateVpnNodes(nodes: List<VpnNode>) {
    vpnNodes.clear()
    vpnNodes.addAll(nodes)
}

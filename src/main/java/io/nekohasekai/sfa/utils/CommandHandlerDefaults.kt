/*
 * Declares thirteen callbacks with empty bodies, covering connection state, status, logs, outbound
 * groups, Clash mode, URL opening and system proxy clearing, so an implementing class compiles
 * while overriding any subset of them.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

/**
 * The default, empty bodies of CommandClient.Handler, so each handler overrides only what it
 * shows.
 */
interface CommandHandlerDefaults {
    fun onConnected() {}
    fun onDisconnected() {}
    /**
     * Only updateStatus takes a non-null argument, so an override must keep that signature.
     */
    fun updateStatus(status: StatusMessage) {}
    fun clearLogs() {}
    fun initializeLogs(maxLines: Int) {}
    fun writeLogs(messageList: MutableList<String>?) {}
    fun writeStatus(message: StatusMessage?) {}
    fun openURL(url: String?) {}
    fun clearSystemProxy() {}
    fun writeGroups(message: OutboundGroupIterator?) {}
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
    fun updateClashMode(newMode: String?) {}
    fun updateGroups(newGroups: OutboundGroupIterator?) {}
}

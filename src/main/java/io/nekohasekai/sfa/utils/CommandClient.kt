/*
 * Streams one kind of data from the service's command server on the IO dispatcher. connect first
 * tears down any earlier connection, picks the core command for connectionType, then retries until
 * the core client connects. ClientHandler turns the core's callbacks into calls on handler,
 * adapting log batches to lists. commandClient is set only after a successful connect, so
 * disconnect closes only a connected client and otherwise just cancels the pending attempts.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import io.nekohasekai.libbox.CommandClient as CoreCommandClient

/**
 * A connection to the running service's command server that hands status figures, log lines or
 * outbound groups to the handler. connect keeps trying while the service is still coming up.
 */
class CommandClient(
    private val scope: CoroutineScope,
    private val connectionType: ConnectionType,
    private val handler: Handler,
) {

    enum class ConnectionType { Status, Groups, Log }

    interface Handler : CommandHandlerDefaults

    private var commandClient: CoreCommandClient? = null
    private var connectJob: Job? = null

    fun connect() {
        disconnect()
        val options = CommandClientOptions()
        options.command = when (connectionType) {
            ConnectionType.Status -> Libbox.CommandStatus
            ConnectionType.Groups -> Libbox.CommandGroup
            ConnectionType.Log -> Libbox.CommandLog
        }
        options.statusInterval = 1_000_000_000L
        connectJob = scope.launch(Dispatchers.IO) {
            val client = Libbox.newCommandClient(ClientHandler(), options)
            // With 50 attempts 100 ms apart, a service that is still starting gets about five
            // seconds plus the time of each attempt. After that the job ends with no client and
            // tells the handler nothing.
            for (attempt in 1..CONNECT_ATTEMPTS) {
                try {
                    client.connect()
                    commandClient = client
                    return@launch
                } catch (e: Exception) {
                    delay(CONNECT_RETRY_MS)
                }
            }
        }
    }

    fun disconnect() {
        // Cancelling first stops a retry loop that is waiting in delay from going on to another
        // attempt.
        connectJob?.cancel()
        connectJob = null
        commandClient?.disconnect()
        commandClient = null
    }

    private inner class ClientHandler : CommandClientHandler {
        override fun connected() {
            handler.onConnected()
            // Log connections also tell the handler the cap of 300 lines, right after onConnected.
            if (connectionType == ConnectionType.Log) handler.initializeLogs(MAX_LOG_LINES)
        }

        override fun disconnected(message: String?) = handler.onDisconnected()

        override fun clearLogs() = handler.clearLogs()

        override fun writeLogs(messageList: StringIterator) {
            val lines = mutableListOf<String>()
            // Drains the core's iterator so the handler receives the whole batch as a plain list.
            while (messageList.hasNext()) lines.add(messageList.next())
            handler.writeLogs(lines)
        }

        override fun writeStatus(message: StatusMessage) = handler.updateStatus(message)

        override fun writeGroups(groups: OutboundGroupIterator) = handler.updateGroups(groups)
    }

    private companion object {
        const val CONNECT_ATTEMPTS = 50
        const val CONNECT_RETRY_MS = 100L
        const val MAX_LOG_LINES = 300
    }
}

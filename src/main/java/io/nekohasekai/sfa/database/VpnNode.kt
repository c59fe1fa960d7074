package io.nekohasekai.sfa.database

import org.json.JSONObject

/**
 * One node of the account's subscription, as parsed from an outbound of its config.
 */
data class VpnNode(
    val tag: String,
    val type: String,
    val server: String,
    val serverPort: Int,
    val password: String = "",
    val uuid: String = "",
    val network: String = "tcp",
    val tlsEnabled: Boolean = false,
    val tlsInsecure: Boolean = false,
    val tlsServerName: String = "",
    val transport: JSONObject? = null,
    val rawJson: JSONObject? = null,
)

/*
 * Sends blocking HTTP GET and POST requests through HttpURLConnection and returns the response
 * body as text. Every request carries the same header set: a shared User-Agent, a JSON Accept
 * header, an os header and, when one is stored, the device id. A libbox HTTP client is created
 * with modern TLS alongside and is released by close, so an instance belongs in a use block.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.io.Closeable
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

class HTTPClient : Closeable {
    private val client = Libbox.newHTTPClient()

    init {
        client.modernTLS()
    }

    override fun close() {
        client.close()
    }

    /**
     * Blocks the calling thread and reads the whole body into memory. The connection is dropped in
     * finally whether reading succeeds or throws.
     */
    fun getString(url: String): String {
        return with(URL(url).openConnection() as HttpURLConnection) {
            try {
                requestMethod = "GET"
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("os", "android")
                val devId = Settings.deviceId
                // An empty stored id counts as unset, so the header is left out rather than sent
                // blank.
                if (devId.isNotEmpty()) setRequestProperty("device_id", devId)
                doInput = true
                // Non-2xx replies raise IOException naming the status, so an error body is never
                // taken for content.
                if (responseCode !in 200..299) throw IOException("HTTP $responseCode $responseMessage")
                inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }
    }

    @Throws(IOException::class)
    fun postString(url: String, body: String = "", contentType: String = "application/json"): String {
        return with(URL(url).openConnection() as HttpURLConnection) {
            try {
                requestMethod = "POST"
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("os", "android")
                val devId = Settings.deviceId
                if (devId.isNotEmpty()) setRequestProperty("device_id", devId)
                doOutput = true
                doInput = true
                // With the default empty body nothing is written, though doOutput is still set.
                if (body.isNotEmpty()) {
                    outputStream.use { os ->
                        os.write(body.toByteArray(Charsets.UTF_8))
                        os.flush()
                    }
                }
                // Unlike getString, a non-2xx status does not throw here. For example, a 404 with
                // a JSON error page returns that page as the result, so callers tell failure apart
                // only by its content.
                val stream = if (responseCode in 200..299) inputStream else errorStream
                // errorStream can be null when the server sent no body, which ends in an
                // IOException.
                stream?.bufferedReader()?.use { it.readText() } ?: throw IOException("No response body")
            } finally {
                disconnect()
            }
        }
    }

    companion object {
        /**
         * Built once per process on first use, so later Locale changes are not reflected. Hyphens
         * in the language tag become underscores, e.g. en-US gives en_US.
         */
        val userAgent by lazy {
            val version = "1.0.31"
            val versionCode = 746
            val libboxVersion = Libbox.version()
            var userAgent = "SFA/$version ($versionCode; sing-box $libboxVersion"
            val language = Locale.getDefault().toLanguageTag().replace("-", "_")
            userAgent += "; language $language"
            userAgent += ")"
            userAgent
        }
    }
}

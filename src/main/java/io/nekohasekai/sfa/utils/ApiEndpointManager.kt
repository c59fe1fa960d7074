package io.nekohasekai.sfa.utils

import android.util.Log
import io.nekohasekai.sfa.database.Settings
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves the effective API base URL at runtime via DNS TXT records read from
 * Cloudflare / Google / AliDNS DNS-over-HTTPS JSON gateways.
 */
object ApiEndpointManager {

    private const val TAG = "ApiEndpointManager"

    private const val TXT_DOMAIN = "a.endpoint-dns.example"
    private const val TXT_VALUE_PREFIX = "urls="

    // DoH providers, tried in order. The system property sfa.doh_endpoints (comma-separated)
    // replaces them, so that runs and tests resolve against this machine.
    private val DOH_ENDPOINTS = System.getProperty("sfa.doh_endpoints")?.split(',') ?: listOf(
        "https://dns.alidns.com/resolve",
        "https://cloudflare-dns.com/dns-query",
        "https://dns.google/resolve",
    )

    private const val CONNECT_TIMEOUT_MS = 5000
    private const val READ_TIMEOUT_MS = 5000
    private const val PROBE_CONNECT_TIMEOUT_MS = 2000
    private const val PROBE_READ_TIMEOUT_MS = 2000

    @Volatile
    private var cachedBaseUrl: String? = null
    /**
     * Coroutine Mutex is not reentrant, so refresh must not be called while it is already held.
     */
    private val mutex = Mutex()

    // URLs reported as bad through invalidate() during this process lifetime.
    // pickFirstAlive() skips them while any other candidate remains.
    // A concurrent set, since invalidate() adds from any thread while a refresh reads it on IO.
    private val failedUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // ── Pure helpers (unit-testable, no I/O) ────────────────────────────────

    internal fun normalizeBaseUrl(raw: String): String {
        val trimmed = raw.trim().trimEnd('/')
        return if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            trimmed
        } else {
            // Default to HTTPS when the scheme is missing.
            "https://$trimmed"
        }
    }

    private fun parseDohTxtResponse(body: String): List<String> {
        if (body.isBlank()) return emptyList()
        return try {
            val json = JSONObject(body)
            val status = json.optInt("Status", -1)
            // Only Status 0 (NOERROR) is accepted. A missing Status reads as -1 and is rejected.
            if (status != 0) {
                Log.w(TAG, "DoH returned non-zero Status=$status")
                return emptyList()
            }
            val answers = json.optJSONArray("Answer") ?: return emptyList()
            for (i in 0 until answers.length()) {
                val answer = answers.optJSONObject(i) ?: continue
                val type = answer.optInt("type")
                // Only TXT answers are read. The first one starting with the prefix wins, and
                // later records are ignored.
                if (type != 16) continue // 16 = TXT
                val data = answer.optString("data", "")
                val cleaned = stripSurroundingQuotes(data.trim())
                if (cleaned.startsWith(TXT_VALUE_PREFIX)) {
                    val urlsValue = cleaned.substring(TXT_VALUE_PREFIX.length)
                    return urlsValue.split(',')
                        .map { it.trim() }
                        .filter { it.isNotEmpty() }
                }
            }
            emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "parseDohTxtResponse failed for body=$body", e)
            emptyList()
        }
    }

    internal fun pickFirstAlive(candidates: List<String>): String? {
        // Skip known-failed candidates unless none are left; then retry them all.
        val fresh = candidates.filter { it.trimEnd('/') !in failedUrls }
        val ordered = if (fresh.isNotEmpty()) {
            fresh
        } else {
            Log.w(
                TAG,
                "All candidates previously failed, retrying full list: $candidates",
            )
            // failedUrls is not cleared here, so an all-failed list is retried in full on every
            // refresh.
            candidates
        }
        for (url in ordered) {
            if (probe(url)) return url
            Log.w(TAG, "Probe FAIL -> $url")
        }
        return null
    }

    private fun stripSurroundingQuotes(value: String): String {
        var result = value
        if (result.length >= 2 && result.first() == '"' && result.last() == '"') {
            result = result.substring(1, result.length - 1)
        }
        // Drop `" "` separators between quoted TXT segments.
        result = result.replace("\" \"", "")
        return result.trim()
    }

    // ── I/O helpers ─────────────────────────────────────────────────────────

    private fun probe(url: String): Boolean {
        val endpoint = try {
            // Probes the root, with exactly one trailing slash.
            URL(url.trimEnd('/') + "/")
        } catch (e: Exception) {
            Log.w(TAG, "Probe malformed url=$url: ${e.message}")
            return false
        }
        try {
            val connection = endpoint.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "HEAD"
                connection.connectTimeout = PROBE_CONNECT_TIMEOUT_MS
                connection.readTimeout = PROBE_READ_TIMEOUT_MS
                // Redirects are not followed, so a 3xx from this host is the answer instead of a
                // probe of another host.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
                val code = connection.responseCode
                // 405 / 501 mean HEAD is not supported; retry with GET below.
                if (code != HttpURLConnection.HTTP_BAD_METHOD && code != HttpURLConnection.HTTP_NOT_IMPLEMENTED) return true
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            // HEAD failed; fall through to GET.
        }
        // Some origins disallow HEAD; any GET response counts as reachable.
        return try {
            val connection = endpoint.openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = PROBE_CONNECT_TIMEOUT_MS
                connection.readTimeout = PROBE_READ_TIMEOUT_MS
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
                // Reading responseCode sends the request. The code itself is ignored: any response
                // means reachable, and only an exception (timeout, refused connection) yields
                // false.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    internal fun queryTxtViaDoH(endpoint: String, domain: String): List<String> {
        val query = "?name=${URLEncoder.encode(domain, "UTF-8")}&type=TXT"
        val url = URL("$endpoint$query")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Accept", "application/dns-json")
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.doInput = true

            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()

            // A non-2xx body is read and then discarded, so any HTTP error gives an empty list.
            return if (code in 200..299) parseDohTxtResponse(body) else emptyList()
        } finally {
            connection.disconnect()
        }
    }

    // ── Public surface ──────────────────────────────────────────────────────

    /**
     * Returns the last resolved base URL, else the persisted one, else an
     * empty string. Never triggers network I/O.
     */
    fun getBaseUrl(): String = cachedBaseUrl
        ?: runCatching { Settings.apiBaseUrl }.getOrDefault("")

    /**
     * Returns the cached or persisted base URL; when neither exists, runs a
     * [refresh] first and then returns [getBaseUrl]. Callers that need to
     * force a re-resolution after a transport failure should invoke [forceRefresh].
     */
    suspend fun awaitBaseUrl(): String {
        // A persisted value is returned without being cached, so Settings is read again on every
        // call until a refresh succeeds.
        cachedBaseUrl?.let { return it }
        val persisted = runCatching { Settings.apiBaseUrl }
            .getOrDefault("")
        if (persisted.isNotEmpty()) {
            return persisted
        }
        refresh()
        // After a failed refresh this returns "", never an exception.
        return getBaseUrl()
    }

    /**
     * Returns the absolute URL for [path]. Absolute paths are returned
     * unchanged; relative ones are appended to [getBaseUrl].
     */
    fun buildUrl(path: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path
        }
        // With an empty base, the result is just the slashed path: "v1/x" becomes "/v1/x".
        val base = getBaseUrl().trimEnd('/')
        val slashed = if (path.startsWith("/")) path else "/$path"
        return "$base$slashed"
    }

    /**
     * Drops the cached base URL and refreshes it. Remembers [stale] (by
     * trimmed-slash form) in [failedUrls] so the next [refresh] tries any
     * other candidate first.
     */
    suspend fun forceRefresh(stale: String? = null): Result<String> {
        invalidate(stale)
        return refresh()
    }

    /**
     * Clears the in-memory cache AND its persisted copy when [stale] is null
     * or matches the current value. Also records [stale] as "known failed"
     * so the next [refresh] prefers a fresh candidate.
     */
    fun invalidate(stale: String? = null) {
        val before = cachedBaseUrl
            ?: runCatching { Settings.apiBaseUrl }.getOrDefault("")
        // A stale value that is empty or only slashes (for example "/") becomes null and triggers
        // an unconditional wipe.
        val staleNorm = stale?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        if (staleNorm != null) {
            // Recorded even when it does not match the current URL, so later refreshes still skip
            // it.
            failedUrls.add(staleNorm)
        }
        // Only wipe when no stale URL was given (unconditional invalidation)
        // or the stale URL matches the current one.
        val shouldWipe = staleNorm == null ||
            staleNorm == before.trimEnd('/')
        if (shouldWipe) {
            Log.w(TAG, "Invalidating baseUrl=$before (bad=$staleNorm)")
            cachedBaseUrl = null
            // The persisted copy is cleared too. Otherwise awaitBaseUrl would keep returning it
            // without refreshing.
            runCatching { Settings.apiBaseUrl = "" }
                .onFailure { Log.w(TAG, "Reset apiBaseUrl failed", it) }
        }
    }

    /**
     * Resolves a new base URL from DNS TXT records. The DoH lookups run under
     * `withContext(Dispatchers.IO)` so the call is safe to invoke from a
     * main-thread coroutine. A Mutex serialises concurrent refresh attempts.
     */
    suspend fun refresh(): Result<String> {
        mutex.withLock {
            // Re-checked under the lock so callers that queued behind a running refresh return its
            // result instead of repeating the DNS lookups and probes.
            cachedBaseUrl?.let { return Result.success(it) }

            // The lock stays held for the whole resolution, including every probe. Each provider
            // can take up to 10 s (5 s connect plus 5 s read), and each candidate up to 8 s (2 s +
            // 2 s for HEAD, then again for GET).
            return withContext(Dispatchers.IO) {
                val errors = mutableListOf<String>()

                // Query each DoH provider in turn.
                for (endpoint in DOH_ENDPOINTS) {
                    try {
                        val rawUrls = queryTxtViaDoH(endpoint, TXT_DOMAIN)
                        if (rawUrls.isEmpty()) {
                            errors.add("$endpoint -> empty")
                            continue
                        }
                        val candidates = rawUrls.map { normalizeBaseUrl(it) }

                        val alive = pickFirstAlive(candidates)
                        if (alive != null) {
                            // The cache is set before persisting, so a failed write to Settings
                            // still returns success.
                            cachedBaseUrl = alive
                            runCatching { Settings.apiBaseUrl = alive }
                                .onFailure { Log.w(TAG, "Persist apiBaseUrl failed", it) }
                            return@withContext Result.success(alive)
                        }

                        val msg = "All candidates unreachable: $candidates"
                        Log.w(TAG, msg)
                        errors.add("$endpoint -> $msg")
                    } catch (e: Exception) {
                        Log.w(TAG, "DoH query via $endpoint failed: ${e.message}")
                        errors.add("$endpoint -> ${e.javaClass.simpleName}: ${e.message}")
                    }
                }

                val finalMsg = "All DoH endpoints failed: ${errors.joinToString("; ")}"
                Log.e(TAG, finalMsg)
                Result.failure(Exception(finalMsg))
            }
        }
    }
}

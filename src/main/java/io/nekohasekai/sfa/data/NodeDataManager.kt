/*
 * Fetches the signed-in user's proxy configuration as JSON, turns its outbounds into VpnNode
 * objects, and keeps nodes and per-tag latencies in one SharedPreferences file. fetchConfigFromApi
 * first waits for the API base URL, then asks the subscribe endpoint for data.subscribe_url and
 * decrypts it, expecting the full config. If that gives no JSON object, it repeats the same
 * request, treats the decrypted value as a download URL, and fetches the config from it. If that
 * also fails, it reads a bundled asset. Each request builds a new OkHttpClient that checks
 * certificates against the system trust store and sends an "os" header. The token comes from
 * Settings, preferring the manual account.
 */
package io.nekohasekai.sfa.data

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.database.VpnNode
import io.nekohasekai.sfa.utils.ApiEndpointManager
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.MessageDigest
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only the Context and no mutable fields, so instances share state only through Settings and
 * the "node_cache" preferences file. Network methods use OkHttp's blocking execute(), including
 * the suspend ones, so callers must invoke them off the Android main thread.
 */
class NodeDataManager(private val context: Context) {

    companion object {
        private const val TAG = "NodeDataManager"
        private const val CACHE_PREFS_NAME = "node_cache"
        /**
         * Both cache keys live in the same preferences file. Saving nodes never touches the
         * latency entry, and saving latencies never touches the node entry.
         */
        private const val CACHE_KEY_NODES = "nodes_json"
        private const val CACHE_KEY_NODE_LATENCIES = "node_latencies_json"
        // 本地配置文件名
        private const val LOCAL_CONFIG_FILE = "demo_nodes.json"
        // 订阅地址解密密钥
        private const val SUBSCRIBE_URL_SECRET = "YOUR_SUBSCRIBE_URL_SECRET"
    }

    /**
     * 系统默认的证书校验（服务器证书须由系统信任的 CA 签发）
     */
    private fun getSystemTrustManagers(): Array<TrustManager> {
        // Passing a null KeyStore to init makes the factory use the platform's installed CA
        // certificates as trust anchors.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        return factory.trustManagers
    }
    
    /**
     * 解密订阅接口返回的 subscribe_url（v1. 格式，AES-256-CBC + Base64，密钥 SHA-256(secret)）。
     */
    private fun decryptSubscribeUrl(encrypted: String): String {
        // Values without the "v1." prefix, including the empty string, are returned unchanged. A
        // plain value therefore passes through both callers as if it had been decrypted.
        if (encrypted.isEmpty() || !encrypted.startsWith("v1.")) return encrypted
        return try {
            // substring(3) drops exactly the three characters of "v1.", leaving only the Base64
            // text.
            val b64 = encrypted.substring(3)
            val payload = Base64.decode(b64, Base64.DEFAULT)
            // The layout is a 16-byte IV followed by ciphertext, so at least one ciphertext byte
            // is required. For example, a 48-byte payload splits into a 16-byte IV and 32 bytes,
            // which is two AES blocks.
            if (payload.size <= 16) throw IllegalArgumentException("invalid payload")
            val iv = payload.copyOfRange(0, 16)
            val cipherText = payload.copyOfRange(16, payload.size)
            // SHA-256 always yields 32 bytes, which makes the SecretKeySpec an AES-256 key
            // whatever the length of the secret constant.
            val keyBytes = MessageDigest.getInstance("SHA-256").digest(SUBSCRIBE_URL_SECRET.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
            // doFinal strips the PKCS5 padding. A wrong key or corrupted data usually ends here
            // with a padding exception, which the catch below handles.
            String(cipher.doFinal(cipherText), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "解密订阅地址失败: ${e.message}", e)
            // On any failure the original "v1." string is returned.
            // fetchConfigFromSubscribeDirectly then rejects it because it is not JSON, while
            // fetchSubscribeUrl passes it on as if it were a URL.
            encrypted
        }
    }
    
    /**
     * 获取校验证书与主机名的 OkHttpClient
     */
    private fun getOkHttpClient(): OkHttpClient {
        try {
            val trustManagers = getSystemTrustManagers()
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, trustManagers, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            
            // The first trust manager is cast to X509TrustManager because OkHttp's
            // sslSocketFactory overload needs one alongside the socket factory. The default
            // hostname verifier adds the name check on top of the certificate check.
            return OkHttpClient.Builder()
                .sslSocketFactory(sslSocketFactory, trustManagers[0] as X509TrustManager)
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor { chain ->
                    val request = chain.request().newBuilder()
                        .header("os", "android")
                        .build()
                    // The interceptor sets "os: android" on every request made through this
                    // client, including the download from the decrypted subscription URL.
                    chain.proceed(request)
                }
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "创建OkHttpClient失败", e)
            // Setup errors are rethrown wrapped in a RuntimeException. Every network method calls
            // this inside its own catch (Exception), so the error becomes that method's null or
            // fallback result.
            throw RuntimeException(e)
        }
    }
    
    /**
     * 获取 User-Agent
     */
    private fun getUserAgent(): String {
        var version: String? = "1.0.0"
        try {
            version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
        }
        
        val androidVersion = Build.VERSION.RELEASE
        val supportedAbis = Build.SUPPORTED_ABIS
        val arch = supportedAbis.firstOrNull() ?: "unknown"
        val brand = Build.MANUFACTURER + " " + Build.MODEL
        val deviceName = brand.trim()
        
        // 尝试获取 sing-box 版本（如果 Libbox 可用）
        val singboxVersion = try {
            Libbox.version() ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
        
        val language = Locale.getDefault().toLanguageTag()
        
        return "SFA/$version (Android $androidVersion $arch; $deviceName; sing-box $singboxVersion; language $language)"
    }
    
    /**
     * 获取用户 token（从配置中读取）
     */
    private fun getUserToken(): String {
        // A manual token is used only while userLoggedIn is true. An automatic token is used
        // whenever it is non-empty.
        val manualAccount = Settings.manualAccount
        val autoAccount = Settings.autoAccount
        
        // 优先使用手动登录的账号
        if (manualAccount.userLoggedIn && manualAccount.userToken.isNotEmpty()) {
            return manualAccount.userToken
        }
        
        // 降级使用自动鉴权的账号
        if (autoAccount.userToken.isNotEmpty()) {
            return autoAccount.userToken
        }
        
        // An empty string means "no token". Every caller checks isEmpty() and gives up before
        // making any request.
        return ""
    }
    
    // 获取订阅接口 URL（运行时动态获取）
    private val SUBSCRIBE_API_URL: String
        get() = ApiEndpointManager.getBaseUrl() + "/api/v1/user/getSubscribe"
    
    /**
     * 【旧方式】从API地址获取配置JSON
     * 用于降级兼容
     */
    private fun fetchConfigFromApiOld(): String {
        // This path always issues two requests: one to the subscribe endpoint for the URL, and one
        // to the URL itself.
        val subscribeUrl = fetchSubscribeUrl()
        
        if (subscribeUrl.isNullOrEmpty()) {
            Log.w(TAG, "[旧方式] 未获取到订阅地址，直接降级到本地文件")
            // loadLocalConfig rethrows its errors, so this fallback can still throw when the asset
            // cannot be read.
            return loadLocalConfig()
        }
        
        // fetched becomes null on a non-2xx status, an empty body, a body that is not a JSON
        // object, or any exception. Each of these leads to the local file.
        val fetched = try {
            val client = getOkHttpClient()
            // This request identifies itself with User-Agent "sing-box" and no token, so the
            // subscription URL alone selects the content.
            val request = Request.Builder()
                .url(subscribeUrl)
                .addHeader("User-Agent", "sing-box")
                .addHeader("Accept", "*/*")
                .addHeader("Connection", "keep-alive")
                .get()
                .build()

            val response = client.newCall(request).execute()
            // use closes the response on every path out of the block, including the return@use
            // branches.
            response.use {
                val responseCode = it.code
                
                if (!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No error details"
                    Log.e(TAG, "HTTP错误: $responseCode, 错误信息: $errorBody")
                    Log.w(TAG, "API 请求失败,降级到本地文件")
                    // return@use leaves only the use block with null, so control continues to the
                    // local-file fallback instead of leaving the method.
                    return@use null
                }

                val responseBody = it.body?.string() ?: ""
                if (responseBody.isEmpty()) {
                    Log.w(TAG, "API 返回空数据,降级到本地文件")
                    return@use null
                }
                
                // 验证返回的数据是否为有效的JSON
                if (isValidJson(responseBody)) {
                    // isValidJson accepts only a top-level JSON object. A body such as a JSON
                    // array or a Base64 link list is treated as invalid and also falls back.
                    responseBody
                } else {
                    Log.w(TAG, "API 返回的不是有效的JSON,降级到本地文件")
                    null
                }
            }
        } catch (e: Exception) {
            // Exceptions caught here include an unparseable URL. For example, an undecryptable
            // "v1." value reaches Request.Builder.url, which throws for it.
            Log.e(TAG, "API 请求异常: ${e.javaClass.simpleName}: ${e.message}", e)
            Log.w(TAG, "降级到本地文件")
            null
        }
        // 请求失败时读取本地文件
        return fetched ?: loadLocalConfig()
    }
    
    /**
     * 【新方式】直接从 subscribe 接口获取完整配置。
     * 成功时返回解密后的完整 JSON 字符串；
     * 失败时返回 null，由调用方降级到 fetchConfigFromApiOld。
     */
    private fun fetchConfigFromSubscribeDirectly(): String? {
        // Returning null here, or anywhere below, tells fetchConfigFromApi to try the two-request
        // path.
        val userToken = getUserToken()
        if (userToken.isEmpty()) {
            Log.w(TAG, "[新方式] 没有 token，无法获取订阅配置")
            return null
        }
        return try {
            val client = getOkHttpClient()
            val request = Request.Builder()
                .url(SUBSCRIBE_API_URL)
                .addHeader("usertoken", userToken)
                .addHeader("Accept", "application/json")
                .addHeader("Connection", "keep-alive")
                .get()
                .build()
            val response = client.newCall(request).execute()
            response.use {
                val responseCode = it.code
                if (!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No error details"
                    Log.e(TAG, "[新方式] 订阅接口 HTTP 错误: $responseCode, 错误信息: $errorBody")
                    // Because use is inline, this return exits the whole function with null, and
                    // use still closes the response first.
                    return null
                }
                val responseBody = it.body?.string() ?: ""
                if (responseBody.isEmpty()) {
                    Log.w(TAG, "[新方式] 订阅接口返回空数据")
                    return null
                }
                // A body that is not a JSON object throws JSONException here, and the outer catch
                // turns it into null.
                val json = JSONObject(responseBody)
                val dataObj = json.optJSONObject("data")
                if (dataObj == null) {
                    Log.w(TAG, "[新方式] data 对象为空")
                    return null
                }
                // A missing key and an explicit empty value both give "" and end the attempt.
                val encryptedUrl = dataObj.optString("subscribe_url", "")
                if (encryptedUrl.isEmpty()) {
                    Log.w(TAG, "[新方式] subscribe_url 为空")
                    return null
                }
                val decryptedJson = decryptSubscribeUrl(encryptedUrl)
                // This is where the two paths split. If subscribe_url decrypts to a JSON object,
                // it is the config. If it decrypts to anything else, such as an https URL, the old
                // path downloads from it.
                if (!isValidJson(decryptedJson)) {
                    Log.w(TAG, "[新方式] 解密后不是有效 JSON，将回退到旧方式")
                    return null
                }
                decryptedJson
            }
        } catch (e: Exception) {
            Log.e(TAG, "[新方式] 获取配置异常: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }

    /**
     * 从 subscribe 接口拉取并解密订阅地址（供旧方式使用）。
     */
    private fun fetchSubscribeUrl(): String? {
        // Sends the same request as fetchConfigFromSubscribeDirectly, so a failure there usually
        // repeats here.
        val userToken = getUserToken()
        if (userToken.isEmpty()) {
            Log.w(TAG, "没有 token，无法获取订阅地址")
            return null
        }
        return try {
            val client = getOkHttpClient()
            val request = Request.Builder()
                .url(SUBSCRIBE_API_URL)
                .addHeader("usertoken", userToken)
                .addHeader("Accept", "application/json")
                .addHeader("Connection", "keep-alive")
                .get()
                .build()
            val response = client.newCall(request).execute()
            response.use {
                val responseCode = it.code
                if (!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No error details"
                    Log.e(TAG, "订阅接口 HTTP 错误: $responseCode, 错误信息: $errorBody")
                    return null
                }
                val responseBody = it.body?.string() ?: ""
                if (responseBody.isEmpty()) {
                    Log.w(TAG, "订阅接口返回空数据")
                    return null
                }
                val json = JSONObject(responseBody)
                val dataObj = json.optJSONObject("data")
                if (dataObj == null) {
                    Log.w(TAG, "订阅接口返回的 data 对象为空")
                    return null
                }
                val encryptedUrl = dataObj.optString("subscribe_url", "")
                if (encryptedUrl.isEmpty()) {
                    Log.w(TAG, "订阅接口返回的 subscribe_url 为空")
                    return null
                }
                // The decrypted value is returned without checking that it is a URL. A bad value
                // surfaces later, when fetchConfigFromApiOld builds its request.
                val subscribeUrl = decryptSubscribeUrl(encryptedUrl)
                subscribeUrl
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取订阅地址异常: ${e.javaClass.simpleName}: ${e.message}", e)
            null
        }
    }
    
    /**
     * 验证字符串是否为有效的JSON
     */
    private fun isValidJson(jsonString: String): Boolean {
        // Only JSONException is caught, and a successful parse is thrown away; callers parse the
        // string again later.
        return try {
            JSONObject(jsonString)
            true
        } catch (e: JSONException) {
            false
        }
    }
    
    /**
     * 从本地文件读取配置
     */
    private fun loadLocalConfig(): String {
        return try {
            // The asset is read whole into one string, and use closes the reader even when reading
            // fails.
            context.assets.open(LOCAL_CONFIG_FILE).bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "读取本地配置数据失败: ${e.javaClass.simpleName}: ${e.message}", e)
            // Rethrowing leaves a missing or unreadable asset to the callers. It becomes the only
            // way fetchConfigFromApi and fetchNodes fail.
            throw e
        }
    }
    
    /**
     * 从API获取配置（支持降级到本地文件）。
     * 先直接由 subscribe 接口拿完整配置；
     * 失败时降级到旧方式（二次请求订阅地址）；再失败降级到本地文件。
     */
    suspend fun fetchConfigFromApi(): String {
        // The base URL must be ready before SUBSCRIBE_API_URL is read. Its getter concatenates the
        // current base URL on every access.
        ApiEndpointManager.awaitBaseUrl()
        
        // 新方式：直接从 subscribe 获取完整配置
        var fetched = fetchConfigFromSubscribeDirectly()
        // A non-null result is already known to be a JSON object, so it is returned without
        // further checks.
        if (fetched != null) {
            return fetched
        }
        
        Log.w(TAG, "[新方式] 失败，回退到旧方式（二次请求订阅地址）")
        // Every network error inside the old path is caught there, so an exception from this call
        // can come only from reading the local asset.
        return fetchConfigFromApiOld()
    }
    
    /**
     * 获取节点列表
     */
    suspend fun fetchNodes(): List<VpnNode> {
        // Errors from the local fallback and from parseNodes propagate to the caller unchanged.
        val jsonString = fetchConfigFromApi()
        return parseNodes(jsonString)
    }
    
    /**
     * 解析 JSON 字符串为节点列表
     */
    fun parseNodes(jsonString: String): List<VpnNode> {
        try {
            // The config must be a JSON object with an "outbounds" array. A missing array throws,
            // and the error is rethrown below.
            val jsonObject = JSONObject(jsonString)
            val outbounds = jsonObject.getJSONArray("outbounds")
            val nodes = mutableListOf<VpnNode>()
            
            // Every element must be a JSON object. A single non-object element makes getJSONObject
            // throw and aborts the whole parse.
            for (i in 0 until outbounds.length()) {
                val outbound = outbounds.getJSONObject(i)
                val tag = outbound.optString("tag", "")
                var type = outbound.optString("type", "")
                
                // hy / hy2 简写转换为完整类型名
                type = when (type.lowercase(Locale.ROOT)) {
                    "hy" -> "hysteria"
                    "hy2" -> "hysteria2"
                    else -> type
                }
                
                // A missing "server" gives "" and a missing "server_port" gives 0. Either one
                // keeps the outbound out of the result.
                val server = outbound.optString("server", "")
                val serverPort = outbound.optInt("server_port", 0)
                
                // 根据节点类型解析不同的字段
                val password: String
                
                // Hysteria 和 Hysteria2 使用 password 或 auth 字段
                val isHysteria = type.lowercase() == "hysteria" || type.lowercase() == "hysteria2"
                // optString falls back only when the key is absent or null. For example,
                // {"auth":"x"} gives "x", while {"password":"","auth":"x"} gives "".
                if (isHysteria) {
                    // Hysteria: 优先使用 password，如果没有则使用 auth
                    password = outbound.optString("password", outbound.optString("auth", ""))
                } else {
                    // 其他协议通常使用 password
                    password = outbound.optString("password", "")
                }
                
                // VMess 使用 uuid
                val uuid = outbound.optString("uuid", "")
                
                // 网络类型
                val network = outbound.optString("network", "tcp")
                
                // TLS 配置
                val tlsObj = outbound.optJSONObject("tls")
                // Without a "tls" object, TLS reads as disabled and not insecure, with an empty
                // server name.
                val tlsEnabled = tlsObj?.optBoolean("enabled", false) ?: false
                val tlsInsecure = tlsObj?.optBoolean("insecure", false) ?: false
                val tlsServerName = tlsObj?.optString("server_name", "") ?: ""
                
                // Transport 配置
                val transportObj = outbound.optJSONObject("transport")
                
                // 只显示支持的类型
                val securityTypes = listOf("trojan", "vless", "vmess", "shadowsocks", "ss", "hysteria", "hysteria2", "tuic", "anytls")
                // The check lowercases, but the stored type keeps its original case. For example,
                // "VLESS" passes and is saved as "VLESS", while "hy2" was already rewritten to
                // "hysteria2".
                val isSecurityProxy = securityTypes.contains(type.lowercase())
                
                // 过滤掉包含"剩余"和"过期"的节点（订阅流量/到期信息）
                val isSubscriptionInfo = tag.contains("剩余") || tag.contains("过期")
                
                // 过滤：必须有效的server和port，必须是安全代理类型，不能是订阅信息
                if (server.isNotEmpty() && serverPort > 0 && isSecurityProxy && !isSubscriptionInfo) {
                    // Outbounds with other types, such as selector or direct entries, are skipped.
                    // So are tags containing 剩余 or 过期. Order of the remaining outbounds is
                    // preserved.
                    nodes.add(
                        VpnNode(
                            tag = tag,
                            type = type, // 使用修正后的类型
                            server = server,
                            serverPort = serverPort,
                            password = password,
                            uuid = uuid,
                            network = network,
                            tlsEnabled = tlsEnabled,
                            tlsInsecure = tlsInsecure,
                            tlsServerName = tlsServerName,
                            transport = transportObj,
                            rawJson = outbound
                        )
                    )
                }
            }
            
            return nodes
        } catch (e: JSONException) {
            Log.e(TAG, "解析节点失败", e)
            // Only JSON errors are logged here before being rethrown to the caller.
            throw e
        }
    }
    
    /**
     * 获取订阅信息（用于弹窗显示），调用订阅接口拉取。
     */
    suspend fun fetchSubscribeInfo(): String? {
        // Waits for the base URL for the same reason fetchConfigFromApi does.
        ApiEndpointManager.awaitBaseUrl()
        
        // No request is sent without a token, and the caller gets null.
        val userToken = getUserToken()
        if (userToken.isEmpty()) {
            Log.w(TAG, "没有 token，无法获取订阅信息")
            return null
        }
        
        try {
            val client = getOkHttpClient()
            
            val request = Request.Builder()
                .url(SUBSCRIBE_API_URL)
                .addHeader("usertoken", userToken)
                .addHeader("Accept", "application/json")
                .addHeader("Connection", "keep-alive")
                .get()
                .build()
            
            // Like the other calls, this blocks the calling thread until the response arrives or a
            // 30-second timeout expires.
            val response = client.newCall(request).execute()
            response.use {
                val responseCode = it.code
                
                if (!it.isSuccessful) {
                    val errorBody = it.body?.string() ?: "No error details"
                    Log.e(TAG, "订阅接口 HTTP 错误: $responseCode, 错误信息: $errorBody")
                    return null
                }
                
                val responseBody = it.body?.string() ?: ""
                if (responseBody.isEmpty()) {
                    Log.w(TAG, "订阅接口返回空数据")
                    return null
                }
                
                // The raw body is returned without parsing or decryption, so subscribe_url inside
                // it stays in its encrypted "v1." form.
                return responseBody
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取订阅信息异常: ${e.javaClass.simpleName}: ${e.message}", e)
            return null
        }
    }
    
    /**
     * 保存节点列表到缓存
     */
    fun saveCachedNodes(nodes: List<VpnNode>) {
        try {
            // Each save replaces the whole stored list; nodes are never merged with earlier
            // entries.
            val prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
            val jsonArray = JSONArray()
            
            nodes.forEach { node ->
                val nodeJson = JSONObject().apply {
                    put("tag", node.tag)
                    put("type", node.type)
                    put("server", node.server)
                    put("server_port", node.serverPort)
                    put("password", node.password)
                    put("uuid", node.uuid)
                    put("network", node.network)
                    // The tls object is written only when TLS is enabled. A disabled node
                    // therefore reloads with insecure false and an empty server name, whatever it
                    // held before.
                    if (node.tlsEnabled) {
                        put("tls", JSONObject().apply {
                            put("enabled", node.tlsEnabled)
                            put("insecure", node.tlsInsecure)
                            put("server_name", node.tlsServerName)
                        })
                    }
                    // transport is stored as a nested object, but rawJson is stored as a string
                    // under "raw_json". loadCachedNodes reverses each form accordingly.
                    if (node.transport != null) {
                        put("transport", node.transport)
                    }
                    if (node.rawJson != null) {
                        put("raw_json", node.rawJson.toString())
                    }
                }
                jsonArray.put(nodeJson)
            }
            
            // apply() writes to disk asynchronously, while the in-memory preferences update at
            // once. A loadCachedNodes call right afterwards sees the new list.
            prefs.edit().putString(CACHE_KEY_NODES, jsonArray.toString()).apply()
        } catch (e: Exception) {
            // Errors are logged and swallowed, so a failed save leaves the previous cache in
            // place.
            Log.e(TAG, "保存节点缓存失败", e)
        }
    }
    
    /**
     * 从缓存加载节点列表
     */
    fun loadCachedNodes(): List<VpnNode> {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
            // When nothing has been cached yet, the result is an empty list, the same as on a read
            // failure.
            val cachedNodesJson = prefs.getString(CACHE_KEY_NODES, null) ?: return emptyList()
            
            val jsonArray = JSONArray(cachedNodesJson)
            val nodes = mutableListOf<VpnNode>()
            
            for (i in 0 until jsonArray.length()) {
                val nodeJson = jsonArray.getJSONObject(i)
                
                // 解析TLS配置
                val tlsObj = nodeJson.optJSONObject("tls")
                val tlsEnabled = tlsObj?.optBoolean("enabled", false) ?: false
                val tlsInsecure = tlsObj?.optBoolean("insecure", false) ?: false
                val tlsServerName = tlsObj?.optString("server_name", "") ?: ""
                
                // 解析Transport配置
                val transportObj = nodeJson.optJSONObject("transport")
                
                // 解析原始JSON
                val rawJsonStr = nodeJson.optString("raw_json", "")
                // A raw_json string that cannot be parsed yields a null rawJson instead of
                // dropping the node.
                val rawJson = try { if (rawJsonStr.isNotEmpty()) JSONObject(rawJsonStr) else null } catch (e: Exception) { null }
                
                // tag, type, server and server_port are read with throwing getters. One entry
                // missing any of them makes the catch below return an empty list for the whole
                // cache.
                nodes.add(
                    VpnNode(
                        tag = nodeJson.getString("tag"),
                        type = nodeJson.getString("type"),
                        server = nodeJson.getString("server"),
                        serverPort = nodeJson.getInt("server_port"),
                        password = nodeJson.optString("password", ""),
                        uuid = nodeJson.optString("uuid", ""),
                        network = nodeJson.optString("network", "tcp"),
                        tlsEnabled = tlsEnabled,
                        tlsInsecure = tlsInsecure,
                        tlsServerName = tlsServerName,
                        transport = transportObj,
                        rawJson = rawJson
                    )
                )
            }
            
            return nodes
        } catch (e: Exception) {
            Log.e(TAG, "加载节点缓存失败", e)
            return emptyList()
        }
    }
    
    /**
     * 保存节点测速缓存
     */
    fun saveCachedNodeLatencies(latencies: Map<String, Int>) {
        try {
            // Latencies are keyed by tag, so two nodes sharing a tag share one entry. Saving
            // replaces every stored entry.
            val prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
            val jsonObject = JSONObject()
            
            latencies.forEach { (tag, latency) ->
                jsonObject.put(tag, latency)
            }
            
            // Like the node cache, this is written asynchronously with apply() and overwrites the
            // previous map.
            prefs.edit().putString(CACHE_KEY_NODE_LATENCIES, jsonObject.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "保存节点测速缓存失败", e)
        }
    }
    
    /**
     * 加载节点测速缓存
     */
    fun loadCachedNodeLatencies(): Map<String, Int> {
        try {
            val prefs = context.getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE)
            // A missing entry yields an empty map, the same result as a parse failure.
            val cachedLatenciesJson = prefs.getString(CACHE_KEY_NODE_LATENCIES, null) ?: return emptyMap()
            
            val jsonObject = JSONObject(cachedLatenciesJson)
            
            // Each stored value is read with optInt, which gives -2 when a value cannot be read as
            // an int. Every stored tag therefore appears in the result.
            return buildMap {
                jsonObject.keys().forEach { tag ->
                    val latency = jsonObject.optInt(tag, -2)
                    put(tag, latency)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "加载节点测速缓存失败", e)
            // Corrupt JSON is logged and treated as an empty cache instead of being thrown to the
            // caller.
            return emptyMap()
        }
    }
}

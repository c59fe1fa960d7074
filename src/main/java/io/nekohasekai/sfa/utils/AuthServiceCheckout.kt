/*
 * Places a checkout for an existing trade number with a chosen payment type and returns the
 * payment link from the server's reply. After awaiting the base URL, it POSTs a JSON body of
 * trade_no and type, with the same token, platform and device id headers as the order check. It
 * then parses whichever stream matches the status. Success here is code "1", or no code with a 2xx
 * status, unlike the "000000" used for order checks and home config. Both the success value and
 * CheckoutException carry the raw response text. Other exceptions are returned as plain failures.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.Settings
import io.nekohasekai.sfa.utils.AuthService.CheckoutException
import io.nekohasekai.sfa.utils.AuthService.CheckoutResponse
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 结账下单
 */
suspend fun checkout(tradeNo: String, type: String, userToken: String): Result<CheckoutResponse> = withContext(Dispatchers.IO) {
        ApiEndpointManager.awaitBaseUrl()
    try {
        val requestData = JSONObject().apply {
            put("trade_no", tradeNo)
            put("type", type)
        }
        
        val jsonString = requestData.toString()
        val url = URL(AuthService.CHECKOUT_URL)
        val connection = url.openConnection() as HttpURLConnection
        
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            
            val deviceId = Settings.deviceId
            if (deviceId.isNotEmpty()) {
                connection.setRequestProperty("device_id", deviceId)
            }
            
            connection.doOutput = true
            connection.doInput = true
            
            // The body must be written before responseCode is read, because reading the status
            // sends the request; use closes the stream even if the write throws.
            connection.outputStream.use { os ->
                val bytes = jsonString.toByteArray(Charsets.UTF_8)
                os.write(bytes)
                os.flush()
            }

            val responseCode = connection.responseCode
            
            val inputStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            
            val response = inputStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")
            
            val jsonResponse = JSONObject(response)
            val code = jsonResponse.optString("code", "")
            val msg = jsonResponse.optString("msg", jsonResponse.optString("message", null))
            // data 可能是对象也可能是字符串，需要兼容处理
            val dataObj = jsonResponse.optJSONObject("data")
            // dataStr is non-null only when data is a string: a missing key falls back to null,
            // and an object leaves it null because dataObj covers that case.
            val dataStr = if (!jsonResponse.has("data") || jsonResponse.get("data") is String)
                jsonResponse.optString("data", null) else null
            
            // The link is looked for first in data, then at the top level, under both "payurl" and
            // "pay_url". Empty strings are skipped, so payUrl is null when all four lookups are
            // empty.
            val payUrl = dataObj?.optString("payurl", "")?.takeIf { it.isNotEmpty() }
                ?: dataObj?.optString("pay_url", "")?.takeIf { it.isNotEmpty() }
                ?: jsonResponse.optString("payurl", "").takeIf { it.isNotEmpty() }
                ?: jsonResponse.optString("pay_url", "").takeIf { it.isNotEmpty() }
            
            // 移除 msg 中的错误码前缀（如 "[1006]"）
            val cleanMsg = msg?.replace(Regex("^\\[\\d+\\]\\s*"), "")

            // On success the message loses its leading bracketed code, so "[1006] Paid" becomes
            // "Paid". The failure branch keeps the original msg and adds the "[code]" prefix
            // itself.
            if (code == "1" || (code.isEmpty() && responseCode in 200..299)) {
                Result.success(CheckoutResponse(true, cleanMsg, payUrl, response))
            } else {
                // 提取错误信息：优先顶层 msg，再 data.msg、data.message、data.error，再顶层 error 和字符串形式的 data
                val errorMsg = if (!msg.isNullOrEmpty()) msg
                    else dataObj?.optString("msg", "")?.takeIf { it.isNotEmpty() }
                    ?: dataObj?.optString("message", "")?.takeIf { it.isNotEmpty() }
                    ?: dataObj?.optString("error", "")?.takeIf { it.isNotEmpty() }
                    ?: jsonResponse.optString("error", "")?.takeIf { it.isNotEmpty() }
                    ?: dataStr?.takeIf { it.isNotEmpty() }
                android.util.Log.e("AuthService", "Checkout failed with code $code: $errorMsg")
                // The raw response goes into the exception, so a caller can read server fields
                // that are not mapped here.
                Result.failure(CheckoutException("[$code] $errorMsg", response))
            }
        } finally {
            connection.disconnect()
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Checkout error", e)
        Result.failure(e)
    }
}

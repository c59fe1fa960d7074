/*
 * Creates an order by POSTing plan_id, period and an optional coupon_code over an
 * HttpURLConnection whose headers carry the user token and, if known, the device id. The reply is
 * read from the input stream on a 2xx status and from the error stream otherwise. Each field is
 * logged, and the reply is checked for the "000000" code. On success, the order id and trade
 * number are taken from the top level or from "data" and returned together with the raw body. Any
 * exception is logged and returned as Result.failure.
 */
package io.nekohasekai.sfa.utils

import io.nekohasekai.sfa.database.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 保存订单
 */
internal suspend fun saveOrder(
    planId: Int,
    period: String,
    couponCode: String,
    userToken: String
): Result<AuthService.SaveOrderResponse> = withContext(Dispatchers.IO) {
    // This call comes before the try, so its exceptions propagate rather than becoming
    // Result.failure.
    ApiEndpointManager.awaitBaseUrl()
    try {
        val requestBody = JSONObject().apply {
            put("plan_id", planId)
            put("period", period)
            if (couponCode.isNotEmpty()) {
                put("coupon_code", couponCode)
            }
        }.toString()

        val url = URL(AuthService.SAVE_ORDER_URL)
        val connection = url.openConnection() as HttpURLConnection

        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("User-Agent", HTTPClient.userAgent)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("os", "android")
            connection.setRequestProperty("usertoken", userToken)
            // device_id header, only when a device id is known
            Settings.deviceId.takeIf { it.isNotEmpty() }?.let { id ->
                connection.setRequestProperty("device_id", id)
            }

            connection.doOutput = true
            connection.doInput = true

            // Write request body
            connection.outputStream.use { os ->
                os.write(requestBody.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // Get response code
            val responseCode = connection.responseCode

            // Get response body
            val responseStream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // errorStream can be null for an error status with no body; the elvis below turns
                // that into an IOException, which the outer catch returns as a failure.
                connection.errorStream
            }

            val responseBody = responseStream?.bufferedReader()?.use { it.readText() }
                ?: throw IOException("No response body")

            val jsonResponse = JSONObject(responseBody)

            // Print all fields in response
            android.util.Log.d("AuthService", "Save order response fields:")
            jsonResponse.keys().forEach { key ->
                val value = jsonResponse.opt(key)
                android.util.Log.d("AuthService", "  $key = $value")
            }

            // Check response code
            val code = jsonResponse.optString("code", "")
            // Extract message from various possible fields
            var message: String? = jsonResponse.optString("msg", jsonResponse.optString("message", null))

            // Check if request failed; without a code, a non-2xx HTTP status counts as failure
            if (code != "000000" && (code.isNotEmpty() || responseCode !in 200..299)) {
                // This is reached when the code is non-empty and not "000000", or empty with a
                // non-2xx status. For example, HTTP 500 without a code gives "[] message", while
                // HTTP 200 without a code, or code "000000" at any status, goes on to success.
                val errorMsg = message ?: "Unknown error"
                android.util.Log.e("AuthService", "Save order failed with code $code: $errorMsg")
                return@withContext Result.failure(Exception("[$code] $errorMsg"))
            }

            // "data" may be an object holding order info or a plain string
            val dataObj = jsonResponse.opt("data")
            // At most one of these casts succeeds; both are null when data is absent, a number or
            // an array.
            val dataJsonObj = dataObj as? JSONObject
            val dataString = dataObj as? String

            if (dataJsonObj != null) {
                android.util.Log.d("AuthService", "Data object fields:")
                dataJsonObj.keys().forEach { key ->
                    val value = dataJsonObj.opt(key)
                    android.util.Log.d("AuthService", "  $key = $value")
                }
            }

            // Get order_id
            val orderId = jsonResponse.optString("order_id", "").takeIf { it.isNotEmpty() }
                ?: dataJsonObj?.optString("order_id", "")

            // Get trade_no; a string "data" field is used as the trade number
            val tradeNo = dataString
                ?: jsonResponse.optString("trade_no", "").takeIf { it.isNotEmpty() }
                ?: dataJsonObj?.optString("trade_no", "")
                ?: orderId

            // tradeNo is chosen in this order: a string data, then top-level trade_no, then
            // data.trade_no, then orderId. A present data object yields "" rather than null from
            // optString, so orderId is reached only when data is neither an object nor a string.
            // orderId is null only in that case and when there is no top-level order_id.
            android.util.Log.d("AuthService", "Extracted order info: orderId=$orderId, tradeNo=$tradeNo")

            // Strip a leading "[code]" prefix from the message
            message = message?.replace(Regex("^\\[\\d+\\]\\s*"), "")

            // success is always true on this path; message has its "[digits]" prefix stripped, and
            // rawResponse holds the unparsed body.
            Result.success(
                AuthService.SaveOrderResponse(
                    success = true,
                    message = message,
                    orderId = orderId,
                    tradeNo = tradeNo,
                    rawResponse = responseBody
                )
            )
        } finally {
            // This also runs after the early return inside the try, so the failure path releases
            // the connection too.
            connection.disconnect()
        }
    } catch (e: Exception) {
        android.util.Log.e("AuthService", "Save order error", e)
        Result.failure(e)
    }
}

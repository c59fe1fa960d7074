/*
 * Resumes payment for an existing order. continuePayment asks AuthService to check out the trade
 * and posts the result to mainHandler, where either the success handler or the error handler runs.
 * Both handlers echo the server's raw response into the WebView console through
 * logCheckoutResponse or console.log. They open any payment URL in an external ACTION_VIEW
 * activity and then ask the page to show its success modal for fragment.currentTradeNo. When there
 * is no URL to open, the user sees a toast and the page's resetPayButton is called. The two public
 * wrappers at the end let dispatchers call the private handlers, passing the bridge last.
 */
package io.nekohasekai.sfa.ui.main

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import io.nekohasekai.sfa.utils.AuthService
import org.json.JSONObject

/**
 * 继续支付：调用服务端 checkout 接口
 */
internal suspend fun MyFragment.MyPageBridge.continuePayment(
    tradeNo: String,
    method: String,
    token: String,
) {
    // The call suspends for the request, and its Result is unwrapped here. Both handlers are
    // posted to mainHandler rather than run in place, because they call WebView and Toast methods.
    AuthService.checkout(token = token, tradeNo = tradeNo, method = method)
        .onSuccess { response ->
            mainHandler.post { handleCheckoutResponse(response) }
        }.onFailure { e ->
            mainHandler.post { handleCheckoutError(e) }
        }
}

/**
 * 处理继续支付成功，打开支付页面
 */
private fun MyFragment.MyPageBridge.handleCheckoutResponse(response: AuthService.CheckoutResponse) {
    // A missing raw response becomes "{}", so the page still gets a parseable empty object.
    val rawResponse = response.rawResponse ?: "{}"
    val payUrl = response.payUrl.orEmpty()
    
    // 在 WebView 中执行 JavaScript 打印服务端返回的数据
    val rawResponseJson = org.json.JSONObject.quote(rawResponse)
    // JSONObject.quote turns the raw text into a double-quoted string literal with its quotes and
    // control characters escaped. The script parses that string in the page. A body that is not
    // JSON lands in the catch, which prints it unparsed.
    val script = """
        (function() {
            try {
                var responseStr = $rawResponseJson;
                var response = JSON.parse(responseStr);
                if (typeof logCheckoutResponse === 'function') {
                    logCheckoutResponse(response);
                } else {
                    console.log('========== 继续支付接口返回信息 ==========');
                    console.log(response);
                    console.log('===========================================');
                }
            } catch (e) {
                console.error('解析继续支付接口响应失败:', e);
                console.log('原始响应:', $rawResponseJson);
            }
        })();
    """.trimIndent()
    fragment.binding.myWebView.evaluateJavascript(script, null)
    
    // AuthService has already resolved payUrl, and orEmpty maps null to "". An empty string means
    // there is nothing to open and sends control to the else branch.
    if (payUrl.isNotEmpty()) {
        try {
            // 打开支付链接
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
            // startActivity throws ActivityNotFoundException when no app handles the URL. The
            // catch below turns that into a log entry and a long toast, and the modal script is
            // then skipped.
            context.startActivity(intent)
            Toast.makeText(context, "正在打开支付页面...", Toast.LENGTH_SHORT).show()
            
            // 继续支付后也显示支付成功弹窗
            val tradeNo = fragment.currentTradeNo
            if (tradeNo.isNotEmpty()) {
                val tradeNoJson = org.json.JSONObject.quote(tradeNo)
                // If showPaymentSuccessModal is not defined yet, the script retries once after 500
                // ms and does nothing if it is still missing.
                val script = """
                    (function() {
                        try {
                            var tradeNo = $tradeNoJson;
                            console.log('显示支付成功弹窗，tradeNo:', tradeNo);
                            if (typeof showPaymentSuccessModal === 'function') {
                                showPaymentSuccessModal(tradeNo);
                            } else {
                                // 如果函数还没加载，延迟执行
                                setTimeout(function() {
                                    if (typeof showPaymentSuccessModal === 'function') {
                                        showPaymentSuccessModal(tradeNo);
                                    }
                                }, 500);
                            }
                        } catch (e) {
                            console.error('显示支付成功弹窗失败:', e);
                        }
                    })();
                """.trimIndent()
                fragment.binding.myWebView.evaluateJavascript(script, null)
            }
        } catch (e: Exception) {
            Log.e("MyPageBridge", "无法打开支付链接", e)
            Toast.makeText(context, "无法打开支付链接: ${e.message}", Toast.LENGTH_LONG).show()
        }
    } else {
        Log.e("MyPageBridge", "========== 继续支付成功但缺少支付URL ==========")
        Toast.makeText(context, "继续支付成功，但无法获取支付链接", Toast.LENGTH_LONG).show()
        // 重置支付按钮状态
        fragment.binding.myWebView.evaluateJavascript(
            "if (typeof resetPayButton === 'function') { resetPayButton(); }", 
            null
        )
    }
}

/**
 * 从原始响应中提取支付URL
 */
private fun findPayUrl(rawResponse: String): String {
    // Looks for the URL in four places in a fixed order: data.payurl, data.pay_url, top-level
    // payurl, then top-level pay_url. The first non-empty value wins. For example,
    // {"data":{"payurl":""},"pay_url":"u"} yields "u". Text that cannot be parsed is logged and
    // yields "".
    return try {
        val json = JSONObject(rawResponse)
        val data = json.optJSONObject("data")
        data?.optString("payurl", "")?.takeIf { it.isNotEmpty() }
            ?: data?.optString("pay_url", "")?.takeIf { it.isNotEmpty() }
            ?: json.optString("payurl", "").takeIf { it.isNotEmpty() }
            ?: json.optString("pay_url", "").takeIf { it.isNotEmpty() }
            ?: ""
    } catch (e: Exception) {
        Log.e("MyPageBridge", "解析 payUrl 失败", e)
        ""
    }
}

/**
 * 清理服务端错误消息
 * 移除错误码前缀，只返回错误信息
 * 例如: "[601] 订阅已过期" -> "订阅已过期"
 */
private fun cleanErrorMessage(error: Throwable): String {
    // A null message falls back to the default text. The pattern is anchored at the start, and \s*
    // allows zero spaces. So "[12]x" becomes "x", while "Pay [7] x" is left unchanged.
    val message = error.message ?: "支付失败"
    // 移除错误码前缀，如 "[601] " 或 "[602] " 等
    return message.replace(Regex("^\\[\\d+\\]\\s*"), "")
}

/**
 * 处理继续支付错误
 */
private fun MyFragment.MyPageBridge.handleCheckoutError(error: Throwable) {
    Log.e("MyPageBridge", "========== 继续支付失败 ==========")
    Log.e("MyPageBridge", "Error: ${error.message}", error)
    
    // 如果是 CheckoutException，尝试从中获取原始响应
    val rawResponse = (error as? AuthService.CheckoutException)?.rawResponse
    
    if (rawResponse != null) {
        // 尝试从响应中提取 payUrl
        val payUrl = findPayUrl(rawResponse)
        
        // 在 WebView 中执行 JavaScript 打印服务端返回的数据
        val rawResponseJson = org.json.JSONObject.quote(rawResponse)
        val script = """
            (function() {
                try {
                    var responseStr = $rawResponseJson;
                    var response = JSON.parse(responseStr);
                    if (typeof logCheckoutResponse === 'function') {
                        logCheckoutResponse(response);
                    } else {
                        console.log('========== 继续支付接口返回信息 ==========');
                        console.log(response);
                        console.log('===========================================');
                    }
                } catch (e) {
                    console.error('解析继续支付响应失败:', e);
                    console.log('原始响应:', $rawResponseJson);
                }
            })();
        """.trimIndent()
        fragment.binding.myWebView.evaluateJavascript(script, null)
        
        // 如果成功获取到支付链接，尝试打开
        if (payUrl.isNotEmpty()) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(payUrl))
                context.startActivity(intent)
                Toast.makeText(context, "正在打开支付页面...", Toast.LENGTH_SHORT).show()
                
                // 继续支付后也显示支付成功弹窗
                val tradeNo = fragment.currentTradeNo
                if (tradeNo.isNotEmpty()) {
                    val tradeNoJson = org.json.JSONObject.quote(tradeNo)
                    val scriptShowModal = """
                        (function() {
                            try {
                                var tradeNo = $tradeNoJson;
                                console.log('显示支付成功弹窗，tradeNo:', tradeNo);
                                if (typeof showPaymentSuccessModal === 'function') {
                                    showPaymentSuccessModal(tradeNo);
                                } else {
                                    // 如果函数还没加载，延迟执行
                                    setTimeout(function() {
                                        if (typeof showPaymentSuccessModal === 'function') {
                                            showPaymentSuccessModal(tradeNo);
                                        }
                                    }, 500);
                                }
                            } catch (e) {
                                console.error('显示支付成功弹窗失败:', e);
                            }
                        })();
                    """.trimIndent()
                    fragment.binding.myWebView.evaluateJavascript(scriptShowModal, null)
                }
            } catch (e: Exception) {
                Log.e("MyPageBridge", "无法打开支付链接", e)
                // 过滤错误消息：只显示错误信息，不显示错误码
                val userMessage = cleanErrorMessage(error)
                Toast.makeText(context, userMessage, Toast.LENGTH_LONG).show()
            }
        } else {
            // 即使没有支付链接，也显示错误信息（只显示错误消息，不显示错误码）
            val userMessage = cleanErrorMessage(error)
            Toast.makeText(context, userMessage, Toast.LENGTH_LONG).show()
            // 重置支付按钮状态
            fragment.binding.myWebView.evaluateJavascript(
                "if (typeof resetPayButton === 'function') { resetPayButton(); }", 
                null
            )
        }
    } else {
        // 过滤错误消息：只显示错误信息，不显示错误码
        val userMessage = cleanErrorMessage(error)
        // 如果连原始响应都没有，直接显示错误信息（只显示错误消息）
        Toast.makeText(context, userMessage, Toast.LENGTH_LONG).show()
        // 重置支付按钮状态
        fragment.binding.myWebView.evaluateJavascript(
            "if (typeof resetPayButton === 'function') { resetPayButton(); }", 
            null
        )
    }
}

/** The dispatchers' form of the two handlers: the result first, then the bridge. */
fun handleCheckoutResponse(response: AuthService.CheckoutResponse, bridge: MyFragment.MyPageBridge) =
    bridge.handleCheckoutResponse(response)

/**
 * Runs the handler on the calling thread. Unlike continuePayment, it does not post to mainHandler.
 */
fun handleCheckoutError(error: Throwable, bridge: MyFragment.MyPageBridge) = bridge.handleCheckoutError(error)

// A plain stand-in for the panel server (the sign-in and billing HTTP service), used by runs and tests.
// It is not a rebuild of the real service: it answers, on loopback, the endpoints the app calls, in the
// shape the app reads, from what each request carries and from state kept in memory (accounts, codes,
// orders, tickets, invites). It answers unpaid: no order is paid unless a test calls markOrderPaid.
package panelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class PanelServer {
    enum class ApkDownload { OK, SERVER_ERROR, CUT_SHORT }

    companion object {
        const val OK = "000000"
        const val COUPON_CODE = "SAVE20" // the one coupon that exists: 20 % off any plan
        const val COUPON_PERCENT = 20
        const val COMMISSION_PERCENT = 10 // paid to the inviter when an invitee's order is paid
        const val STATUS_UNPAID = 0
        const val STATUS_PAID = 1
        const val STATUS_CANCELLED = 3
        const val DEFAULT_DEVICE_LIMIT = 3
        const val APK_SIZE = 384 * 1024
        val PERIOD_MONTHS = linkedMapOf("month_price" to 1, "quarter_price" to 3, "half_year_price" to 6, "year_price" to 12)
        private val random = SecureRandom()
        private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        private fun now() = System.currentTimeMillis() / 1000
        private fun mask(email: String) = if (email.isEmpty()) "匿名用户" else email.replace(Regex("^(.).*(@.*)$"), "$1***$2")
    }

    class Plan(val id: Int, val name: String, val transferGb: Int, val deviceLimit: Int, val prices: Map<String, Long>)

    private class Account(val email: String, val password: String, val anonymous: Boolean, val invitedBy: Account?) {
        val uuid = UUID.randomUUID().toString()
        val token = hex(16)
        val inviteCode = hex(4).uppercase()
        var balance = 0L // cents
        var commission = 0L // cents
        var plan: Plan? = null
        var expiredAt = 0L
        val devices = linkedSetOf<String>()
    }

    private class Order(val tradeNo: String, val owner: Account, val plan: Plan, val period: String, val total: Long,
                        val discount: Long, val coupon: String?) {
        val createdAt = now()
        var status = STATUS_UNPAID
        var method = ""
    }

    private class Ticket(val id: Int, val owner: Account, val subject: String, val message: String, val amount: Long) {
        val createdAt = now()
    }

    private class CommissionLog(val id: Int, val inviter: Account, val invitee: Account, val order: Order, val amount: Long) {
        val createdAt = now()
    }

    private class Req(val method: String, val path: String, val ex: HttpExchange, val query: Map<String, String>, val json: JSONObject?) {
        fun header(name: String): String = ex.requestHeaders.getFirst(name).orEmpty()
        fun str(name: String): String = json?.opt(name)?.takeIf { it != JSONObject.NULL }?.toString() ?: query[name].orEmpty()
    }

    private class CutShort : RuntimeException("download cut short on purpose")

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8", val cutAt: Int = -1)

    val plans = listOf(
        Plan(1, "基础套餐", 100, 3, mapOf("month_price" to 1500L, "quarter_price" to 4000L, "half_year_price" to 7500L, "year_price" to 14000L)),
        Plan(2, "高级套餐", 300, 5, mapOf("month_price" to 3000L, "quarter_price" to 8500L, "year_price" to 30000L)),
        Plan(3, "年付特惠", 200, 2, mapOf("year_price" to 9900L)),
    )

    private val lock = Any()
    private val accounts = mutableListOf<Account>()
    private val emailCodes = mutableMapOf<String, String>()
    private val orders = mutableListOf<Order>()
    private val tickets = mutableListOf<Ticket>()
    private val commissionLogs = mutableListOf<CommissionLog>()
    private val pendingInvites = mutableMapOf<String, String>()
    private val profiles = mutableMapOf<String, String>()
    private val failures = mutableMapOf<String, Pair<Int, Reply>>()
    private var htmlAnswers = 0
    private var deviceLimitExceeded = false
    private var latest: Triple<Int, String, Boolean>? = null
    private var apkDownload = ApkDownload.OK
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("PanelServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1 at [port] (0: a free one) and returns the base URL. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ── Test switches ───────────────────────────────────────────────────────

    /** The last verification code sent to [email], or null. */
    fun emailCode(email: String): String? = synchronized(lock) { emailCodes[email.trim().lowercase()] }

    /** The token of the account registered with [email], or null. */
    fun token(email: String): String? = synchronized(lock) { accounts.find { it.email == email.trim().lowercase() }?.token }

    /** Marks an unpaid order paid: the owner gets the plan, the inviter the commission. False if none such. */
    fun markOrderPaid(tradeNo: String): Boolean = synchronized(lock) {
        val order = orders.find { it.tradeNo == tradeNo && it.status == STATUS_UNPAID } ?: return false
        order.status = STATUS_PAID
        val owner = order.owner
        owner.plan = order.plan
        owner.expiredAt = maxOf(owner.expiredAt, now()) + PERIOD_MONTHS.getValue(order.period) * 30L * 86400
        owner.invitedBy?.let { inviter ->
            val amount = order.total * COMMISSION_PERCENT / 100
            inviter.commission += amount
            commissionLogs += CommissionLog(commissionLogs.size + 1, inviter, owner, order, amount)
        }
        true
    }

    fun orderStatus(tradeNo: String): Int? = synchronized(lock) { orders.find { it.tradeNo == tradeNo }?.status }

    /** Offers a newer app version; [download] chooses how the APK download behaves. */
    fun setLatestVersion(versionCode: Int, versionName: String, force: Boolean = false, download: ApkDownload = ApkDownload.OK) =
        synchronized(lock) { latest = Triple(versionCode, versionName, force); apkDownload = download }

    fun clearLatestVersion() = synchronized(lock) { latest = null }

    /** While on, every account's online-device count is one past its limit. */
    fun setDeviceLimitExceeded(exceeded: Boolean) = synchronized(lock) { deviceLimitExceeded = exceeded }

    /** The next [times] answers under /api/ are an HTML page instead of JSON (0 stops it). */
    fun answerHtml(times: Int = 1) = synchronized(lock) { htmlAnswers = times }

    /** The next [times] requests to [path] (e.g. "/api/v1/user/info") get [status] with a JSON error body. */
    fun failNext(path: String, status: Int, message: String, code: String = status.toString(), times: Int = 1) =
        synchronized(lock) { failures[path] = times to fail(status, code, message) }

    fun clearFailures() = synchronized(lock) { failures.clear() }

    /** Sets the wallet and commission balances (in cents) of the account with this token or e-mail. */
    fun setBalances(tokenOrEmail: String, balanceCents: Long, commissionCents: Long): Boolean = synchronized(lock) {
        val a = accounts.find { it.token == tokenOrEmail || it.email == tokenOrEmail.lowercase() } ?: return false
        a.balance = balanceCents
        a.commission = commissionCents
        true
    }

    /** Records that a browser with [userAgent] opened [inviteCode]'s invite link; /api/v1/invite/get matches it. */
    fun setPendingInvite(userAgent: String, inviteCode: String) = synchronized(lock) { pendingInvites[userAgent] = inviteCode }

    /** Replaces the content served at /profiles/<name>.json. */
    fun setProfile(name: String, content: String) = synchronized(lock) { profiles[name] = content }

    // ── HTTP plumbing ───────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val query = parseForm(uri.rawQuery.orEmpty()).toMutableMap()
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            if (contentType.startsWith("application/x-www-form-urlencoded")) query += parseForm(body)
            val json = body.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }
            synchronized(lock) { route(Req(ex.requestMethod, uri.path, ex, query, json)) }
        } catch (e: Exception) {
            fail(500, "500", "服务器错误: ${e.message}")
        }
        try {
            if (ex.requestMethod == "HEAD") {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.responseHeaders.set("Content-Type", reply.type)
                if (reply.cutAt < 0) {
                    ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
                    ex.responseBody.write(reply.body)
                } else {
                    // Announces the full length (so a download reports progress) but sends a chunked body
                    // that stops early: throwing out of the handler drops the connection before the last
                    // chunk, and the client's read fails ("Premature EOF").
                    ex.responseHeaders.set("Content-Length", reply.body.size.toString())
                    ex.sendResponseHeaders(reply.status, 0)
                    ex.responseBody.write(reply.body, 0, reply.cutAt)
                    ex.responseBody.flush()
                    throw CutShort()
                }
            }
            ex.close()
        } catch (e: CutShort) {
            throw e
        } catch (_: Exception) {
            runCatching { ex.close() }
        }
    }

    private fun parseForm(s: String): Map<String, String> = s.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun json(status: Int, o: JSONObject) = Reply(status, o.toString().toByteArray())
    private fun ok(data: Any?, msg: String = "success", code: String = OK) =
        json(200, JSONObject().put("code", code).put("msg", msg).put("data", data ?: JSONObject.NULL))
    private fun fail(status: Int, code: String, msg: String) =
        json(status, JSONObject().put("code", code).put("msg", msg).put("message", msg))
    private fun text(s: String, type: String = "text/plain; charset=utf-8", status: Int = 200) = Reply(status, s.toByteArray(), type)
    private fun html(title: String, body: String) =
        text("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head><body>$body</body></html>", "text/html; charset=utf-8")

    private fun route(r: Req): Reply {
        val path = r.path
        failures[path]?.let { (left, reply) ->
            if (left <= 1) failures.remove(path) else failures[path] = (left - 1) to reply
            return reply
        }
        if (path.startsWith("/api/") && htmlAnswers > 0) {
            htmlAnswers--
            return html("502 Bad Gateway", "<h1>502 Bad Gateway</h1>")
        }
        return when {
            path == "/" -> text("panel stand-in")
            path == "/ip" -> text(r.ex.remoteAddress.address.hostAddress)
            path == "/dns-query" || path == "/resolve" -> dnsQuery(r)
            path == "/api/v1/auth/sendEmailVerify" -> sendEmailVerify(r)
            path == "/api/v1/auth/register" -> register(r)
            path == "/api/v1/auth/login" -> login(r)
            path == "/api/v1/auth/auto-register" -> autoRegister(r)
            path == "/api/v1/app/version" -> appVersion(r)
            path == "/api/v1/home/data" -> homeData()
            path == "/api/v1/invite/get" -> inviteGet(r)
            path == "/api/v1/user/plan/fetch" -> ok(JSONArray(plans.map { planJson(it) }))
            path.startsWith("/api/v1/") -> withAccount(r)
            path.startsWith("/sub/") -> subscription(path.removePrefix("/sub/"))
            path.startsWith("/profiles/") && path.endsWith(".json") -> profile(path.removePrefix("/profiles/").removeSuffix(".json"))
            path.startsWith("/download/") && path.endsWith(".apk") -> apk(path)
            // Answers with a few marker bytes and the file name instead of rule-set data.
            path.startsWith("/rules/") -> Reply(200, "SRS\u0001${path.substringAfterLast('/')}".toByteArray(), "application/octet-stream")
            path.startsWith("/pay/") -> payPage(path.removePrefix("/pay/"))
            path.startsWith("/page/") && path.endsWith(".png") -> Reply(200, png(), "image/png")
            path.startsWith("/page/") -> html(path.removePrefix("/page/"), "<h1>${path.removePrefix("/page/")}</h1>")
            else -> fail(404, "404", "Not found: $path")
        }
    }

    // ── Endpoints without a user token ──────────────────────────────────────

    private fun dnsQuery(r: Req): Reply {
        val name = r.str("name")
        if (name.isEmpty()) return json(200, JSONObject().put("Status", 1))
        val answers = JSONArray()
        if (r.str("type").equals("TXT", true) || r.str("type") == "16") {
            // Every name gets this same TXT answer pointing at this server, and other query types
            // get an empty answer list; no name is looked up, unlike a real DNS resolver.
            answers.put(JSONObject().put("name", "$name.").put("type", 16).put("TTL", 300).put("data", "\"urls=$baseUrl\""))
        }
        return json(200, JSONObject().put("Status", 0).put("Question", JSONArray().put(JSONObject().put("name", "$name.").put("type", 16)))
            .put("Answer", answers))
    }

    private fun validEmail(email: String) = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)

    private fun sendEmailVerify(r: Req): Reply {
        val email = r.str("email").trim().lowercase()
        if (!validEmail(email)) return fail(400, "1001", "邮箱格式不正确")
        // Keeps the six-digit code in memory and mails nothing, unlike a real verification
        // service; a test reads the code back with emailCode.
        emailCodes[email] = (100000 + random.nextInt(900000)).toString()
        return ok(true, "验证码已发送")
    }

    private fun accountAnswer(a: Account, msg: String) = ok(JSONObject().put("user_uuid", a.uuid)
        .put("user_type", if (a.anonymous) "anonymous" else "normal").put("email", a.email)
        .put("internal", JSONObject().put("token", a.token)).put("subscribe_url", "$baseUrl/sub/${a.token}"), msg)

    private fun register(r: Req): Reply {
        val email = r.str("email").trim().lowercase()
        val password = r.str("password")
        if (!validEmail(email)) return fail(400, "1001", "邮箱格式不正确")
        if (password.length < 6) return fail(400, "1002", "密码至少 6 位")
        if (r.json?.has("confirmPassword") == true && r.str("confirmPassword") != password) return fail(400, "1003", "两次密码不一致")
        if (accounts.any { it.email == email }) return fail(400, "1004", "该邮箱已注册")
        val code = emailCodes[email]
        if (code == null || r.str("verificationCode") != code) return fail(400, "1005", "邮箱验证码错误")
        val inviteCode = r.str("inviteCode")
        val inviter = if (inviteCode.isEmpty()) null else accounts.find { it.inviteCode == inviteCode }
            ?: return fail(400, "1006", "邀请码无效")
        emailCodes.remove(email)
        val a = Account(email, password, false, inviter).also { accounts += it }
        r.header("device_id").takeIf { it.isNotEmpty() }?.let { a.devices += it }
        return accountAnswer(a, "注册成功")
    }

    private fun login(r: Req): Reply {
        val email = r.str("email").trim().lowercase()
        val a = accounts.find { !it.anonymous && it.email == email && it.password == r.str("password") }
            ?: return fail(400, "1007", "邮箱或密码错误")
        r.header("device_id").takeIf { it.isNotEmpty() }?.let { a.devices += it }
        return accountAnswer(a, "登录成功")
    }

    private fun autoRegister(r: Req): Reply {
        val device = r.header("device_id")
        val a = accounts.find { it.anonymous && device.isNotEmpty() && device in it.devices }
            ?: Account("", "", true, null).also { accounts += it; if (device.isNotEmpty()) it.devices += device }
        return accountAnswer(a, "注册成功")
    }

    private fun appVersion(r: Req): Reply {
        val current = r.str("currentVersionCode").toIntOrNull() ?: 0
        val platform = r.str("platform").ifEmpty { "android" }
        val l = latest
        val data = JSONObject().put("platform", platform).put("needUpdate", false)
        if (l != null && l.first > current && platform.equals("android", true)) {
            val dir = when (apkDownload) { ApkDownload.OK -> ""; ApkDownload.SERVER_ERROR -> "error/"; ApkDownload.CUT_SHORT -> "cut/" }
            data.put("needUpdate", true).put("versionCode", l.first).put("versionName", l.second)
                .put("forceUpdate", if (l.third) 1 else 0).put("dialogTitle", "发现新版本 ${l.second}")
                .put("dialogContent", "版本 ${l.second} 已发布（当前版本号 $current）。")
                .put("downloadUrl", "$baseUrl/download/${dir}app-${l.first}.apk")
        }
        return ok(data)
    }

    private fun homeData(): Reply {
        val banners = JSONArray((1..2).map {
            JSONObject().put("id", it).put("title", "活动 $it").put("image", "$baseUrl/page/banner-$it.png").put("link", "$baseUrl/page/promo-$it")
        })
        val config = JSONObject().put("navigation_url", "$baseUrl/page/navigation").put("telegram_link", "$baseUrl/page/telegram")
            .put("telegram_business_link", "$baseUrl/page/business").put("popup_content", "欢迎使用")
            .put("launch_ad_image", "$baseUrl/page/launch-ad.png").put("launch_ad_link", "$baseUrl/page/launch-ad")
            .put("invite_page_content", "邀请好友注册，好友付款后可得 $COMMISSION_PERCENT% 佣金")
            .put("virtual_rate_enabled", "0").put("virtual_rate_start", "50").put("virtual_rate_end", "300")
        return ok(JSONObject().put("bannerList", banners).put("config", config))
    }

    private fun inviteGet(r: Req): Reply {
        val ua = r.str("userAgent")
        return ok(JSONObject().put("inviteCode", pendingInvites[ua] ?: pendingInvites[""] ?: ""))
    }

    private fun planJson(p: Plan) = JSONObject().put("id", p.id).put("name", p.name).put("transfer_enable", p.transferGb)
        .put("device_limit", p.deviceLimit).put("content", "${p.transferGb} GB 流量，${p.deviceLimit} 台设备").also { o ->
            PERIOD_MONTHS.keys.forEach { k -> o.put(k, p.prices[k] ?: JSONObject.NULL) }
        }

    // ── Endpoints that need the usertoken header ────────────────────────────

    private fun withAccount(r: Req): Reply {
        val token = r.header("usertoken")
        val a = accounts.find { token.isNotEmpty() && it.token == token } ?: return fail(401, "401", "未登录或登录已过期")
        r.header("device_id").takeIf { it.isNotEmpty() }?.let { a.devices += it }
        return when (r.path) {
            "/api/v1/user/info" -> ok(JSONObject().put("email", a.email).put("uuid", a.uuid).put("invite_code", a.inviteCode)
                .put("balance", a.balance).put("commission_balance", a.commission).put("plan_id", a.plan?.id ?: JSONObject.NULL)
                .put("expired_at", if (a.expiredAt > 0) a.expiredAt else JSONObject.NULL)
                .put("transfer_enable", (a.plan?.transferGb ?: 0) * 1_073_741_824L).put("u", 0).put("d", 0)
                .put("androidUrl", "$baseUrl/download/app-latest.apk").put("windowsUrl", "$baseUrl/page/windows"))
            "/api/v1/user/heartbeat" -> ok(JSONObject().put("online", true).put("time", now()))
            "/api/v1/user/online-device/count" -> {
                val limit = a.plan?.deviceLimit ?: DEFAULT_DEVICE_LIMIT
                val count = if (deviceLimitExceeded) maxOf(a.devices.size, limit + 1) else a.devices.size
                ok(JSONObject().put("count", count).put("limit", limit).put("limitReached", count > limit))
            }
            "/api/v1/user/getSubscribe" -> ok(JSONObject().put("subscribe_url", "$baseUrl/sub/${a.token}").put("email", a.email)
                .put("plan_id", a.plan?.id ?: JSONObject.NULL).put("plan_name", a.plan?.name ?: JSONObject.NULL)
                .put("expired_at", if (a.expiredAt > 0) a.expiredAt else JSONObject.NULL)
                .put("transfer_enable", (a.plan?.transferGb ?: 0) * 1_073_741_824L).put("u", 0).put("d", 0))
            "/api/v1/user/transfer" -> {
                val cents = Math.round((r.str("transfer_amount").toDoubleOrNull() ?: 0.0) * 100)
                if (cents <= 0) return fail(400, "1101", "划转金额无效")
                if (cents > a.commission) return fail(400, "1102", "佣金余额不足")
                a.commission -= cents
                a.balance += cents
                ok(true, "划转成功")
            }
            "/api/v1/user/order/fetch" -> ok(JSONArray(orders.filter { it.owner === a }.reversed().map { orderJson(it) }))
            "/api/v1/user/order/save" -> saveOrder(r, a)
            "/api/v1/user/order/checkout" -> {
                val o = ownOrder(r, a) ?: return fail(404, "1301", "订单不存在")
                if (o.status != STATUS_UNPAID) return fail(400, "1302", "订单已支付或已取消")
                val method = r.str("type").ifEmpty { r.str("method") }
                if (method.isEmpty()) return fail(400, "1303", "请选择支付方式")
                o.method = method
                val payUrl = "$baseUrl/pay/${o.tradeNo}"
                ok(JSONObject().put("pay_url", payUrl).put("payurl", payUrl).put("type", method), "请前往支付", code = "1")
            }
            "/api/v1/user/order/check" -> {
                val o = ownOrder(r, a) ?: return fail(404, "1301", "订单不存在")
                when (o.status) {
                    STATUS_PAID -> ok(JSONObject().put("trade_no", o.tradeNo).put("status", o.status), "订单已支付")
                    STATUS_CANCELLED -> fail(400, "1305", "订单已取消")
                    else -> fail(400, "1304", "订单未支付")
                }
            }
            "/api/v1/user/order/cancel" -> {
                val o = ownOrder(r, a) ?: return fail(404, "1301", "订单不存在")
                if (o.status != STATUS_UNPAID) return fail(400, "1306", "只能取消未支付的订单")
                o.status = STATUS_CANCELLED
                ok(true, "订单已取消")
            }
            "/api/v1/user/coupon/check" -> {
                plans.find { it.id.toString() == r.str("plan_id") } ?: return fail(400, "1201", "套餐不存在")
                if (!r.str("code").equals(COUPON_CODE, true)) return fail(400, "1202", "优惠券无效")
                ok(JSONObject().put("id", 1).put("name", "八折优惠").put("code", COUPON_CODE).put("type", 2).put("value", COUPON_PERCENT)
                    .put("limit_plan_ids", JSONObject.NULL))
            }
            "/api/v1/user/invite/fetch" -> ok(JSONObject().put("registeredUserCount", accounts.count { it.invitedBy === a })
                .put("commissionRate", COMMISSION_PERCENT).put("codes", JSONArray().put(JSONObject().put("code", a.inviteCode)))
                .put("commission_balance", a.commission))
            "/api/v1/user/invite/commission-log/page" -> {
                val pageNum = r.str("pageNum").toIntOrNull()?.coerceAtLeast(1) ?: 1
                val pageSize = r.str("pageSize").toIntOrNull()?.coerceAtLeast(1) ?: 10
                val mine = commissionLogs.filter { it.inviter === a }.reversed()
                val list = mine.drop((pageNum - 1) * pageSize).take(pageSize).map {
                    JSONObject().put("id", it.id).put("trade_no", it.order.tradeNo).put("invitee", mask(it.invitee.email))
                        .put("order_amount", it.order.total).put("get_amount", it.amount).put("created_at", it.createdAt)
                }
                ok(JSONObject().put("list", JSONArray(list)).put("total", mine.size).put("pageNum", pageNum).put("pageSize", pageSize))
            }
            "/api/v1/invite/leaderboard" -> {
                val ranked = accounts.filter { !it.anonymous }.map { u -> u to accounts.count { it.invitedBy === u } }
                    .filter { it.second > 0 }.sortedByDescending { it.second }.take(10)
                ok(JSONObject().put("enabled", true).put("list", JSONArray(ranked.mapIndexed { i, (u, n) ->
                    JSONObject().put("rank", i + 1).put("email", mask(u.email)).put("invite_count", n).put("is_me", u === a)
                })))
            }
            "/api/v1/user/ticket/withdraw" -> {
                val method = r.str("withdraw_method")
                val account = r.str("withdraw_account").trim()
                if (method.isEmpty() || account.isEmpty()) return fail(400, "1401", "请填写提现方式和账号")
                if (a.commission <= 0) return fail(400, "1402", "可提现佣金不足")
                val t = Ticket(tickets.size + 1, a, "佣金提现申请", "提现方式：$method\n提现账号：$account\n金额：${"%.2f".format(a.commission / 100.0)}", a.commission)
                tickets += t
                a.commission = 0
                ok(JSONObject().put("ticket_id", t.id), "提现申请已提交")
            }
            "/api/v1/user/ticket/fetch" -> ok(JSONArray(tickets.filter { it.owner === a }.reversed().map {
                JSONObject().put("id", it.id).put("subject", it.subject).put("message", it.message).put("level", 1)
                    .put("status", 0).put("reply_status", 0).put("withdraw_amount", it.amount)
                    .put("created_at", it.createdAt).put("updated_at", it.createdAt)
            }))
            else -> fail(404, "404", "Not found: ${r.path}")
        }
    }

    private fun ownOrder(r: Req, a: Account) = orders.find { it.tradeNo == r.str("trade_no") && it.owner === a }

    private fun saveOrder(r: Req, a: Account): Reply {
        val plan = plans.find { it.id.toString() == r.str("plan_id") } ?: return fail(400, "1201", "套餐不存在")
        val period = r.str("period").let { if (it.isEmpty()) plan.prices.keys.first() else it.removeSuffix("_price") + "_price" }
        val price = plan.prices[period] ?: return fail(400, "1203", "该套餐不支持此周期")
        val coupon = r.str("coupon_code").takeIf { it.isNotEmpty() }
        if (coupon != null && !coupon.equals(COUPON_CODE, true)) return fail(400, "1202", "优惠券无效")
        val discount = if (coupon != null) price * COUPON_PERCENT / 100 else 0
        val o = Order("%d%06d".format(now(), orders.size + 1), a, plan, period, price - discount, discount, coupon)
        orders += o
        return ok(JSONObject().put("trade_no", o.tradeNo).put("order_id", orders.size.toString()), "订单已创建")
    }

    private fun orderJson(o: Order) = JSONObject().put("trade_no", o.tradeNo).put("plan_id", o.plan.id)
        .put("plan", JSONObject().put("id", o.plan.id).put("name", o.plan.name)).put("period", o.period)
        .put("total_amount", o.total).put("discount_amount", o.discount).put("coupon_code", o.coupon ?: JSONObject.NULL)
        .put("status", o.status).put("payment_method", o.method).put("created_at", o.createdAt).put("updated_at", o.createdAt)

    private fun payPage(tradeNo: String): Reply {
        val o = orders.find { it.tradeNo == tradeNo } ?: return html("订单不存在", "<p>订单不存在</p>").let { Reply(404, it.body, it.type) }
        val state = when (o.status) { STATUS_PAID -> "已支付"; STATUS_CANCELLED -> "已取消"; else -> "待支付" }
        return html("支付订单 $tradeNo", "<h1>${o.plan.name}</h1><p>订单号 $tradeNo</p><p>金额 ${"%.2f".format(o.total / 100.0)} 元</p><p>$state</p>")
    }

    // ── Configs and files ───────────────────────────────────────────────────

    private fun subscription(token: String): Reply {
        val a = accounts.find { it.token == token } ?: return fail(403, "403", "订阅令牌无效")
        val left = (a.plan?.transferGb ?: 0)
        val nodes = listOf(
            "香港 01" to JSONObject().put("type", "shadowsocks").put("method", "aes-256-gcm").put("password", a.uuid),
            "日本 01" to JSONObject().put("type", "vmess").put("uuid", a.uuid).put("security", "auto").put("alter_id", 0),
            "美国 01" to JSONObject().put("type", "trojan").put("password", a.uuid).put("tls", tls()),
            "新加坡 01" to JSONObject().put("type", "hysteria2").put("password", a.uuid).put("tls", tls()),
            "台湾 01" to JSONObject().put("type", "vless").put("uuid", a.uuid).put("tls", tls())
                .put("transport", JSONObject().put("type", "ws").put("path", "/ws")),
        )
        val outbounds = JSONArray()
        outbounds.put(JSONObject().put("type", "selector").put("tag", "节点选择").put("outbounds", JSONArray(nodes.map { it.first }))
            .put("default", nodes.first().first).put("interrupt_exist_connections", true))
        // Every node is aimed at this HTTP server's own loopback port, so none of them can carry
        // traffic as a real node would.
        nodes.forEach { (tag, o) -> outbounds.put(o.put("tag", tag).put("server", "127.0.0.1").put("server_port", port)) }
        outbounds.put(JSONObject().put("type", "shadowsocks").put("tag", "剩余流量：$left GB").put("server", "127.0.0.1")
            .put("server_port", port).put("method", "aes-256-gcm").put("password", a.uuid))
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        val ruleSets = JSONArray(listOf("geosite-cn", "geoip-cn").map {
            JSONObject().put("tag", it).put("type", "remote").put("format", "binary").put("url", "$baseUrl/rules/$it.srs").put("download_detour", "direct")
        })
        val route = JSONObject().put("rules", JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
            .put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
            .put(JSONObject().put("rule_set", JSONArray().put("geosite-cn").put("geoip-cn")).put("outbound", "direct")))
            .put("rule_set", ruleSets).put("final", "节点选择").put("auto_detect_interface", true)
        val dns = JSONObject().put("servers", JSONArray()
            .put(JSONObject().put("type", "tcp").put("tag", "remote").put("server", "127.0.0.1").put("detour", "节点选择"))
            .put(JSONObject().put("type", "local").put("tag", "local")))
            .put("rules", JSONArray().put(JSONObject().put("rule_set", JSONArray().put("geosite-cn")).put("server", "local")))
            .put("final", "remote")
        val config = JSONObject().put("log", JSONObject().put("level", "info")).put("dns", dns).put("inbounds", tunInbound())
            .put("outbounds", outbounds).put("route", route)
        return text(config.toString(2), "application/json; charset=utf-8")
    }

    /** A small solid blue picture, for banner and launch ad images. */
    private fun png(): ByteArray {
        val size = 16
        val raw = java.io.ByteArrayOutputStream()
        repeat(size) { raw.write(0); repeat(size) { raw.write(byteArrayOf(0x15, 0x65, 0xC0.toByte())) } }
        fun chunk(type: String, data: ByteArray) = java.io.ByteArrayOutputStream().apply {
            val body = type.toByteArray() + data
            write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            write(body)
            write(java.nio.ByteBuffer.allocate(4).putInt(java.util.zip.CRC32().apply { update(body) }.value.toInt()).array())
        }.toByteArray()
        val header = java.nio.ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array()
        val compressed = java.io.ByteArrayOutputStream().also { java.util.zip.DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }
        return byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) + chunk("IHDR", header) +
            chunk("IDAT", compressed.toByteArray()) + chunk("IEND", ByteArray(0))
    }

    private fun tls() = JSONObject().put("enabled", true).put("server_name", "localhost").put("insecure", true)

    private fun tunInbound() = JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in")
        .put("address", JSONArray().put("172.19.0.1/30")).put("auto_route", true).put("strict_route", true))

    private fun profile(name: String): Reply {
        profiles[name]?.let { return text(it, "application/json; charset=utf-8") }
        if (!Regex("[\\w.-]+").matches(name)) return fail(404, "404", "Not found")
        val config = JSONObject().put("log", JSONObject().put("level", "info")).put("inbounds", tunInbound())
            .put("outbounds", JSONArray()
                .put(JSONObject().put("type", "shadowsocks").put("tag", name).put("server", "127.0.0.1").put("server_port", port)
                    .put("method", "aes-256-gcm").put("password", name))
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("final", name))
        return text(config.toString(2), "application/json; charset=utf-8")
    }

    private fun apk(path: String): Reply {
        if (path.startsWith("/download/error/")) return fail(500, "500", "下载失败")
        // The body is filler bytes behind a ZIP signature, always APK_SIZE long, not an
        // installable package.
        val bytes = ByteArray(APK_SIZE) { (it * 31 + path.length).toByte() }
        "PK\u0003\u0004".toByteArray().copyInto(bytes)
        val cut = if (path.startsWith("/download/cut/")) APK_SIZE / 3 else -1
        return Reply(200, bytes, "application/vnd.android.package-archive", cut)
    }
}

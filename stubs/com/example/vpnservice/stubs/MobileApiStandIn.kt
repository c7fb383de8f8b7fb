// A stand-in of the VPN service's mobile API for tests and runs here: a small HTTP server on
// 127.0.0.1 that keeps accounts, sessions, subscriptions, VPN devices, payments, support chats,
// referrals, gifts, hellos and quality reports in memory and answers the calls of MobileApi under
// /api/mobile/v1. It also serves the subscription links it hands out (/sub/<key>: the share links
// of a servers file, base64) and payment pages (/pay/<id>) that never complete: only a test's own
// in-process call to markPaid() marks a payment paid.
package com.example.vpnservice.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * The mobile API stand-in. [port] 0 takes a free port; [serversFile] holds one share link a line.
 * [clock] gives the epoch milliseconds that token and subscription expiry are reckoned in.
 */
class MobileApiStandIn(
    port: Int,
    serversFile: File,
    private val clock: () -> Long = System::currentTimeMillis,
    private val accessTtlSeconds: Long = 900,
) {
    private val shareLinks = serversFile.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    private val random = SecureRandom()

    private val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Session>()
    private val refreshTokens = HashMap<String, Session>() // every refresh token ever issued
    private val loginTokens = HashMap<String, Pair<Account, Long>>()
    private val payments = LinkedHashMap<String, Payment>()
    private val idempotent = HashMap<String, Pair<String, JsonObject>>()
    private val hellos = mutableListOf<JsonObject>()

    init {
        http.createContext("/") { exchange -> serve(exchange) }
    }

    /** This server's root, e.g. http://127.0.0.1:8080; the API is under [apiUrl]. */
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    val apiUrl: String get() = baseUrl + PREFIX

    fun start() = http.start()

    fun stop() = http.stop(0)

    // ── In-process calls for tests (no HTTP route does these) ──

    /** Marks the payment [paymentId] paid, as the payment provider would, and applies what it bought. */
    @Synchronized
    fun markPaid(paymentId: String) {
        val payment = payments[paymentId]?.takeIf { !it.paid } ?: error("no unpaid payment $paymentId")
        payment.paid = true
        val account = payment.account
        when (payment.kind) {
            "subscription" -> extend(account, payment.months * 30L * DAY_MS, trial = false)
            "device_limit" -> account.deviceLimit++
            "gift" -> account.gifts += Gift(newId("GIFT").uppercase(), payment.months, clock())
        }
        account.referrer?.let { it.balance += payment.amount * REFERRAL_PERCENT / 100 }
    }

    /** A one-time login token for [login], as the service's bot would hand out. */
    @Synchronized
    fun issueLoginToken(login: String): String =
        newId("lt").also { loginTokens[it] = findAccount(login)!! to clock() + 10 * 60_000 }

    /** Posts a reply of the support team into the chat of [login]. */
    @Synchronized
    fun replyFromSupport(login: String, text: String) {
        findAccount(login)!!.let { it.messages += message(it, text, null, fromSupport = true) }
    }

    /** The hello bodies received, oldest first. */
    @Synchronized
    fun hellos(): List<JsonObject> = hellos.toList()

    /** The quality reports received from [login], by report id. */
    @Synchronized
    fun reports(login: String): Map<String, JsonObject> = findAccount(login)!!.reports.toMap()

    // ── State ──

    private class Account(val id: String, val username: String, var passwordHash: String, val referralCode: String, val referrer: Account?) {
        var expiresAtMs = 0L
        var isTrial = false
        var trialUsed = false
        var balance = 0.0
        var deviceLimit = 2
        var subscriptionKey = ""
        val vpnDevices = LinkedHashMap<String, JsonObject>()
        val gifts = mutableListOf<Gift>()
        val messages = mutableListOf<JsonObject>()
        var readThrough = 0.0
        val images = mutableSetOf<String>()
        val reports = LinkedHashMap<String, JsonObject>()
    }

    private class Session(val id: String, val account: Account, val device: JsonObject, val createdAtMs: Long) {
        var accessToken = ""
        var accessExpiresAtMs = 0L
        var refreshToken = ""
        var lastSeenMs = createdAtMs
        var revoked = false
    }

    private class Payment(
        val id: String, val account: Account, val kind: String, val months: Int,
        val amount: Double, val method: String, val createdAtMs: Long,
    ) {
        var paid = false
    }

    private class Gift(val code: String, val months: Int, val createdAtMs: Long)

    private class ApiError(val status: Int, val code: String, message: String, val details: JsonElement = JsonNull) :
        Exception(message)

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json")

    /** One request, read whole. */
    private class Call(exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.rawPath
        val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
        private val headers = exchange.requestHeaders
        val bytes: ByteArray = exchange.requestBody.readBytes()
        val json: JsonObject by lazy {
            Json.parseToJsonElement(bytes.decodeToString()) as? JsonObject
                ?: throw ApiError(422, "VALIDATION_ERROR", "The body must be a JSON object")
        }

        fun header(name: String): String? = headers.getFirst(name)
    }

    // ── Dispatch ──

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val call = Call(exchange)
            synchronized(this) { route(call) }
        } catch (e: ApiError) {
            errorReply(e)
        } catch (e: IllegalArgumentException) { // malformed JSON, or a field of the wrong type
            errorReply(ApiError(422, "VALIDATION_ERROR", e.message ?: "Invalid request"))
        } catch (e: Exception) {
            errorReply(ApiError(500, "INTERNAL_ERROR", e.toString()))
        }
        exchange.responseHeaders.set("Content-Type", reply.type)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            exchange.sendResponseHeaders(reply.status, reply.body.size.toLong().takeIf { it > 0 } ?: -1)
            exchange.responseBody.use { it.write(reply.body) }
        }
        exchange.close()
    }

    private fun errorReply(e: ApiError): Reply {
        val body = buildJsonObject {
            put("error", buildJsonObject {
                put("code", e.code)
                put("message", e.message)
                put("details", e.details)
            })
        }
        return Reply(e.status, body.toString().encodeToByteArray())
    }

    private fun route(call: Call): Reply {
        val path = call.path
        when {
            path.startsWith("/sub/") -> return subscriptionFeed(call, path.removePrefix("/sub/"))
            path.startsWith("/pay/") -> return paymentPage(call, path.removePrefix("/pay/"))
        }
        val p = path.removePrefix(PREFIX).takeIf { path.startsWith("$PREFIX/") } ?: throw notFound()
        val m = call.method
        // The calls open to anyone come first; every other call needs the bearer token.
        val open = when {
            m == "POST" && p == "/auth/register" -> once(call, "anon") { register(call.json) }
            m == "POST" && p == "/auth/login" -> once(call, "anon") { login(call.json) }
            m == "POST" && p == "/auth/token" -> once(call, "anon") { tokenLogin(call.json) }
            m == "POST" && p == "/auth/refresh" -> refresh(call.json)
            m == "POST" && p == "/hello" -> hello(call.json)
            else -> null
        }
        if (open != null) return ok(open)
        val segment = decodePath(p.substringAfterLast('/'))
        val handler: ((Session) -> JsonObject) = when {
            m == "POST" && p == "/auth/logout" -> { s -> logout(s, call.json) }
            m == "GET" && p == "/auth/sessions" -> ::sessionList
            m == "DELETE" && p.matches(Regex("/auth/sessions/[^/]+")) -> { s -> revokeSession(s, segment) }
            m == "POST" && p == "/account/password" -> { s -> changePassword(s, call.json) }
            m == "GET" && p == "/me" -> { s -> accountJson(s.account) }
            m == "GET" && p == "/support/unread" -> { s -> buildJsonObject { put("unread", unread(s.account)) } }
            m == "GET" && p == "/subscription" -> { s -> subscriptionOverview(s.account) }
            m == "POST" && p == "/subscription/payment" -> { s -> once(call, s.account.id) { pay(s.account, "subscription", call.json) } }
            m == "GET" && p == "/subscription/payments" -> { s -> paymentHistory(s.account, call.query) }
            m == "POST" && p == "/subscription/trial" -> { s -> trial(s.account) }
            m == "POST" && p == "/subscription/change-key" -> { s -> once(call, s.account.id) { changeKey(s.account) } }
            m == "GET" && p == "/servers" -> { s -> serverList(s.account) }
            m == "GET" && p == "/servers/subscription" -> { s -> subscriptionLinks(s.account) }
            m == "POST" && p == "/reports" -> { s -> report(s.account, call) }
            m == "GET" && p == "/devices" -> { s -> vpnDevices(s.account) }
            m == "DELETE" && p.matches(Regex("/devices/[^/]+")) -> { s -> once(call, s.account.id) { deleteVpnDevice(s.account, segment) } }
            m == "POST" && p == "/devices/limit/payment" -> { s -> pay(s.account, "device_limit", call.json) }
            m == "POST" && p == "/gifts/payment" -> { s -> pay(s.account, "gift", call.json) }
            m == "GET" && p == "/referrals" -> { s -> referrals(s.account) }
            m == "POST" && p == "/referrals/exchange" -> { s -> once(call, s.account.id) { exchange(s.account, call.json) } }
            m == "GET" && p == "/gifts" -> { s -> gifts(s.account) }
            m == "GET" && p == "/support/messages" -> { s -> supportMessages(s.account, call.query["after"]) }
            m == "POST" && p == "/support/messages" -> { s -> sendSupportMessage(s.account, call.json) }
            m == "POST" && p == "/support/images" -> { s -> once(call, s.account.id) { uploadImage(s.account, call) } }
            else -> throw notFound()
        }
        return ok(handler(authenticate(call)))
    }

    /**
     * Runs [action] once per Idempotency-Key within [scope] and path: a repeat with the same body
     * gets the first answer again, a repeat with another body is a conflict.
     */
    private fun once(call: Call, scope: String, action: () -> JsonObject): JsonObject {
        val key = call.header("Idempotency-Key")?.trim()?.takeIf { it.length in 1..128 }
            ?: throw ApiError(400, "INVALID_IDEMPOTENCY_KEY", "An Idempotency-Key header of 1 to 128 characters is required")
        val id = "$scope ${call.path} $key"
        val digest = sha256(call.bytes)
        idempotent[id]?.let { (seenDigest, answer) ->
            if (seenDigest != digest) throw ApiError(409, "IDEMPOTENCY_CONFLICT", "This key was used for another request")
            return answer
        }
        return action().also { idempotent[id] = digest to it }
    }

    private fun authenticate(call: Call): Session {
        val token = call.header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
            ?: throw ApiError(401, "UNAUTHORIZED", "Sign in first")
        if (token in refreshTokens) throw ApiError(401, "WRONG_TOKEN_TYPE", "A refresh token is not an access token")
        val session = sessions.find { it.accessToken == token }
            ?: throw ApiError(401, "INVALID_TOKEN", "Unknown access token")
        if (session.revoked) throw ApiError(401, "SESSION_REVOKED", "This session was signed out")
        if (clock() >= session.accessExpiresAtMs) throw ApiError(401, "INVALID_TOKEN", "The access token has expired")
        session.lastSeenMs = clock()
        return session
    }

    // ── Auth ──

    private fun register(body: JsonObject): JsonObject {
        val username = body.string("username").trim()
        if (!USERNAME.matches(username)) throw invalid("username", "3 to 20 letters, digits or underscores")
        val password = body.string("password")
        checkPasswordStrength(password)
        if (findAccount(username) != null) throw ApiError(409, "REGISTRATION_FAILED", "This username is taken")
        val referrer = body.optString("reflink")?.let { code ->
            accounts.find { it.referralCode == code } ?: throw invalid("reflink", "Unknown referral code")
        }
        // The stand-in runs no promotions, so every promo code is unknown.
        body.optString("promocode")?.let { throw invalid("promocode", "Unknown promo code") }
        val device = deviceOf(body)
        val account = Account(
            id = (ACCOUNT_ID_BASE + accounts.size + 1).toString(),
            username = username,
            passwordHash = sha256(password.encodeToByteArray()),
            referralCode = newId("ref").takeLast(10),
            referrer = referrer,
        )
        account.subscriptionKey = newId("sub")
        accounts += account
        return startSession(account, device)
    }

    private fun login(body: JsonObject): JsonObject {
        val account = findAccount(body.string("login").trim())
            ?.takeIf { it.passwordHash == sha256(body.string("password").encodeToByteArray()) }
            ?: throw ApiError(401, "INVALID_CREDENTIALS", "Wrong login or password")
        return startSession(account, deviceOf(body))
    }

    private fun tokenLogin(body: JsonObject): JsonObject {
        val account = loginTokens.remove(body.string("token"))
            ?.takeIf { clock() < it.second }?.first
            ?: throw ApiError(401, "INVALID_TOKEN", "Unknown or expired login token")
        return startSession(account, deviceOf(body))
    }

    /** Opens a session of [account] on [device], closing the earlier one of that device. */
    private fun startSession(account: Account, device: JsonObject): JsonObject {
        activeSessions(account).filter { it.device["device_id"] == device["device_id"] }.forEach { it.revoked = true }
        val session = Session(newId("ses"), account, device, clock())
        sessions += session
        return buildJsonObject {
            put("tokens", issueTokens(session))
            put("account", accountJson(account))
        }
    }

    private fun issueTokens(session: Session): JsonObject {
        session.accessToken = newId("at")
        session.accessExpiresAtMs = clock() + accessTtlSeconds * 1000
        session.refreshToken = newId("rt")
        refreshTokens[session.refreshToken] = session
        return buildJsonObject {
            put("access_token", session.accessToken)
            put("refresh_token", session.refreshToken)
            put("session_id", session.id)
            put("expires_in", accessTtlSeconds)
        }
    }

    /** Rotates the tokens of a session; a refresh token shown a second time revokes the session. */
    private fun refresh(body: JsonObject): JsonObject {
        val token = body.string("refresh_token")
        val session = refreshTokens[token] ?: throw ApiError(401, "INVALID_TOKEN", "Unknown refresh token")
        if (session.revoked) throw ApiError(401, "SESSION_REVOKED", "This session was signed out")
        if (token != session.refreshToken) {
            session.revoked = true
            throw ApiError(401, "REFRESH_REPLAYED", "This refresh token was already used; the session is closed")
        }
        if (body.string("device_id") != session.device.string("device_id")) {
            throw ApiError(401, "DEVICE_MISMATCH", "This refresh token belongs to another device")
        }
        return issueTokens(session)
    }

    private fun logout(session: Session, body: JsonObject): JsonObject {
        val ending = if (body.boolean("all_devices")) activeSessions(session.account) else listOf(session)
        ending.forEach { it.revoked = true }
        return buildJsonObject {
            put("success", true)
            put("revoked_sessions", ending.size)
        }
    }

    private fun sessionList(session: Session): JsonObject = buildJsonObject {
        put("sessions", JsonArray(activeSessions(session.account).map { s ->
            buildJsonObject {
                put("id", s.id)
                put("current", s === session)
                put("platform", s.device["platform"] ?: JsonNull)
                put("device_name", s.device["device_name"] ?: JsonNull)
                put("app_version", s.device["app_version"] ?: JsonNull)
                put("created_at", iso(s.createdAtMs))
                put("last_seen_at", iso(s.lastSeenMs))
            }
        }))
    }

    private fun revokeSession(session: Session, id: String): JsonObject {
        val target = activeSessions(session.account).find { it.id == id }
            ?: throw ApiError(404, "SESSION_NOT_FOUND", "No such session")
        target.revoked = true
        return message("The session was signed out")
    }

    private fun changePassword(session: Session, body: JsonObject): JsonObject {
        val account = session.account
        if (sha256(body.string("current_password").encodeToByteArray()) != account.passwordHash) {
            throw ApiError(403, "INVALID_CREDENTIALS", "The current password is wrong")
        }
        val newPassword = body.string("new_password")
        checkPasswordStrength(newPassword)
        account.passwordHash = sha256(newPassword.encodeToByteArray())
        val others = if (body.boolean("sign_out_other_devices")) activeSessions(account).filter { it !== session } else emptyList()
        others.forEach { it.revoked = true }
        return message("The password was changed; ${others.size} other sessions signed out")
    }

    // ── Account and subscription ──

    private fun accountJson(account: Account) = buildJsonObject {
        put("telegram_id", account.id)
        put("username", account.username)
        put("balance", account.balance)
        put("subscription", subscriptionJson(account))
        put("support_unread", unread(account))
    }

    private fun subscriptionJson(account: Account) = buildJsonObject {
        val now = clock()
        put("active", account.expiresAtMs > now)
        put("expires_at", if (account.expiresAtMs > 0) iso(account.expiresAtMs) else null)
        put("is_trial", account.isTrial && account.expiresAtMs > now)
        put("seconds_left", if (account.expiresAtMs > 0) maxOf(0, (account.expiresAtMs - now) / 1000) else null)
    }

    private fun subscriptionOverview(account: Account) = buildJsonObject {
        put("subscription", subscriptionJson(account))
        put("plans", plansJson())
        put("discount", null as String?)
    }

    private fun plansJson() = JsonArray(PLANS.map { (months, price) ->
        buildJsonObject {
            put("months", months)
            put("price", price)
            put("currency", CURRENCY)
        }
    })

    private fun trial(account: Account): JsonObject {
        if (account.trialUsed) throw ApiError(409, "TRIAL_UNAVAILABLE", "The trial was already used")
        account.trialUsed = true
        extend(account, TRIAL_DAYS * DAY_MS, trial = account.expiresAtMs <= clock())
        return message("The trial is active for $TRIAL_DAYS days")
    }

    private fun extend(account: Account, ms: Long, trial: Boolean) {
        account.expiresAtMs = maxOf(account.expiresAtMs, clock()) + ms
        account.isTrial = trial
    }

    /** Creates a payment of [kind] and answers its payment page, which never completes by itself. */
    private fun pay(account: Account, kind: String, body: JsonObject): JsonObject {
        val method = body.string("method").takeIf { it.isNotBlank() } ?: throw invalid("method", "A payment method is required")
        val (months, amount) = if (kind == "device_limit") {
            0 to DEVICE_SLOT_PRICE
        } else {
            val months = body.int("months")
            months to (PLANS[months] ?: throw ApiError(422, "INVALID_PLAN", "No plan of $months months"))
        }
        val payment = Payment(newId("pay"), account, kind, months, amount, method, clock())
        payments[payment.id] = payment
        return buildJsonObject {
            put("payment_id", payment.id)
            if (months > 0) put("months", months)
            put("amount", amount)
            put("currency", CURRENCY)
            put("payment_url", "$baseUrl/pay/${payment.id}")
        }
    }

    private fun paymentHistory(account: Account, query: Map<String, String>): JsonObject {
        val limit = query["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val offset = query["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val mine = payments.values.filter { it.account === account }.reversed()
        return buildJsonObject {
            put("total", mine.size)
            put("limit", limit)
            put("offset", offset)
            put("payments", JsonArray(mine.drop(offset).take(limit).map { p ->
                buildJsonObject {
                    put("payment_id", p.id)
                    put("kind", p.kind)
                    put("months", p.months)
                    put("amount", p.amount)
                    put("currency", CURRENCY)
                    put("method", p.method)
                    put("status", if (p.paid) "paid" else "pending")
                    put("created_at", iso(p.createdAtMs))
                }
            }))
        }
    }

    private fun paymentPage(call: Call, id: String): Reply {
        val payment = payments[decodePath(id)] ?: return text(404, "No such payment")
        if (call.method != "GET" && call.method != "HEAD") return text(405, "GET only")
        val state = if (payment.paid) "paid" else "waiting for the payment; this page never completes it"
        return text(200, "Payment ${payment.id}: ${payment.amount} $CURRENCY by ${payment.method}, $state")
    }

    // ── Servers, subscription links and VPN devices ──

    private fun serverList(account: Account): JsonObject {
        val active = account.expiresAtMs > clock()
        return buildJsonObject {
            put("total", shareLinks.size)
            put("locked", !active)
            put("servers", JsonArray(shareLinks.mapIndexed { i, link ->
                buildJsonObject {
                    put("id", "srv-${i + 1}")
                    put("name", decodePath(link.substringAfter('#', "")).ifBlank { "Server ${i + 1}" })
                    put("protocol", link.substringBefore("://"))
                    if (active) put("url", link)
                }
            }))
        }
    }

    private fun subscriptionLinks(account: Account): JsonObject {
        val url = "$baseUrl/sub/${account.subscriptionKey}"
        val fallback = "http://localhost:${http.address.port}/sub/${account.subscriptionKey}"
        return buildJsonObject {
            put("url", url)
            put("fallback_url", fallback)
            put("apps", buildJsonObject { put("v2rayng", "v2rayng://install-sub?url=${encode(url)}") })
            put("fallback_apps", buildJsonObject { put("v2rayng", "v2rayng://install-sub?url=${encode(fallback)}") })
        }
    }

    /** The subscription feed: a GET with x-hwid registers that VPN device, up to the device limit. */
    private fun subscriptionFeed(call: Call, key: String): Reply {
        val account = accounts.find { it.subscriptionKey == key } ?: return text(404, "Unknown subscription")
        if (call.method == "HEAD") return text(200, "")
        if (call.method != "GET") return text(405, "GET only")
        call.header("x-hwid")?.takeIf { it.isNotBlank() }?.let { hwid ->
            val known = account.vpnDevices[hwid]
            if (known == null && account.vpnDevices.size >= account.deviceLimit) return text(403, "Device limit reached")
            account.vpnDevices[hwid] = buildJsonObject {
                put("hwid", hwid)
                put("os", call.header("x-device-os"))
                put("os_version", call.header("x-ver-os"))
                put("model", call.header("x-device-model"))
                put("user_agent", call.header("User-Agent"))
                put("created_at", known?.get("created_at") ?: JsonPrimitive(iso(clock())))
                put("last_seen_at", iso(clock()))
            }
        }
        if (account.expiresAtMs <= clock()) return text(403, "The subscription is not active")
        return text(200, Base64.getEncoder().encodeToString(shareLinks.joinToString("\n").encodeToByteArray()))
    }

    private fun changeKey(account: Account): JsonObject {
        account.subscriptionKey = newId("sub")
        account.vpnDevices.clear()
        return buildJsonObject { put("subscription_url", "$baseUrl/sub/${account.subscriptionKey}") }
    }

    private fun vpnDevices(account: Account) = buildJsonObject {
        put("device_limit", buildJsonObject {
            put("limit", account.deviceLimit)
            put("used", account.vpnDevices.size)
            put("price", DEVICE_SLOT_PRICE)
            put("currency", CURRENCY)
        })
        put("devices", JsonArray(account.vpnDevices.values.toList()))
    }

    private fun deleteVpnDevice(account: Account, hwid: String): JsonObject {
        account.vpnDevices.remove(hwid) ?: throw ApiError(404, "VALIDATION_ERROR", "No such device")
        return message("The device was removed")
    }

    // ── Referrals and gifts ──

    private fun referrals(account: Account): JsonObject {
        val invited = accounts.filter { it.referrer === account }
        val active = invited.count { it.expiresAtMs > clock() }
        return buildJsonObject {
            put("code", account.referralCode)
            put("percent", REFERRAL_PERCENT)
            put("total", invited.size)
            put("active", active)
            put("inactive", invited.size - active)
            put("balance", account.balance)
            put("exchange_days", (account.balance / DAY_PRICE).toInt())
        }
    }

    /** Turns referral balance into subscription days: all it buys when days is null. */
    private fun exchange(account: Account, body: JsonObject): JsonObject {
        val affordable = (account.balance / DAY_PRICE).toInt()
        val days = (body["days"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.int ?: affordable
        if (days < 1 || days > affordable) throw invalid("days", "The balance buys 1 to $affordable days")
        account.balance -= days * DAY_PRICE
        extend(account, days * DAY_MS, trial = false)
        return buildJsonObject {
            put("days_added", days)
            put("new_balance", account.balance)
            put("expires_at_text", "until ${iso(account.expiresAtMs).substringBefore('T')}")
        }
    }

    private fun gifts(account: Account) = buildJsonObject {
        put("plans", plansJson())
        put("gifts", JsonArray(account.gifts.map { g ->
            buildJsonObject {
                put("code", g.code)
                put("months", g.months)
                put("created_at", iso(g.createdAtMs))
            }
        }))
    }

    // ── Support ──

    private fun unread(account: Account) =
        account.messages.count { it.boolean("from_support") && it.double("timestamp") > account.readThrough }

    private fun supportMessages(account: Account, after: String?): JsonObject {
        val since = after?.let { it.toDoubleOrNull() ?: throw invalid("after", "A number of seconds") }
        val fresh = account.messages.filter { since == null || it.double("timestamp") > since }
        // Reading the chat marks the team's replies read.
        account.readThrough = account.messages.maxOfOrNull { it.double("timestamp") } ?: account.readThrough
        return buildJsonObject {
            put("messages", JsonArray(fresh))
            put("poll_interval_seconds", 30)
        }
    }

    private fun sendSupportMessage(account: Account, body: JsonObject): JsonObject {
        val text = body.optString("text").orEmpty().trim()
        val imagePath = body.optString("image_path")
        if (imagePath != null && imagePath !in account.images) throw invalid("image_path", "No such uploaded image")
        if (text.isEmpty() && imagePath == null) throw invalid("text", "Write a message or attach an image")
        return message(account, text, imagePath, fromSupport = false).also { account.messages += it }
    }

    private fun message(account: Account, text: String, imagePath: String?, fromSupport: Boolean): JsonObject {
        // Strictly increasing timestamps, so "after" never skips a message.
        val last = account.messages.maxOfOrNull { it.double("timestamp") } ?: 0.0
        return buildJsonObject {
            put("id", "msg-${account.id}-${account.messages.size + 1}")
            put("text", text)
            put("image_path", imagePath)
            put("from_support", fromSupport)
            put("timestamp", maxOf(clock() / 1000.0, last + 0.001))
        }
    }

    /** Takes the multipart part "file", an image of at most 5 MB, and keeps its path. */
    private fun uploadImage(account: Account, call: Call): JsonObject {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: throw invalid("file", "A multipart body is required")
        val body = String(call.bytes, Charsets.ISO_8859_1)
        val part = body.split("--$boundary").firstOrNull { Regex("name=\"?file\"?").containsMatchIn(it.substringBefore("\r\n\r\n")) }
            ?: throw invalid("file", "The part \"file\" is missing")
        val headers = part.substringBefore("\r\n\r\n")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        val type = Regex("(?i)content-type:\\s*(\\S+)").find(headers)?.groupValues?.get(1).orEmpty()
        if (!type.startsWith("image/")) throw invalid("file", "Only images are accepted")
        if (bytes.size > 5 * 1024 * 1024) throw ApiError(413, "VALIDATION_ERROR", "The image is larger than 5 MB")
        val path = "support/${account.id}/${sha256(bytes).take(16)}.${type.removePrefix("image/")}"
        account.images += path
        return buildJsonObject { put("image_path", path) }
    }

    // ── Reports and hello ──

    private fun report(account: Account, call: Call): JsonObject {
        if (call.bytes.size > 1024 * 1024) throw ApiError(413, "VALIDATION_ERROR", "The report is too large")
        val body = call.json
        body.int("v"); body.long("to")
        val id = body.string("id")
        if (body["nodes"] !is JsonObject || body["networks"] !is JsonObject) throw invalid("nodes", "nodes and networks are required")
        val status = if (account.reports.putIfAbsent(id, body) == null) "accepted" else "duplicate"
        return buildJsonObject { put("status", status) }
    }

    private fun hello(body: JsonObject): JsonObject {
        body.string("device_id"); body.string("platform"); body.string("build")
        hellos += body
        return buildJsonObject { put("status", "ok") }
    }

    // ── Helpers ──

    private fun findAccount(login: String): Account? =
        accounts.find { it.username.equals(login, ignoreCase = true) || it.id == login }

    private fun activeSessions(account: Account) = sessions.filter { it.account === account && !it.revoked }

    private fun deviceOf(body: JsonObject): JsonObject =
        (body["device"] as? JsonObject)?.also { it.string("device_id"); it.string("platform") }
            ?: throw invalid("device", "The device is required")

    private fun checkPasswordStrength(password: String) {
        if (password.length < 6 || !password.any(Char::isLetter) || !password.any(Char::isDigit)) {
            throw ApiError(422, "WEAK_PASSWORD", "At least 6 characters with a letter and a digit")
        }
    }

    private fun newId(prefix: String): String =
        prefix + "_" + ByteArray(18).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun message(text: String) = buildJsonObject {
        put("success", true)
        put("message", text)
    }

    private fun ok(body: JsonObject) = Reply(200, body.toString().encodeToByteArray())

    private fun text(status: Int, body: String) = Reply(status, body.encodeToByteArray(), "text/plain; charset=utf-8")

    private fun notFound() = ApiError(404, "VALIDATION_ERROR", "No such call")

    private fun invalid(field: String, message: String) =
        ApiError(422, "VALIDATION_ERROR", message, buildJsonObject { put("field", field) })

    private fun JsonObject.string(name: String): String =
        (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw invalid(name, "$name is required")

    private fun JsonObject.optString(name: String): String? =
        (get(name) as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.int(name: String): Int =
        (get(name) as? JsonPrimitive)?.content?.toIntOrNull() ?: throw invalid(name, "$name must be a whole number")

    private fun JsonObject.long(name: String): Long =
        (get(name) as? JsonPrimitive)?.long ?: throw invalid(name, "$name must be a whole number")

    private fun JsonObject.double(name: String): Double = getValue(name).jsonPrimitive.content.toDouble()

    private fun JsonObject.boolean(name: String): Boolean =
        (get(name) as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: throw invalid(name, "$name must be true or false")

    companion object {
        private const val PREFIX = "/api/mobile/v1"
        private const val CURRENCY = "RUB"
        private const val DAY_MS = 24 * 60 * 60 * 1000L
        private const val TRIAL_DAYS = 3L
        private const val DEVICE_SLOT_PRICE = 99.0
        private const val DAY_PRICE = 7.0
        private const val REFERRAL_PERCENT = 15.0
        private const val ACCOUNT_ID_BASE = 7_000_000L
        private val PLANS = mapOf(1 to 199.0, 3 to 549.0, 6 to 999.0, 12 to 1799.0)
        private val USERNAME = Regex("^[a-zA-Z0-9_]{3,20}$")

        private fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
        private fun decodePath(s: String): String = decode(s.replace("+", "%2B"))
        private fun encode(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)
        private fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** Starts the stand-in: `MobileApiStandIn <port> <servers file>`, until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            require(args.size == 2) { "usage: MobileApiStandIn <port> <servers file>" }
            val server = MobileApiStandIn(args[0].toInt(), File(args[1]))
            server.start()
            println("Mobile API stand-in on ${server.apiUrl}")
            Thread.currentThread().join()
        }
    }
}

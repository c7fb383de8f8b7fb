package com.example.vpnservice.di

import com.example.vpnservice.data.mobile.SubscriptionDeviceHeaders
import com.example.vpnservice.presentation.AccountEvent
import com.example.vpnservice.stubs.MobileApiStandIn
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The mobile API stand-in that all tests share, started once on the loopback port that
 * SPEEDFIX_API_URL names (AppContainer's requests go there), and what the tests do through it.
 */
object StandIn {
    const val PASSWORD = "secret123"

    /** Added to the stand-in's clock, so that tokens expire there. */
    @Volatile
    var clockShiftMs = 0L

    val server: MobileApiStandIn by lazy {
        // Only the port is taken from the URL. The message shows when the variable is unset.
        val port = URI(checkNotNull(System.getenv("SPEEDFIX_API_URL")) { "run through mvn test" }).port
        // The clock is read on every call, so changing clockShiftMs later also ages tokens that
        // were already issued.
        MobileApiStandIn(port, File("stubs/servers.txt"), clock = { System.currentTimeMillis() + clockShiftMs })
            .also { it.start() }
    }

    private var accounts = 0
    private val http = HttpClient.newHttpClient()

    /** Registers a new account through the sign-up form, which signs it in; returns its name. */
    fun signUp(reflink: String? = null): String = runBlocking {
        server
        // The counter only grows, so each call in one run gets a name no earlier call used.
        val name = "user_${++accounts}"
        val auth = AppContainer.createAuthViewModel()
        auth.register(name, PASSWORD, reflink = reflink, promocode = null)
        auth.state.until { !it.isSubmitting }
        assertTrue(AppContainer.authSession.isLoggedIn, "signed up as $name: ${auth.state.value}")
        name
    }

    /** Signs in as [name] through the sign-in form. */
    fun logIn(name: String, password: String = PASSWORD) = runBlocking {
        val auth = AppContainer.createAuthViewModel()
        auth.login(name, password)
        auth.state.until { !it.isSubmitting }
    }

    /** A new account with the trial active. */
    fun signUpWithTrial(): String = signUp().also {
        runBlocking {
            val account = AppContainer.createAccountViewModel()
            account.activateTrial()
            assertIs<AccountEvent.TrialActivated>(account.events.next())
        }
    }

    /** Signs [name] in on another device, straight over HTTP; returns that device's access token. */
    fun otherDevice(name: String): String {
        // A fresh random device_id makes this sign-in count as a device apart from the app's own.
        val body = """{"login":"$name","password":"$PASSWORD","device":{"device_id":"${UUID.randomUUID()}","platform":"android"}}"""
        val request = HttpRequest.newBuilder(URI("${server.apiUrl}/auth/login"))
            .header("Idempotency-Key", UUID.randomUUID().toString())
            .POST(HttpRequest.BodyPublishers.ofString(body)).build()
        val reply = Json.parseToJsonElement(http.send(request, HttpResponse.BodyHandlers.ofString()).body())
        // Throws if the reply has no tokens, e.g. when this login is refused.
        return reply.jsonObject["tokens"]!!.jsonObject["access_token"]!!.jsonPrimitive.content
    }

    /** The status of a GET of [url], with [token] as the bearer when given. */
    fun status(url: String, token: String? = null): Int {
        val request = HttpRequest.newBuilder(URI(url)).apply { token?.let { header("Authorization", "Bearer $it") } }
        return http.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode()
    }

    fun deviceHeaders(hwid: String) = SubscriptionDeviceHeaders(hwid, "Windows", "10.0", "Test PC", "vpnservice-tests")
}

/**
 * Returns the first value that matches, or throws on timeout after 15 s. For a state flow the
 * current value is checked first.
 */
suspend fun <T> Flow<T>.until(predicate: (T) -> Boolean): T = withTimeout(15_000) { first(predicate) }

/**
 * The first value collected, within the same 15 s limit.
 */
suspend fun <T> Flow<T>.next(): T = withTimeout(15_000) { first() }

package com.example.vpnservice.data

import com.example.vpnservice.data.mobile.MobileApiConfig
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.head
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.URI
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Recovery of the API domain: when the current domain stops answering while the
 * internet works, fetch replacement domains from [RESERVE_URL], switch to one that
 * answers and remember it in [Settings].
 *
 * Nothing changes in the common case: if the API domain answers, [current] stays
 * [PRIMARY].
 */
object ApiDomains {

    /** Cold-start domain shipped in the app (the host of [MobileApiConfig.BASE_URL]), also the [reset] value. */
    val PRIMARY: String = URI(MobileApiConfig.BASE_URL).host

    /** Link to the list of reserve domains. */
    const val RESERVE_URL = "https://reserve.example/newlink420"

    /**
     * Control sites probed when the API domain times out: if any of them is
     * reachable, the internet is alive and a dead domain is the problem.
     */
    val CONTROL_URLS = listOf("https://www.wikipedia.org/", "https://ya.ru/")

    private var store: Settings? = null

    /** Serializes all recoveries. */
    private val lock = Mutex()

    /** Monotonic timestamp of the last full recovery, for the [RECOVERY_EVERY_MS] throttle. */
    private var lastRecoveryAtMs: Long = Long.MIN_VALUE / 2

    /** Network seam. Defaults to the real Ktor client. */
    var net: Net = KtorNet

    /** Swappable millisecond clock used by the throttle. */
    var clock: () -> Long = {
        started.elapsedNow().inWholeMilliseconds
    }

    /** Logging sink; default no-op. */
    var log: (String) -> Unit = {}

    /** Time mark taken at startup, used by the [clock] default. */
    private val started = TimeSource.Monotonic.markNow()

    /** The current API domain (may be the dead one: recovery updates it). */
    var current: String = PRIMARY
        private set

    /**
     * Wires the settings store and loads the saved domain, if it is a valid one.
     */
    fun attach(settings: Settings) {
        store = settings
        // A stored value that fails isDomain falls back to PRIMARY rather than sending requests to
        // a malformed host.
        current = settings.getStringOrNull(KEY_CURRENT)?.takeIf(::isDomain) ?: PRIMARY
        if (current != PRIMARY) {
            log("using $current instead of $PRIMARY")
        }
    }

    /**
     * Replaces the [PRIMARY] host in [url] with [current]. With [current] == [PRIMARY]
     * it is an identity: the URL is returned unchanged.
     */
    fun rewrite(url: String): String {
        if (current == PRIMARY) return url
        // Only a host between "://" and "/" is replaced, so a path or query that merely contains
        // the PRIMARY text stays untouched.
        val rewritten = url.replace("://$PRIMARY/", "://$current/")
        return if (rewritten.endsWith("://$PRIMARY")) {
            rewritten.removeSuffix(PRIMARY) + current
        } else {
            rewritten
        }
    }

    /**
     * Attempts to switch the API to a domain that works. [failedHost] is the host
     * whose attempt just failed; if [current] already changed (another request
     * recovered first), `true` is returned at once, and within the throttle window
     * nothing happens.
     *
     * Connectivity is the gate: a dead link on a dead internet is not a reason to
     * ask the reserve link or switch domains.
     *
     * @return `true` if a request to [current] may proceed (it changed, or a
     * recovery switched it), `false` if there is no domain to switch to.
     */
    suspend fun recover(failedHost: String): Boolean = lock.withLock {
        // Already recovered by a concurrent caller: just follow it, no extra work.
        if (failedHost != current) return true
        val now = clock()
        // The window counts from the last attempt, not the last success, so a failed recovery
        // still blocks another one for 60 s.
        if (now - lastRecoveryAtMs < RECOVERY_EVERY_MS) return false
        lastRecoveryAtMs = now

        // The throttle is consumed: if the domain answers after all, there is
        // nothing to recover.
        if (net.reachable(root(current))) return false

        // Try falling back to the default domain first.
        if (current != PRIMARY && net.reachable(root(PRIMARY))) {
            switchTo(PRIMARY, "$PRIMARY answers again")
            return true
        }

        // Only when the default one is also down do we ask the reserve link.
        // First decide whether this is an internet outage at all: then neither
        // the reserve link nor any other domain would answer either.
        val online = coroutineScope { CONTROL_URLS.map { async { net.reachable(it) } }.awaitAll().any { it } }
        if (!online) {
            log("$current does not answer, nor do other sites: no internet, the domain stays")
            return false
        }
        log("$current does not answer while other sites do: asking the reserve link")
        val body = net.text(RESERVE_URL)
        // The current domain is dropped even if the list names it: it has just failed its own
        // probe.
        val candidates = parseDomains(body.orEmpty()).filter { it != current }
        if (candidates.isEmpty()) {
            log("the reserve link gave no domains")
            return false
        }
        for (domain in candidates) {
            if (net.reachable(root(domain))) {
                switchTo(domain, "$domain from the reserve link answers")
                return true
            }
        }
        log("no domain of the reserve link answers: ${candidates.joinToString()}")
        return false
    }

    private fun switchTo(domain: String, reason: String) {
        current = domain
        // With no store attached, the switch lasts only for this process.
        store?.putString(KEY_CURRENT, domain)
        log("API on $domain: $reason")
    }

    /**
     * Pulls domain names out of the reserve-link body: takes every quoted string,
     * strips a scheme and a path, and keeps the distinct ones that pass [isDomain].
     */
    fun parseDomains(body: String): List<String> {
        // Every quoted string counts, so keys and values alike are candidates; isDomain filters
        // the non-hosts out.
        return Regex("\"([^\"]+)\"").findAll(body).map { match ->
            // Drop a scheme if present, then everything from the first '/' on.
            match.groupValues[1].trim().substringAfter("://").substringBefore('/')
                .lowercase()
        }.filter(::isDomain).distinct().toList()
    }

    // Lowercase host name with at least one dot and an alphabetic TLD, 4 to 253 characters long.
    private val DOMAIN = Regex("^(?=.{4,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}$")

    internal fun isDomain(value: String): Boolean = DOMAIN.matches(value)

    private fun root(domain: String) = "https://$domain/"

    /**
     * Clears the saved domain back to [PRIMARY] and resets the recovery throttle;
     * [current] becomes [PRIMARY] immediately.
     */
    fun reset() {
        current = PRIMARY
        store?.remove(KEY_CURRENT)
        // Resetting the throttle lets the next failure recover at once.
        lastRecoveryAtMs = Long.MIN_VALUE / 2
    }

    /** What recovery needs from the network. */
    interface Net {
        /** HEAD to [url]: `true` if it completed within the probe timeout. */
        suspend fun reachable(url: String): Boolean

        /** GET [url]: body on 2xx within the probe timeout, otherwise `null`. */
        suspend fun text(url: String): String?
    }

    /**
     * Real network on its own [HttpClient], each request limited to
     * [PROBE_TIMEOUT_MS].
     */
    private object KtorNet : Net {
        /**
         * The client is built on first use, so attaching and rewriting need no network setup.
         */
        private val client: HttpClient by lazy { createHttpClient() }

        override suspend fun reachable(url: String): Boolean = try {
            withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                // Any HTTP status, even an error, counts as reachable: only an answer within the
                // timeout matters here.
                client.head(url)
                true
            } ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            false
        }

        override suspend fun text(url: String): String? = try {
            withTimeoutOrNull(PROBE_TIMEOUT_MS) {
                val response = client.get(url)
                if (response.status.isSuccess()) response.bodyAsText() else null
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    private const val KEY_CURRENT = "api_domain"
    private const val RECOVERY_EVERY_MS = 60_000L
    private const val PROBE_TIMEOUT_MS = 8_000L
}

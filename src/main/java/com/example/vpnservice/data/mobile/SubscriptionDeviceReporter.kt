package com.example.vpnservice.data.mobile

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CancellationException

/**
 * Reports the subscription device's headers to the panel with a dedicated GET
 * request to each candidate subscription endpoint.
 *
 * Timeouts, connect errors and non-2xx responses are swallowed here and surface
 * only as [Result.Unreachable] / [Result.Rejected]; only coroutine cancellation
 * is propagated from a request.
 *
 * The candidate endpoints are re-read from [links] at call time rather than
 * cached in the constructor.
 */
class SubscriptionDeviceReporter(
    private val links: SubscriptionLinkStore,
    private val client: HttpClient,
    private val timeoutMs: Long = 15_000L,
) {
    /**
     * The three cases are exclusive: Reported on the first 2xx, Rejected only when no endpoint
     * succeeded and at least one replied.
     */
    sealed interface Result {
        /** Some endpoint 2xx-ed: the panel has the headers. */
        data class Reported(val url: String, val status: Int) : Result

        /** Endpoint responded with a non-2xx status. */
        data class Rejected(val url: String, val status: Int) : Result {
            /**
             * A 4xx other than 408 and 429 is final; every other status may be
             * transient.
             */
            val final: Boolean get() = status in 400..499 && status != 408 && status != 429
        }

        /** No endpoint responded at all (network / timeout / TLS failure). */
        data object Unreachable : Result
    }

    /**
     * Sends the device report across every candidate endpoint (primary first,
     * then fallback), stopping at the first 2xx. A failure — thrown or non-2xx —
     * on one endpoint falls through to the next rather than aborting.
     */
    suspend fun report(headers: SubscriptionDeviceHeaders): Result {
        // Read per call so a link change takes effect on the next report.
        val current = links.fresh()
        // distinct() keeps one request when the fallback equals the primary; a null fallback is
        // dropped, so the list holds one or two entries.
        val endpoints = listOfNotNull(current.url, current.fallbackUrl).distinct()
        var lastFailure: Result.Rejected? = null

        for (endpoint in endpoints) {
            val response = request(endpoint, headers) ?: continue
            val status = response.status.value
            if (response.status.isSuccess()) return Result.Reported(endpoint, status)
            lastFailure = Result.Rejected(endpoint, status)
        }
        // A non-2xx answer outranks silence: if any endpoint responded, the last Rejected is
        // returned even when a later one was unreachable.
        return lastFailure ?: Result.Unreachable
    }

    private suspend fun request(endpoint: String, headers: SubscriptionDeviceHeaders): HttpResponse? =
        try {
            // withTimeout throws TimeoutCancellationException, a CancellationException subclass,
            // so its catch must come before the CancellationException catch or a slow endpoint
            // would cancel the whole report.
            withTimeout(timeoutMs) {
                HttpStatement(HttpRequestBuilder().apply {
                    url(endpoint)
                    for ((name, value) in headers.asMap()) header(name, value)
                    method = HttpMethod.Get
                }, client).execute()
            }
        } catch (e: TimeoutCancellationException) {
            // A timed-out endpoint counts as unreachable, not as cancellation.
            null
        } catch (e: CancellationException) {
            // Propagate structured cancellation.
            throw e
        } catch (e: Throwable) {
            // Connect, TLS and other thrown errors become null so the loop moves to the next
            // endpoint.
            null
        }
}

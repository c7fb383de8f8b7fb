/*
 * Reports whether a URL answers an HTTP HEAD request within the time limit, giving false rather
 * than an exception on failure.
 */
package com.example.vpnservice.data.mobile

import io.ktor.client.HttpClient
import io.ktor.client.request.head
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class SubscriptionLinkProbe(
    private val client: HttpClient,
    private val timeoutMs: Long = 6_000L,
) {
    suspend fun isReachable(url: String): Boolean {
        return try {
            withTimeout(timeoutMs) {
                client.head(url)
            }
            // Any response returned without throwing counts, whatever its status.
            true
        } catch (_: TimeoutCancellationException) {
            false
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Throwable) {
            false
        }
    }
}

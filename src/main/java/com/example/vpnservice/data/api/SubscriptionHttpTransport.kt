/*
 * Runs the GET for subscription downloads with fixed headers and a per-request timeout. It returns
 * the body text, or throws when the status is not 2xx.
 */
package com.example.vpnservice.data.api

import com.example.vpnservice.platform.NetworkTimeouts
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess

class SubscriptionHttpTransport(
    private val client: HttpClient
) {
    private companion object {
        const val SUBSCRIPTION_USER_AGENT = "v2rayNG/1.8.19"
    }

    suspend fun getText(url: String): String {
        val response = client.prepareGet(url) {
            header(HttpHeaders.UserAgent, SUBSCRIPTION_USER_AGENT)
            header(HttpHeaders.Accept, "*/*")
            timeout {
                connectTimeoutMillis = NetworkTimeouts.CONNECT_MS
                socketTimeoutMillis = NetworkTimeouts.SOCKET_MS
                // The connect and socket limits repeat the client defaults, but the request limit
                // here uses SUBSCRIPTION_LOAD_MS in place of REQUEST_MS.
                requestTimeoutMillis = NetworkTimeouts.SUBSCRIPTION_LOAD_MS
            }
        }.execute()

        // Any status outside 200–299 throws IllegalStateException; for example, a 404 gives
        // subscription_http_404.
        if (!response.status.isSuccess()) {
            error("subscription_http_${response.status.value}")
        }

        return response.bodyAsText()
    }
}

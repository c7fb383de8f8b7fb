/*
 * Downloads a subscription body and follows it once when the body is itself a URL. The resulting
 * text then goes to SubscriptionParser.
 */
package com.example.vpnservice.data.api

import com.example.vpnservice.domain.Subscription
import com.example.vpnservice.domain.SubscriptionParser
import io.ktor.client.HttpClient

class SubscriptionApi(
    client: HttpClient,
    private val parser: SubscriptionParser
) {
    private val transport = SubscriptionHttpTransport(client)

    suspend fun fetchFromUrl(subscriptionUrl: String): Subscription {
        val responseText = fetchText(subscriptionUrl.trim())
        val payload = resolveSubscriptionPayload(responseText)
        return parser.parse(payload)
    }

    private suspend fun fetchText(url: String): String = transport.getText(url)

    private suspend fun resolveSubscriptionPayload(responseText: String): String {
        val normalized = responseText.trim().removePrefix("\uFEFF")
        if (!normalized.startsWith("http://", ignoreCase = true) && !normalized.startsWith("https://", ignoreCase = true)) {
            return normalized
        }

        val nestedUrl = normalized.lineSequence()
            .firstOrNull { line ->
                val trimmed = line.trim()
                trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)
            }
            ?.trim()
            ?: normalized

        return fetchText(nestedUrl)
    }
}

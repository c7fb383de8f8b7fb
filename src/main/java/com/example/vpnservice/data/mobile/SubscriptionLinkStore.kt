package com.example.vpnservice.data.mobile

import com.example.vpnservice.domain.SubscriptionParser
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/** Keeps the subscription links of the current session and loads the server list from them. */
class SubscriptionLinkStore(
    private val api: MobileApi,
    private val client: HttpClient,
    private val parser: SubscriptionParser,
    private val settings: Settings,
    private val serverListCache: ServerListCache,
    private val currentSessionId: () -> String?,
    private val timeoutMs: Long = 15_000L,
) {
    // Fetches the links from the API and stores them for the session that was active at the call.
    suspend fun fresh(): SubscriptionLinks {
        val sessionAtFetch = currentSessionId()
        val links = api.subscriptionLinks()
        save(links, sessionAtFetch)
        return links
    }

    sealed interface ServersResult {
        data class Loaded(val count: Int) : ServersResult
        data object NoLink : ServersResult
        data object Unreachable : ServersResult
        data object Empty : ServersResult
    }

    // Tries the primary URL, then the fallback URL, and caches the parsed share links as the server list.
    suspend fun loadServers(headers: Map<String, String>): ServersResult {
        // The session is read before any await so the later check can tell whether it changed
        // meanwhile.
        val sessionAtFetch = currentSessionId() ?: return ServersResult.NoLink
        val links = cached() ?: return ServersResult.NoLink
        // distinct() keeps the same URL from being fetched twice when both fields hold it; a null
        // fallback is dropped.
        val urls = listOfNotNull(links.url, links.fallbackUrl).distinct()
        for (url in urls) {
            val raw = fetch(url, headers) ?: continue
            val shareLinks = parser.shareLinks(raw)
            // An empty list from a reachable URL is final: the fallback is not tried, since only a
            // failed fetch (null) moves on.
            if (shareLinks.isEmpty()) return ServersResult.Empty
            val entries = shareLinks.mapIndexed { i, link ->
                ServerEntry(
                    id = "link-$i",
                    name = parser.parseLink(link)?.name ?: "Server ${i + 1}",
                    url = link,
                )
            }
            val serverList = ServerList(shareLinks.size, servers = entries)
            // Account may have changed during the await — drop it, don't cache stale data.
            if (sessionAtFetch != currentSessionId()) return ServersResult.NoLink
            serverListCache.save(serverList, sessionAtFetch)
            return ServersResult.Loaded(shareLinks.size)
        }
        return ServersResult.Unreachable
    }

    fun cached(): SubscriptionLinks? {
        val sessionId = currentSessionId() ?: return null
        val raw = settings.getStringOrNull(KEY) ?: return null
        val stored = runCatching { mobileJson.decodeFromString<StoredSubscriptionLinks>(raw) }.getOrElse { return null }
        // Links stored under another session are ignored rather than removed, so they stay until
        // the next save or clear().
        return stored.takeIf { it.sessionId == sessionId }?.links
    }

    fun clear() {
        settings.remove(KEY)
    }

    private fun save(links: SubscriptionLinks, sessionAtFetch: String?) {
        // Session ended during the API call (e.g. sign-out): don't persist.
        if (sessionAtFetch == null || sessionAtFetch != currentSessionId()) return
        settings.putString(KEY, mobileJson.encodeToString(StoredSubscriptionLinks(links, sessionAtFetch)))
    }

    private suspend fun fetch(url: String, headers: Map<String, String>): String? = try {
        withTimeout(timeoutMs) {
            val resp = client.prepareGet(url) {
                headers.forEach { (k, v) -> header(k, v) }
            }.execute()
            if (resp.status.isSuccess()) resp.bodyAsText() else null
        }
    } catch (_: TimeoutCancellationException) {
        null
    } catch (c: CancellationException) {
        throw c
    } catch (_: Throwable) {
        null
    }

    private companion object {
        const val KEY = "mobile_subscription_links"
    }
}

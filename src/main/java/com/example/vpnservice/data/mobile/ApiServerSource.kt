package com.example.vpnservice.data.mobile

import com.example.vpnservice.domain.LoadedServers
import com.example.vpnservice.domain.ServerSource
import com.example.vpnservice.domain.SubscriptionParser
import com.example.vpnservice.domain.isNotice
import com.example.vpnservice.domain.withName

/**
 * [ServerSource] backed by the mobile API: fetches the server list and runs each
 * entry's `url` through [SubscriptionParser.parseLink]. A locked list yields no
 * nodes, only the entry names.
 */
class ApiServerSource(
    private val api: MobileApi,
    private val parser: SubscriptionParser,
    private val cache: ServerListCache? = null,
    private val currentSessionId: () -> String? = { null },
) : ServerSource {

    override suspend fun load(): LoadedServers {
        // Only cache the fetched list when a session exists and it did not change during the fetch.
        val sessionIdAtStart = currentSessionId()
        val list = api.servers()
        // A session switch or sign-out during the fetch would otherwise store one account's list
        // under another session, or cache it with no session to scope it.
        if (sessionIdAtStart != null && sessionIdAtStart == currentSessionId()) {
            cache?.save(list, sessionIdAtStart)
        }
        // A live load has no snapshot time, so fetchedAtMs is null; only cached results carry one.
        return toLoaded(list, fetchedAtMs = null)
    }

    override suspend fun cached(): LoadedServers? {
        val session = currentSessionId()
        // A null session is still passed in, so the cache decides whether anything is readable
        // without a session.
        val snapshot = cache?.read(session) ?: return null
        // Map the snapshot the same way as a live load.
        return toLoaded(snapshot.list, fetchedAtMs = snapshot.fetchedAtMs)
    }

    private fun toLoaded(list: ServerList, fetchedAtMs: Long?): LoadedServers {
        if (list.locked) {
            // Locked lists keep only names; urls are not parsed even if present.
            return LoadedServers(nodes = emptyList(), locked = true, lockedServerNames = list.servers.map { it.name }, fetchedAtMs = fetchedAtMs)
        }
        var unsupported = 0
        // Notice entries are dropped; entries that fail to parse are counted as unsupported.
        val nodes = list.servers.mapNotNull { server ->
            val parsed = server.url?.let { parser.parseLink(it) }
            // Notice entries are neither kept nor counted as unsupported, so the skipped count
            // covers only unparseable entries.
            if (parsed != null && parsed.isNotice()) return@mapNotNull null
            // An entry with no url also counts as unsupported, since it yields no parsed node.
            if (parsed == null) unsupported++
            parsed?.withName(server.name)
        }
        return LoadedServers(nodes = nodes, unsupportedCount = unsupported, fetchedAtMs = fetchedAtMs)
    }
}

/*
 * Keeps a single server list in Settings under one key, stamped with the save time and the session
 * id, and each save overwrites the previous entry.
 */
package com.example.vpnservice.data.mobile

import com.russhwolf.settings.Settings

class ServerListCache(
    private val settings: Settings,
    private val nowMs: () -> Long = ::systemNowMs,
) {
    fun save(list: ServerList, sessionId: String?) {
        sessionId ?: return
        val cached = CachedServerList(list, nowMs(), sessionId)
        settings.putString(KEY, mobileJson.encodeToString(CachedServerList.serializer(), cached))
    }

    fun read(sessionId: String?): CachedServerList? {
        sessionId ?: return null
        val raw = settings.getStringOrNull(KEY) ?: return null
        // A corrupt entry, or one saved under a different session, reads as null rather than
        // throwing.
        return runCatching { mobileJson.decodeFromString(CachedServerList.serializer(), raw) }
            .getOrNull()
            ?.takeIf { it.sessionId == sessionId }
    }

    fun clear() {
        settings.remove(KEY)
    }

    private companion object {
        const val KEY = "mobile_server_list_cache"
    }
}

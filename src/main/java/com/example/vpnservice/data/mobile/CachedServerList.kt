package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** Offline copy of a server list, with when it was fetched and the session it belongs to. */
@Serializable
data class CachedServerList(
    val list: ServerList,
    val fetchedAtMs: Long,
    val sessionId: String,
)

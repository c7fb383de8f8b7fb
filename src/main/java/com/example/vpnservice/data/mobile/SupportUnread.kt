package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** Number of support replies the user has not read. */
@Serializable
data class SupportUnread(
    val unread: Int = 0,
)

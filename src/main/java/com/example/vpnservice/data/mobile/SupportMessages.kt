package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A batch of the support chat and the poll interval the server asks for. */
@Serializable
data class SupportMessages(
    val messages: List<SupportMessage> = emptyList(),
    @SerialName("poll_interval_seconds") val pollIntervalSeconds: Int,
)

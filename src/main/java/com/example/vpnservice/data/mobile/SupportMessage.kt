package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of the support chat. [timestamp] is in epoch seconds (fractional), the value the
 * next poll passes as `after`; [imagePath] is the path an uploaded image was stored under.
 */
@Serializable
data class SupportMessage(
    val id: String,
    val timestamp: Double,
    val text: String = "",
    @SerialName("image_path") val imagePath: String? = null,
)

package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A support message to send; [imagePath] comes from a prior image upload. */
@Serializable
data class SupportSendRequest(
    val text: String,
    @SerialName("image_path") val imagePath: String? = null,
)

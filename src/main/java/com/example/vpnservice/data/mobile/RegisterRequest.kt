package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** Registration form; [reflink] and [promocode] are null when not given. */
@Serializable
data class RegisterRequest(
    val username: String,
    val password: String,
    val device: DeviceInfo,
    val reflink: String? = null,
    val promocode: String? = null,
)

/*
 * Serializable password-change request whose fields map to snake_case JSON names.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is required, since none has a default.
 */
@Serializable
data class ChangePasswordRequest(
    @SerialName("current_password") val currentPassword: String,
    @SerialName("new_password") val newPassword: String,
    @SerialName("sign_out_other_devices") val signOutOtherDevices: Boolean
)

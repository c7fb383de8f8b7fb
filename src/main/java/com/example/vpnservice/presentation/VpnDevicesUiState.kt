/*
 * Device screen state: devices, limit offer, error, and progress for delete, limit payment and key
 * change.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.DeviceLimitOffer
import com.example.vpnservice.data.mobile.VpnDevice

data class VpnDevicesUiState(
    val devices: List<VpnDevice> = emptyList(),
    val limit: DeviceLimitOffer? = null,
    val isLoading: Boolean = false,
    val error: UiError? = null,
    val deletingHwid: String? = null,
    val isPayingLimit: Boolean = false,
    val isChangingKey: Boolean = false,
    val newSubscriptionUrl: String? = null,
    val keyChanged: Boolean = false,
) {
    /**
     * Loaded depends on limit alone: an empty device list with a limit still counts as loaded.
     */
    val isLoaded: Boolean get() = limit != null
}

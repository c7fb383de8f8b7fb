/*
 * Device screen outcomes: deletion, key change, a failed action carrying a UiError, or a payment
 * URL to open.
 */
package com.example.vpnservice.presentation

sealed class VpnDevicesEvent {
    data object DeviceDeleted : VpnDevicesEvent()
    data object KeyChanged : VpnDevicesEvent()
    data class ActionFailed(val error: UiError) : VpnDevicesEvent()
    data class OpenPayment(val url: String) : VpnDevicesEvent()
}

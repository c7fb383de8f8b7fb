package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.DeviceSession

/**
 * UI state for the signed-in devices list. [revokingId] is the session whose revoke
 * request is in flight; further revokes are ignored while it is set.
 */
data class DevicesUiState(
    val sessions: List<DeviceSession> = emptyList(),
    val isLoading: Boolean = false,
    val revokingId: String? = null,
    val error: UiError? = null,
)

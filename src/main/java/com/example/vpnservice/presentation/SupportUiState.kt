/*
 * Immutable snapshot of the support screen: messages, load status, separate loading and sending
 * flags, and an optional UiError.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.SupportMessage

data class SupportUiState(
    val messages: List<SupportMessage> = emptyList(),
    val isLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val isSending: Boolean = false,
    val error: UiError? = null,
)

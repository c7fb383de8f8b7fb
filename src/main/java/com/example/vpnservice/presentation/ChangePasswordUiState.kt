/*
 * Form state for a password change: saving, failed with an error, or done.
 */
package com.example.vpnservice.presentation

data class ChangePasswordUiState(
    val isSaving: Boolean = false,
    val error: UiError? = null,
    val done: Boolean = false,
)

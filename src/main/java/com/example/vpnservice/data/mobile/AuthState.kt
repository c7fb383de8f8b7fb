package com.example.vpnservice.data.mobile

/**
 * Authentication state. The `LoggedOut` variant may carry a machine-readable
 * [reasonCode].
 */
sealed class AuthState {
    data object LoggedIn : AuthState()
    /**
     * A null reasonCode means no reason was given.
     */
    data class LoggedOut(val reasonCode: String? = null) : AuthState()
}

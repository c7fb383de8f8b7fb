/*
 * Support screen outcomes: a message was sent, or an action failed with a UiError.
 */
package com.example.vpnservice.presentation

sealed class SupportEvent {
    data object Sent : SupportEvent()
    data class ActionFailed(val error: UiError) : SupportEvent()
}

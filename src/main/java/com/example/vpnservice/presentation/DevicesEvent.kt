package com.example.vpnservice.presentation

/** Eventos pontuais da tela de dispositivos. */
sealed class DevicesEvent {
    /**
     * Carries the failure so the screen can show it once without keeping it in state.
     */
    data class ActionFailed(val error: UiError) : DevicesEvent()
    data object Revoked : DevicesEvent()
}

package com.example.vpnservice.presentation

/** Намерения пользователя для экрана приветствия. */
sealed interface GreetingIntent {
    /**
     * The single intent; Load replaces any earlier state when re-sent.
     */
    data object Load : GreetingIntent
}

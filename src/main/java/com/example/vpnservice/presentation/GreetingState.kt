package com.example.vpnservice.presentation

/** Состояние экрана приветствия — неизменяемый снимок для UI. */
data class GreetingState(
    val text: String = "",
    val isLoaded: Boolean = false
)

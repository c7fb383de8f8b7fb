package com.example.vpnservice.domain

/** A greeting to show. */
data class GreetingMessage(val text: String)

package com.example.vpnservice.data

import com.example.vpnservice.Platform
import com.example.vpnservice.domain.GreetingMessage
import com.example.vpnservice.domain.GreetingRepository

/** Greets by the name of the platform the library runs on. */
class DefaultGreetingRepository(
    private val platform: Platform,
) : GreetingRepository {
    /**
     * platform.name is read on each call, e.g. "Hello, Java 17.0.2 on Linux!".
     */
    override fun getGreeting(): GreetingMessage = GreetingMessage("Hello, ${platform.name}!")
}

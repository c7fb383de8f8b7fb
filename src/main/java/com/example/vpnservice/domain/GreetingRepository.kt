/*
 * Contract for supplying a GreetingMessage, which GetGreetingUseCase reads through getGreeting.
 */
package com.example.vpnservice.domain

interface GreetingRepository {

    fun getGreeting(): GreetingMessage
}

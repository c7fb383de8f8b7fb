/*
 * Wraps GreetingRepository so that callers get a greeting by calling the use case like a function.
 */
package com.example.vpnservice.domain

class GetGreetingUseCase(private val repository: GreetingRepository) {

    operator fun invoke(): GreetingMessage = repository.getGreeting()
}

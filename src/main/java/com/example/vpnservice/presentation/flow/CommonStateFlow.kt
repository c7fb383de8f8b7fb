/*
 * Adds a synchronous read of the current StateFlow value alongside CommonFlow's callback-based
 * watch.
 */
package com.example.vpnservice.presentation.flow

import kotlinx.coroutines.flow.StateFlow

class CommonStateFlow<T>(
    private val stateFlow: StateFlow<T>
): CommonFlow<T>(stateFlow) {

    val value: T
        get() = stateFlow.value
}

/*
 * Gives each view model a main-thread coroutine scope whose SupervisorJob keeps one failed launch
 * from cancelling the others, and clear cancels all of them.
 */
package com.example.vpnservice.presentation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

open class BaseViewModel {
    protected val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main
    )

    fun clear() {
        scope.cancel()
    }
}

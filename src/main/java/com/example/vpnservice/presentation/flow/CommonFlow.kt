package com.example.vpnservice.presentation.flow

import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope

open class CommonFlow<out T>(private val flow: Flow<T>) {
    // Collects the flow on a new main scope; closing the result cancels the collection and the scope.
    fun watch(block: (T) -> Unit): Closeable {
        val scope = MainScope()

        // Each watch call gets its own scope, so closing one watcher leaves others running.
        val job = scope.launch {
            flow.collect {
                block(it)
            }
        }
        return object : Closeable {
            override fun close() {
                // Cancelling the scope alone would also stop the job; both calls are harmless if
                // repeated.
                job.cancel()
                scope.cancel()
            }
        }
    }
}

/*
 * Single-method callback that CommonFlow.watch returns to stop its running collection.
 */
package com.example.vpnservice.presentation.flow

fun interface Closeable {
    fun close()
}

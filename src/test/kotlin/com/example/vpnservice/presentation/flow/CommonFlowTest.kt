/*
 * Checks that closing the handle returned by watch stops only that watcher: a value emitted
 * afterwards reaches the other watcher but not the closed one.
 */
package com.example.vpnservice.presentation.flow

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class CommonFlowTest {
    @Test
    fun `closing one watcher stops its delivery and leaves the other watching`() = runBlocking {
        val source = MutableSharedFlow<Int>()
        val flow = source.asCommonFlow()
        // Copy-on-write lists, as the watchers may append on another thread than the one
        // asserting.
        val first = CopyOnWriteArrayList<Int>()
        val second = CopyOnWriteArrayList<Int>()
        val firstWatch = flow.watch { first += it }
        flow.watch { second += it }.use {
            // The flow keeps no replay, so a value emitted before both watchers subscribe would be
            // lost; the timeout fails instead of hanging.
            withTimeout(5_000) { source.subscriptionCount.first { it == 2 } }
            source.emit(1)
            withContext(Dispatchers.Main) { }

            firstWatch.close()
            source.emit(2)
            // Runs after anything the emit queued on the main thread.
            withContext(Dispatchers.Main) { }

            assertEquals(listOf(1), first)
            assertEquals(listOf(1, 2), second)
        }
    }

    private inline fun <R> Closeable.use(block: () -> R): R = try { block() } finally { close() }
}

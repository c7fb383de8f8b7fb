package com.example.vpnservice.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

// Runs one test under the semaphore; once stop() reports true, cancels the remaining tests in the scope
private class ParallelPassTask(
  private val semaphore: Semaphore,
  private val stopped: Ref.BooleanRef,
  private val test: suspend (Int) -> Unit,
  private val index: Int,
  private val stop: () -> Boolean,
  private val scope: CoroutineScope,
) {
  /**
   * At most as many tests as the semaphore has permits run at once; a test that gets a permit
   * after stopping is skipped.
   */
  suspend operator fun invoke() = semaphore.withPermit {
    if (stopped.element) return@withPermit
    test(index)
    // Only the first task that sees stop() return true sets the flag and cancels its sibling
    // coroutines.
    if (!stopped.element && stop()) {
      stopped.element = true
      scope.coroutineContext.cancelChildren()
    }
  }
}

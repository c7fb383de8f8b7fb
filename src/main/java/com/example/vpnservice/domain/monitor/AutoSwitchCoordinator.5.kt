package com.example.vpnservice.domain.monitor

import android.os.SystemClock
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutoSwitchCoordinator(
    private val servers: Servers,
    private val effects: Effects,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
    private val config: Config = Config(),
    private val policy: AutoSwitchPolicy =
        AutoSwitchPolicy(
            switchCandidates = config.switchCandidates,
            switchCooldownMs = config.switchCooldownMs,
            minGainMs = config.minGainMs
        )
) {

    interface Servers {
        suspend fun keys(): List<String>?
        suspend fun measure(key: String): Long?
        suspend fun internetReachable(): Boolean? = null
        fun isLastResort(key: String): Boolean = false
    }

    enum class NextServer { Switched, NoneWorking, Failed }
    enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    private val history = CandidateHistory(config.successTtlMs)

    private val heavyWork = Mutex()

    @Volatile
    private var poolTest: Job? = null

    private val lock = Mutex()

    @Volatile
    private var currentKey: String? = null

    suspend fun testPool(parallelism: Int): List<String>? = coroutineScope {
        val job = async(start = CoroutineStart.LAZY) { runPoolTest(parallelism) }
        poolTest = job
        job.start()
        job.join()
        // Only clear the slot if no newer testPool call has replaced it; a concurrent caller's job
        // must stay cancellable by switchToNext.
        if (poolTest === job) poolTest = null
        // A job cancelled by switchToNext yields null instead of throwing, since join does not
        // rethrow its cancellation.
        if (job.isCancelled) null else job.await()
    }

    suspend fun switchToNext(): NextServer {
        // A running pool test is cancelled first so it releases heavyWork and the switch is not
        // kept waiting behind it.
        poolTest?.cancel()
        return heavyWork.withLock {
            val current = currentKey
            effects.onCheckingServers(true)
            try {
                val allKeys =
                    servers.keys().orEmpty().filterNot { it == current }
                if (allKeys.isEmpty()) return NextServer.NoneWorking

                val candidates =
                    testCandidates(
                        allKeys,
                        currentKey = current,
                        stopAfterWorking = config.replacementEnoughWorking,
                        parallelism = config.replacementParallelism
                    )

                // currentKey changed while candidates were being tested, so another path already
                // switched; report that instead of switching again.
                if (current != currentKey) return NextServer.Switched

                val target = lock.withLock {
                    policy.chooseReplacement(current, candidates, clock())
                } ?: return NextServer.NoneWorking

                return when (switchTo(current, target, SwitchReason.UserRequest)) {
                    SwitchResult.Switched -> NextServer.Switched
                    // A timed-out switch is reported as switched rather than failed.
                    SwitchResult.TimedOut -> NextServer.Switched
                    SwitchResult.NotTried, SwitchResult.Failed ->
                        if (current != currentKey) NextServer.Switched else NextServer.Failed
                }
            } finally {
                effects.onCheckingServers(false)
            }
        }
    }

    /**
     * Forced switch with no reason, for a caller-chosen target; it does not take heavyWork.
     */
    suspend fun hop(fromKey: String?, toKey: String): SwitchResult = switchTo(fromKey, toKey, reason = null, forced = true)

    private suspend fun testCandidates(
        keys: List<String>,
        currentKey: String?,
        stopAfterWorking: Int,
        parallelism: Int
    ): List<CandidateResult> = coroutineScope {
        val lastResort = keys.filterTo(mutableSetOf()) { servers.isLastResort(it) }
        // Last-resort servers are probed only when no primary candidate works, and are then
        // appended fastest first after the primary results.
        if (lastResort.isNotEmpty()) {
            val primary =
                keys.filterNot { it in lastResort }
            val primaryResults =
                runCandidateTests(primary, parallelism, currentKey, stopAfterWorking)
            val primaryWorking =
                primaryResults.count { it.rttMs != CandidateProber.NETWORK_ERROR_RTT_MS }
            return@coroutineScope if (primaryWorking > 0) {
                primaryResults
            } else {
                primaryResults +
                    runCandidateTests(
                        lastResort.toList(),
                        parallelism,
                        currentKey,
                        stopAfterWorking
                    ).sortedBy { it.rttMs }
            }
        }
        runCandidateTests(keys, parallelism, currentKey, stopAfterWorking)
    }

    private fun candidateOrder(
        keys: List<String>,
        currentKey: String?,
        lastResort: Set<String>
    ): List<String> {
        val now = clock()
        if (lastResort.isEmpty()) {
            return history.order(keys, currentKey, now, config.maxCandidates)
        }
        // Last-resort keys take their share of maxCandidates first; primary keys get what is left,
        // e.g. 8 max with 3 last-resort leaves 5.
        val community = history.order(lastResort.toList(), currentKey, now, config.maxLastResortCandidates)
        val primary =
            history.order(
                keys.filterNot { it in lastResort },
                currentKey,
                now,
                config.maxCandidates - community.size
            )
        return community + primary
    }

}

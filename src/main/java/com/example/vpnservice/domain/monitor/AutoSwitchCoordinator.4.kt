package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutoSwitchCoordinator(
    /** Server keys and latency probes (see [Servers]). */
    internal val servers: Servers,
    /** Everything the coordinator does to the outside world (see [Effects]). */
    private val effects: Effects,
    /** The user's "switch automatically" setting, read fresh before acting. */
    private val autoSwitchEnabled: () -> Boolean,
    /** Clock in ms. */
    internal val clock: () -> Long = { System.currentTimeMillis() },
    /** Knobs for the switching decisions. See [AutoSwitchPolicy]. */
    private val policy: AutoSwitchPolicy = AutoSwitchPolicy(),
) {
    /**
     * How server keys and latencies reach the coordinator.
     *
     * `keys()` is read by [checkForFaster] only while it holds [heavyWork].
     */
    interface Servers {
        /** Candidate keys, or `null` when no source has any. */
        suspend fun keys(): List<String>?

        /** Reachable latency in ms for [key], or `null` when unreachable. */
        suspend fun measure(key: String): Long?

        /** True for the fallback server. */
        fun isLastResort(key: String): Boolean = false

        /** Whether the internet is reachable, or `null` when unknown. */
        suspend fun internetReachable(): Boolean? = null
    }

    /** Outcome of one switch attempt. */
    enum class SwitchResult {
        Switched,
        Failed,
        NotTried,
        TimedOut,
    }

    /** Outcome of [checkForFaster]. */
    enum class FasterCheck {
        /** The policy said a check is not worth it now. */
        NotWorth,

        /** Another heavy job was running, or there were no keys. */
        NotRun,

        /** No candidate beat the current server. */
        NoneFaster,

        /** A faster server exists, but the device stays where it is. */
        SlowStaying,

        /** The device is on another server now. */
        Moved,
    }

    /** Search throttle. */
    private val searchBackoff = SearchBackoff()

    internal val history = CandidateHistory()

    /** Held by one heavy job at a time. */
    private val heavyWork = Mutex()

    /** Guards the policy, backoff and history state. */
    internal val lock = Mutex()

    // Read without lock from several coroutines; volatile makes each read see the latest write.
    @Volatile
    private var currentKey: String? = null

    private suspend fun canSearch(): Boolean = lock.withLock {
        searchBackoff.canSearch(clock())
    }

    private suspend fun stillDown(key: String): Boolean = lock.withLock {
        key == currentKey && policy.isDown()
    }

    /**
     * Tests every candidate one at a time and, when the policy finds a faster
     * server than the current one, switches to it if auto-switch is on.
     */
    suspend fun checkForFaster(): FasterCheck {
        // The key is captured before the sweep so a move made by another attempt during the test
        // can be detected by comparing it with currentKey afterwards.
        val key = currentKey
        // The policy check runs under lock but before heavyWork, so a check that isn't worth it
        // costs no mutex contention.
        val worth = lock.withLock { policy.worthCheckingForFaster(clock()) }
        if (!worth) return FasterCheck.NotWorth
        // tryLock never waits: a second heavy job returns NotRun at once instead of queuing behind
        // the one running.
        if (!heavyWork.tryLock()) return FasterCheck.NotRun

        try {
            val candidates = servers.keys() ?: return FasterCheck.NotRun
            effects.onCheckingServers(true)

            try {
            // One candidate at a time with no early stop, so every key gets a latency before the
            // policy compares them.
            val results = testCandidates(candidates, currentKey = key, stopAfterWorking = Int.MAX_VALUE, parallelism = 1)
            // The device moved to another server while the test ran.
            if (key != currentKey) return FasterCheck.Moved
            val faster = lock.withLock { policy.chooseFaster(key, results, clock()) }
                ?: return FasterCheck.NoneFaster
            // Read fresh — the user may have turned auto-switch off while the
            // sweep ran.
            if (!autoSwitchEnabled()) return FasterCheck.SlowStaying
            val result = switchTo(key, faster, SwitchReason.ServerSlow)
            return when (result) {
                // A timed-out switch is counted as moved, since the device may already be on the
                // new server.
                SwitchResult.Switched, SwitchResult.TimedOut -> FasterCheck.Moved
                // Another attempt may have moved us while this one ran.
                SwitchResult.NotTried, SwitchResult.Failed ->
                    if (key != currentKey) FasterCheck.Moved else FasterCheck.SlowStaying
            }
            } finally {
                // Runs on every exit after the flag was raised true, so observers never see it
                // stuck on.
                effects.onCheckingServers(false)
            }
        } finally {
            // Released in the outer finally, so the mutex is freed on every return after tryLock
            // succeeded, including the null-keys exit.
            heavyWork.unlock()
        }
    }

    /** Working candidate keys with their latencies. */
    suspend fun workingCandidates(): Map<String, Long> =
        lock.withLock { history.working(clock()) }
}

package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AutoSwitchCoordinator(
    private val effects: Effects,
    private val clock: () -> Long,
    private val config: Config = Config(),
) {
    // ==========================================================================
    // Fields
    // ==========================================================================

    private val policy = AutoSwitchPolicy(
        downConfirmSamples = config.downConfirmSamples,
        initialCooldownMs = config.initialCooldownMs,
        maxCooldownMs = config.maxCooldownMs,
        cooldownDecayMs = config.cooldownDecayMs,
    )
    private val searchBackoff = SearchBackoff()

    /**
     * Serializes the heavy work — a switch or the post-network-change rebuild —
     * so the two can't interleave. The cheap network-change detection holds
     * only [lock].
     */
    val heavyWork = Mutex()

    /** The in-flight pool test, so a network change can cancel it. */
    @Volatile
    private var poolTest: Job? = null

    internal val lock = Mutex()
    @Volatile
    private var currentKey: String? = null
    @Volatile
    private var verified = false
    private var restartTried = false
    private var lastNetworkRestartAtMs: Long? = null

    private var lastNetworkResetAtMs: Long? = null
    @Volatile
    private var networkRestartRunning = false
    private var networkResetOwed = false

    private var networkChanges = 0

    private var coreNetworkChanges = 0
    private val alerted = mutableSetOf<Alert>()
    /** Backoff for the give-up re-probe; reset to [Config.giveUpProbeInitialMs]. */
    private var giveUpProbeMs = 0L

    // ==========================================================================
    // PUBLIC -- Lifecycle / Network Events
    // ==========================================================================

    /**
     * Handle a network change. Returns true iff the post-change rebuild of the
     * current key actually switched.
     */
    suspend fun onNetworkChanged(): Boolean {
        val now = clock()
        val (key, change) = lock.withLock {
            networkChanges += 1
            // Captures this change's sequence number; compared later against coreNetworkChanges to
            // detect that a newer change superseded it.
            val myChange = networkChanges
            verified = false
            // Defer the reset within the throttle window instead of dropping
            // it: the latest network state still has to be acted on once the
            // burst settles.
            val lastReset = lastNetworkResetAtMs
            // Example with the default 2_000 ms gap: changes at 0 and 1_500 ms apply one reset and
            // mark the second as owed.
            if (lastReset != null && now - lastReset < config.networkResetMinGapMs) {
                networkResetOwed = true
            } else {
                lastNetworkResetAtMs = now
                networkResetOwed = false
                policy.onNetworkChanged()
                searchBackoff.reset()
                restartTried = false
                giveUpProbeMs = config.giveUpProbeInitialMs
            }

            // No rebuild while one is running, within the restart gap, or
            // without a current key.
            if (networkRestartRunning) return false
            val lastRestart = lastNetworkRestartAtMs
            // With the default 10_000 ms gap, a change 4_000 ms after the last rebuild triggers
            // none.
            if (lastRestart != null && now - lastRestart < config.networkRestartMinGapMs) {
                return false
            }
            val current = currentKey ?: return false
            // Set while still holding lock, so two concurrent network changes cannot both pass the
            // check and start rebuilds.
            networkRestartRunning = true
            current to myChange
        }

        try {
            effects.onNetworkRestarting()
            // Cancel the superseded pool test first; then wait, bounded by
            // networkRestartWaitMs, on heavyWork so the rebuild serializes
            // against an in-flight switch.
            poolTest?.cancel()
            // withTimeoutOrNull gives no sign of whether the lock was taken, so the flag records
            // it; unlocking without holding it would throw.
            var acquired = false
            withTimeoutOrNull(config.networkRestartWaitMs) {
                heavyWork.lock()
                acquired = true
            }
            if (!acquired) {
                return false
            }
            val restarted = try {
                // If a later network change was already handled by core rebuild logic (counter at
                // or past this change's number), this rebuild is stale and is skipped.
                if (lock.withLock { coreNetworkChanges >= change }) {
                    false
                } else {
                    // Switching from the current key to itself rebuilds it in place on the new
                    // network.
                    switchTo(key, key, null, false, true) == SwitchResult.Switched
                }
            } finally {
                // Released in finally so a failing or cancelled switch cannot leave heavyWork held
                // and block every later switch and rebuild.
                heavyWork.unlock()
            }
            return restarted
        } finally {
            // Cleared in an outer finally so a timeout, early return or exception still lets the
            // next network change start a rebuild.
            networkRestartRunning = false
        }
    }

    /** Applies a network reset deferred by [onNetworkChanged] once the throttle gap has passed. */
    private fun applyOwedNetworkReset() {
        val now = clock()
        if (networkResetOwed) {
            val lastReset = lastNetworkResetAtMs
            // A null last reset counts as the gap having passed.
            if (lastReset == null || now - lastReset >= config.networkResetMinGapMs) {
                networkResetOwed = false
                lastNetworkResetAtMs = now
                // Owed resets call onNetworkBudgetRestored rather than onNetworkChanged, and leave
                // restartTried unchanged.
                policy.onNetworkBudgetRestored()
                searchBackoff.reset()
                giveUpProbeMs = config.giveUpProbeInitialMs
            }
        }
    }

    suspend fun onAutoSwitchEnabled() {
        lock.withLock {
            // Clear only the search backoff and the give-up probe; per-node
            // swap budgets are kept.
            searchBackoff.reset()
            giveUpProbeMs = config.giveUpProbeInitialMs
        }
    }

    private suspend fun alertOnce(alert: Alert) {
        // Set.add returns false for an alert already present, so each alert kind posts at most
        // once; the post runs outside lock.
        val shouldPost = lock.withLock { alerted.add(alert) }
        if (shouldPost) effects.onAlert(alert)
    }

    // ==========================================================================
    // Nested Types
    // ==========================================================================

    enum class Alert {
        DownAutoSwitchOff, DownNoAlternative, GaveUp, NoInternet
    }

    enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    class Config(
        val downConfirmSamples: Int = 3,
        val initialCooldownMs: Long = 60_000,
        val maxCooldownMs: Long = 60 * 60_000L,
        val cooldownDecayMs: Long = 2 * 60 * 60_000L,
        val autoFailAfterAttempts: Int = 3,
        val autoFailWindowMs: Long = 10 * 60_000L,
        val healthProbeIntervalMs: Long = 5 * 60_000L,
        val broadProbeTimeoutMs: Long = 4_000L,
        val firstCycleHealingDelayMs: Long = 2_000L,
        val degradedTestThresholdMs: Long = 15_000L,
        val degradedTestTimeoutMs: Long = 4_000L,
        val networkHealTimeoutMs: Long = 1_500L,
        // Minimum gap between network-change rebuilds.
        val networkRestartMinGapMs: Long = 10_000L,
        val networkResetMinGapMs: Long = 2_000L,
        val giveUpProbeInitialMs: Long = 60_000L,
        val giveUpProbeMaxMs: Long = 60 * 60_000L,
        val preResumeQuarantine: AutoSwitchPolicy.PreResumeQuarantine =
            AutoSwitchPolicy.PreResumeQuarantine(),
        val batchSwitchDelayMs: Long = 500L,
        // How long a network-change rebuild waits for heavyWork before giving up.
        val networkRestartWaitMs: Long = 5_000L,
    )

    fun interface Switcher {
        fun request(fromKey: String?, toKey: String): Long?
    }
}

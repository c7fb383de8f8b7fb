package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutoSwitchCoordinator(
    private val effects: Effects,
    private val config: Config = Config(),
    networkChangesInitial: Int = 0,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    private val policy = AutoSwitchPolicy(
        AutoSwitchPolicy.Config(
            gracePeriodMs = config.gracePeriodMs,
            dropFirstSample = config.dropFirstSample,
            latencyLimitMs = config.latencyLimitMs,
            confirmationProbes = config.confirmationProbes,
            switchCooldownMs = config.switchCooldownMs,
            stagnationSamples = config.stagnationSamples,
            meaningfulImprovementMs = config.meaningfulImprovementMs,
            restartOwed = ::restartOwed,
            restartBeforeSwitch = config.restartBeforeSwitch,
            maxRttMs = config.maxRttMs,
            highRttMs = config.highRttMs,
        ),
        clock,
    )
    private val searchBackoff = SearchBackoff(
        SearchBackoff.Config(armAfterFailures = config.searchArmAfterFailures),
    )
    
    val heavyWork = Mutex()
    private val lock = Mutex()
    @Volatile var currentKey: String? = null
        private set
    @Volatile var verified = false
        private set
    private var restartTried = false
    private var networkResetOwed = false
    private var networkChanges = networkChangesInitial
    // What the starting/running engine core has come to include (advanced at
    // verification; see restartOwed).
    private var coreNetworkChanges = networkChangesInitial
    private var owedRestartTriedFor = networkChangesInitial
    
    enum class Alert { DownAutoSwitchOff, DownNoAlternative, GaveUp, NoInternet }
    private val alerted = mutableSetOf<Alert>()
    private var giveUpProbeMs = config.giveUpProbeInitialMs

    /** True when the core hasn't picked up the latest network change yet and
     *  no owed restart has been tried for that change. */
    private val restartOwed: Boolean
        get() = coreNetworkChanges < networkChanges &&
            owedRestartTriedFor < networkChanges

    /**
     * A requested switch from [fromKey] to [toKey] together with the holder
     * its outcome is delivered to.
     */
    private class PendingSwitch(
        val seq: Long,
        val fromKey: String?,
        val toKey: String,
        val reason: SwitchReason?,
        /** True for tunnel-chain hops. */
        val hop: Boolean = false,
        /** True when this switch carries a network-change restart. */
        val networkRestart: Boolean = false,
        /** Network change count at request time. */
        val networkChanges: Int = 0,
    ) {
        /**
         * Delivers the switch result to whoever requested the switch. detached marks a request
         * whose requester no longer waits on it.
         */
        val outcome = CompletableDeferred<SwitchOutcome>()
        var detached = false
    }

    suspend fun onProbe(key: String?, latencyMs: Long?, interactive: Boolean, regularIntervalMs: Long): Long? =
        judge(key, latencyMs, interactive, regularIntervalMs) {
            policy.recordProbe(latencyMs, clock())
        }

    suspend fun onTrafficDead(key: String?, interactive: Boolean, regularIntervalMs: Long): Long? =
        judge(key, null, interactive, regularIntervalMs) {
            policy.recordDead()
        }

    private suspend fun judge(
        key: String?,
        // null = failed measurement (dead traffic)
        latencyMs: Long?,
        interactive: Boolean,
        regularIntervalMs: Long,
        record: () -> AutoSwitchPolicy.Verdict,
    ): Long? {
        // Verdict read under the lock.
        var cleared = false
        // Starts true so that if no verdict is reached, nothing reads the unverified retry
        // interval. It is overwritten under the lock before any verdict exists.
        var wasVerified = true
        val (verdict, failures) = lock.withLock {
            // The check runs under the lock, so a result for a key that was replaced in the
            // meantime returns null and never feeds the policy.
            if (key != currentKey) return null // late result for a replaced source
            wasVerified = verified
            // Only a failed measurement (latencyMs == null) applies a pending network reset, and
            // it does so before the policy records the sample.
            if (latencyMs == null) applyOwedNetworkReset()
            val v = record()
            if (v == AutoSwitchPolicy.Verdict.Healthy) {
                verified = true
                // The core is up on the current network, so no restart is owed.
                coreNetworkChanges = networkChanges
                networkResetOwed = false
                searchBackoff.reset()
                // A Healthy verdict closes the cycle, so the next outage may try a restart again.
                restartTried = false // Healthy = verification: re-arm for the next cycle
                // the "give up" loop probe restarts from scratch for the next
                // outage, not from wherever this one ended
                giveUpProbeMs = config.giveUpProbeInitialMs
                // Computed under the lock but reported after it is released, so onAlertCleared
                // fires once per clearing and never while the lock is held.
                cleared = alerted.isNotEmpty()
                alerted.clear()
            }
            v to policy.failures
        }
        // Effects and probe scheduling run outside the lock.
        effects.onVerdict(verdict, latencyMs, failures)
        if (cleared) effects.onAlertCleared()

        when (verdict) {
            AutoSwitchPolicy.Verdict.Healthy -> return regularIntervalMs
            // Short retry; sources without a verified baseline use the slower
            // unverified retry interval.
            is AutoSwitchPolicy.Verdict.Failing ->
                return if (wasVerified) config.retryProbeMs
                       else config.unverifiedRetryProbeMs
            AutoSwitchPolicy.Verdict.CoolingDown -> return config.retryProbeMs
            // Hunt for a replacement; while interactive, probe at the down
            // interval, otherwise keep the regular interval.
            AutoSwitchPolicy.Verdict.FindReplacement -> {
                // Runs outside the lock. handleOutage may take the lock itself, and Mutex is not
                // reentrant.
                handleOutage(key)
                return if (interactive) config.downProbeMs else regularIntervalMs
            }
            // GiveUp does not return inside the when, so it falls through to the backoff delay
            // below. Every other verdict returns its own interval.
            AutoSwitchPolicy.Verdict.GiveUp -> alertOnce(Alert.GaveUp)
        }
        // Give-up loop probe: the delay doubles each round, capped at
        // giveUpProbeMaxMs.
        return lock.withLock {
            val delay = giveUpProbeMs
            giveUpProbeMs = (giveUpProbeMs * 2).coerceAtMost(config.giveUpProbeMaxMs)
            delay
        }
    }

}

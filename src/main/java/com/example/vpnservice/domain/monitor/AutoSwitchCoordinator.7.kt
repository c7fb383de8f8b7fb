package com.example.vpnservice.domain.monitor

import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.max

/**
 * Makes the server switch decisions behind the [AutoSwitchPolicy] gate and leaves the actual core switch to the
 * caller via [Effects].
 *
 * State read from other threads is @Volatile; the policy and the timers are touched only under [lock].
 */
class AutoSwitchCoordinator(
    private val config: Config,
    private val runningKey: () -> String?,
    private val policy: AutoSwitchPolicy = AutoSwitchPolicy(),
    private val effects: Effects,
    private val searchBackoff: SearchBackoff = SearchBackoff(),
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
) {

    /** Result of one switch attempt. */
    enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    private val lock = Mutex()

    // ---- State read from other threads ----

    /** The server the tunnel currently runs. */
    @Volatile
    var currentKey: String? = null
        private set

    /** Whether the current server has been verified; reset on every switch. */
    @Volatile
    var verified: Boolean = false
        private set

    // ---- Bookkeeping ----

    private var restartTried: Boolean = false
    private var lastNetworkRestartAtMs: Long? = null
    private var networkChanges: Int = 0
    private var coreNetworkChanges: Int = 0
    private val alerted = mutableSetOf<Alert>()
    private var giveUpProbeMs: Long = config.giveUpProbeInitialMs

    // ---- Event-driven outcome plumbing ----

    private val pending = mutableMapOf<Long, PendingSwitch>()    // keyed by outcome seq
    private val history = CandidateHistory()

    /**
     * Applies the outcome of a registered switch: a success updates the policy and the tracked server (hop,
     * core restart or search switch), a failure records the target in the history and follows the running key.
     */
    private suspend fun account(entry: PendingSwitch, outcome: SwitchOutcome): SwitchResult {
        if (outcome.success) {
            val reason = entry.reason
            lock.withLock {
                // A completed switch brings the core up to date with the network changes seen when
                // the switch was registered; max keeps an older outcome from moving the count
                // backwards.
                coreNetworkChanges = max(coreNetworkChanges, entry.networkChanges)
            }
            // A hop changes the server but is not a policy switch, so it records only the hop
            // time, reports no AutoSwitch and keeps the alert set.
            if (entry.hop) {
                lock.withLock {
                    val now = clock()
                    policy.onHop(now)
                    currentKey = entry.toKey
                    verified = false
                    restartTried = false
                }
                effects.onServerChanged(entry.toKey, null, false, true)
                return SwitchResult.Switched
            }
            when (reason) {
                // No reason and no hop means the entry was a restart of the core on the same
                // server, so the tracked server and the verified flag stay as they are.
                null -> lock.withLock {
                    if (entry.networkRestart) {
                        policy.onNetworkRestart()
                        // Recording the network restart and its time lets later decisions see that
                        // a restart has already been tried for this server.
                        restartTried = true
                        lastNetworkRestartAtMs = clock()
                    } else {
                        policy.onCoreRestarted()
                    }
                }
                else -> {
                    lock.withLock {
                        val now = clock()
                        // A user choice resets the policy, the search backoff and the give-up
                        // probe interval so that automatic searching starts again from the initial
                        // values.
                        if (reason == SwitchReason.UserRequest) {
                            policy.onManualSwitch(now)
                            searchBackoff.reset()
                            giveUpProbeMs = config.giveUpProbeInitialMs
                        } else {
                            policy.onSwitched(entry.fromKey, reason, now)
                        }
                        // Only a ServerDown switch marks the server that was left as failed; other
                        // reasons leave it usable as a later candidate.
                        if (reason == SwitchReason.ServerDown && entry.fromKey != null) {
                            history.record(entry.fromKey, null, now)
                        }
                        currentKey = entry.toKey
                        verified = false
                        restartTried = false
                        alerted.clear()
                    }
                    effects.onServerChanged(entry.toKey, AutoSwitch(entry.fromKey, entry.toKey, reason), false)
                    return SwitchResult.Switched
                }
            }
            effects.onCoreRestarted()
            return SwitchResult.Switched
        }
        // A failed auto-switch or hop target is recorded in the history; dropped outcomes and core restarts are not.
        if (!outcome.dropped && (entry.reason != null || entry.hop)) {
            lock.withLock {
                history.record(entry.toKey, null, clock())
            }
        }
        // After a failure the tunnel may be on a different server from the one tracked, so the
        // tracked key is taken from the outcome.
        follow(outcome.runningKey)
        return if (outcome.dropped) SwitchResult.NotTried else SwitchResult.Failed
    }

    /**
     * Resolves the [PendingSwitch] registered for the outcome's seq. A detached entry is accounted here; an outcome
     * with no entry either adopts a successful user switch or follows the running key.
     */
    suspend fun onOutcome(outcome: SwitchOutcome) {
        // The entry is removed and completed under the lock, so an outcome is handed over only
        // once; a waiting caller that is not detached does the accounting itself.
        val ps = lock.withLock {
            pending.remove(outcome.seq)?.also {
                if (!it.detached) {
                    it.outcome.complete(outcome)
                }
            }
        }
        if (ps == null) {
            // A successful user switch with no registered entry came from outside this
            // coordinator, so it is adopted and the automatic state is reset.
            if (outcome.origin == SwitchOrigin.User && outcome.success) {
                lock.withLock {
                    policy.onManualSwitch(clock())
                    coreNetworkChanges = networkChanges
                    searchBackoff.reset()
                    giveUpProbeMs = config.giveUpProbeInitialMs
                    currentKey = outcome.runningKey
                    verified = false
                    restartTried = false
                    alerted.clear()
                }
                effects.onServerChanged(outcome.runningKey, null, true)
                return
            }
            follow(outcome.runningKey)
            return
        }
        if (ps.detached) {
            account(ps, outcome)
        }
    }

    /** Adopt [key] as the running server when it differs from the tracked one. */
    suspend fun follow(key: String?) {
        val changed = lock.withLock {
            // An unchanged key returns early, so a repeated outcome does not reset the backoff or
            // call onServerChanged again.
            if (key == currentKey) {
                false
            } else {
                currentKey = key
                coreNetworkChanges = networkChanges
                verified = false
                policy.onTunnelUp()
                searchBackoff.reset()
                giveUpProbeMs = config.giveUpProbeInitialMs
                restartTried = false
                alerted.clear()
                true
            }
        }
        if (changed) {
            effects.onServerChanged(key, null, false)
        }
    }
}

package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

class AutoSwitchCoordinator(
    private val switcher: Switcher,
    private val config: Config,
    private val runningKey: () -> String?,
) {

    /** Guards [pending] and the registration of new switches. */
    internal val lock = Mutex()

    /** The slot whose server the tunnel currently runs. */
    @Volatile
    private var currentKey: String? = null

    /** Network-change events seen so far; stamped onto each pending switch at request time. */
    private var networkChanges = 0

    /**
     * Keyed by the switcher's sequence number, so a later outcome can be matched to its entry.
     */
    private val pending = mutableMapOf<Long, PendingSwitch>()

    /**
     * Result of a switch request as seen by the monitor.
     *
     * | Outcome  | Meaning                                              |
     * |----------|------------------------------------------------------|
     * | Switched | the switch was confirmed                             |
     * | Failed   | the switch was answered with a failure               |
     * | NotTried | no request was made                                  |
     * | TimedOut | the request was accepted but no outcome arrived      |
     */
    enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    /**
     * Requests a switch from [fromKey] to [toKey] and waits, bounded by the configured timeout,
     * for its outcome.
     *
     * - [SwitchResult.NotTried]: [fromKey] is not the current slot, or the switcher refused.
     * - [SwitchResult.Switched] / [SwitchResult.Failed]: the outcome as accounted by [account].
     * - [SwitchResult.TimedOut]: nothing answered in time; the still-pending entry is detached.
     */
    private suspend fun switchTo(fromKey: String, toKey: String, reason: SwitchReason, isHop: Boolean = false, networkRestart: Boolean = false): SwitchResult {
        val entry = lock.withLock {
            // Checking the current slot and registering under the same lock keeps a stale caller
            // from queuing a switch away from a slot that is no longer running.
            if (fromKey != currentKey) return SwitchResult.NotTried
            // A null sequence means the switcher refused the request, and nothing is registered in
            // the pending map.
            val seq = switcher.request(fromKey, toKey) ?: return SwitchResult.NotTried
            PendingSwitch(seq, fromKey, toKey, reason, isHop, networkRestart, networkChanges)
                .also { pending[it.seq] = it }
        }
        // Bounded wait: the caller must not wait forever if the outcome never arrives.
        val outcome = withTimeoutOrNull(config.switchOutcomeTimeoutMs) { entry.outcome.await() }
        if (outcome == null) {
            // True when the entry was still pending at the timeout; it is then detached.
            val timedOut = lock.withLock {
                (pending[entry.seq] === entry).also { if (it) entry.detached = true }
            }
            // A false result means the entry left the pending map before the timeout was handled,
            // so its outcome was already completed and this await returns at once.
            if (!timedOut) {
                // The entry was already released: its outcome is published, so account it
                // as if it had arrived in time.
                return account(entry, entry.outcome.await())
            }
            // If the tunnel already runs the target, adopt the switch as successful.
            if (runningKey() == entry.toKey) {
                // Removing the entry under the lock claims it, so the switch is adopted only if no
                // late outcome took the entry first.
                val adopted = lock.withLock { pending.remove(entry.seq) === entry }
                if (adopted) {
                    // This builds a successful outcome from the target key, because the tunnel
                    // already runs that server.
                    return account(entry, SwitchOutcome(entry.seq, entry.toKey, entry.toKey, true, SwitchOrigin.Monitor))
                }
            }
            // The entry stays in the map, detached, and is not accounted here.
            return SwitchResult.TimedOut
        }
        return account(entry, outcome)
    }

}

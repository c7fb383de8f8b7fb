package com.example.vpnservice.domain.monitor

/**
 * The brain of auto-switch. Pure logic — no Android, no clock.
 *
 * [ServerHealthMonitor] owns the probing; this decides when failed rounds mean
 * *down* (versus one lost packet), which replacement to move to, and when to
 * stop bouncing.
 *
 * The failover state machine is:
 *
 *   probe ok   ->  Healthy                              reset failure count and budget
 *   probe fail ->  Failing(n)                           wait it out
 *   down + budget spent
 *              ->  GiveUp                               leave the tunnel as it is
 *   down + in cooldown
 *              ->  CoolingDown                          don't act yet
 *   down otherwise
 *              ->  FindReplacement(chooseReplacement)   switch + penalty
 *
 * A live-but-slow server is healthy; moving off it for latency alone has its
 * own cooldown and only happens on a clearly slow host.
 *
 * Queries ([chooseReplacement], [chooseFaster], [worthCheckingForFaster]) only
 * prune expired penalties; the [on*] hooks record what the engine actually did.
 */
class AutoSwitchPolicy(private val config: Config = Config()) {

    data class Config(
        /** The server is declared down after this many failed probe rounds in a row. */
        val failuresToDeclareDown: Int = 2,
        /**
         * The current server is slow enough to switch off when its typical probe
         * latency is at least this many times the cheapest alternative's.
         */
        val slowFactor: Double = 3.0,
        /** ...and that difference is at least this many ms, so 20ms vs 5ms never triggers a move. */
        val slowMinGapMs: Long = 400,
        /** Recent probes kept for [typicalLatencyMs]. */
        val probesForTypicalLatency: Int = 3,
        /** After an autonomous switch, don't switch off a down server again for this long. */
        val downSwitchCooldownMs: Long = 30_000,
        /** After any switch, don't switch off a slow server for this long. */
        val slowSwitchCooldownMs: Long = 600_000,
        /**
         * A server we failed *away from* is penalized rather than dropped: it is
         * re-picked only when no unpenalized alternative is usable.
         */
        val penaltyMs: Long = 900_000,
        /**
         * Autonomous switch attempts allowed without the tunnel once proving
         * healthy. When the budget is spent the failover engine stops acting.
         * A manual switch resets the budget.
         */
        val maxAttemptsWithoutRecovery: Int = 2,
    )

    sealed class Verdict {
        data object Healthy : Verdict()

        /** Not down yet — don't switch. */
        data class Failing(val consecutiveFailures: Int) : Verdict()

        /** Down and a replacement should be chosen now. */
        data object FindReplacement : Verdict()

        /** Down, but inside the cooldown that prevents bouncing between servers. */
        data object CoolingDown : Verdict()

        /**
         * Down, but the autonomous-switch budget is spent: every attempt since
         * the tunnel last proved healthy failed to restore it. See
         * [Config.maxAttemptsWithoutRecovery].
         */
        data object GiveUp : Verdict()
    }

    private val recentLatencies = ArrayDeque<Long>()
    private var consecutiveFailures = 0
    private var lastSwitchAtMs: Long? = null
    private var lastAutoSwitchAtMs: Long? = null
    private val penalizedUntil = mutableMapOf<String, Long>()
    private var attemptsSinceHealthy = 0

    val failures: Int get() = consecutiveFailures

    /**
     * Typical latency of the current server, or null until enough probes pass.
     *
     * The *median* of the recent probes rather than the mean, so a single
     * outlier doesn't skew it.
     */
    val typicalLatencyMs: Long?
        get() = recentLatencies
            .takeIf { it.size >= config.probesForTypicalLatency }
            ?.sorted()
            ?.let { it[it.size / 2] }

    /**
     * The tunnel is up. Probe history and the failover budget start from a
     * clean state.
     */
    fun onTunnelUp() {
        resetProbes()
        attemptsSinceHealthy = 0
    }

    /**
     * One probe round. [latencyMs] is null when the round reached nothing —
     * that and nothing else is a failed round.
     */
    fun recordProbe(latencyMs: Long?, nowMs: Long): Verdict {
        if (latencyMs != null) {
            consecutiveFailures = 0
            // Any successful round restores the full budget, not just the failure count, so GiveUp
            // ends as soon as one probe gets through.
            attemptsSinceHealthy = 0 // reaching anything means the tunnel works
            recentLatencies.addLast(latencyMs)
            // Keeps only the newest probesForTypicalLatency samples, which typicalLatencyMs needs
            // before it reports anything.
            while (recentLatencies.size > config.probesForTypicalLatency) recentLatencies.removeFirst()
            return Verdict.Healthy
        }

        consecutiveFailures++
        return if (consecutiveFailures >= config.failuresToDeclareDown) downVerdict(nowMs)
        else Verdict.Failing(consecutiveFailures)
    }

    /**
     * The core vanished outright rather than going quiet: it counts as down at
     * once, without waiting for [Config.failuresToDeclareDown] rounds or a cooldown.
     */
    fun recordDead(): Verdict {
        // Takes the count to at least the down threshold, so isDown holds at once; with a
        // threshold of 2 and no prior failures the count becomes 2. The cooldown check in
        // downVerdict is skipped here.
        consecutiveFailures = maxOf(consecutiveFailures + 1, config.failuresToDeclareDown)
        return if (attemptsSinceHealthy >= config.maxAttemptsWithoutRecovery) Verdict.GiveUp
        else Verdict.FindReplacement
    }

    /**
     * The budget is checked before the cooldown, so a spent budget yields GiveUp even while
     * cooling down.
     */
    private fun downVerdict(nowMs: Long): Verdict = when {
        attemptsSinceHealthy >= config.maxAttemptsWithoutRecovery -> Verdict.GiveUp
        inCooldown(SwitchReason.ServerDown, nowMs) -> Verdict.CoolingDown
        else -> Verdict.FindReplacement
    }

    val isDown: Boolean get() = consecutiveFailures >= config.failuresToDeclareDown

    /**
     * Lowest-latency reachable candidate other than the current one. Regular
     * candidates are preferred over last-resort ones, and unpenalized ones over
     * penalized ones.
     */
    fun chooseReplacement(
        currentKey: String?,
        candidates: List<CandidateResult>,
        nowMs: Long,
    ): String? = bestReplacement(
        currentKey,
        candidates.filterNot { it.lastResort },
        nowMs,
    ) ?: bestReplacement(currentKey, candidates.filter { it.lastResort }, nowMs)

    /**
     * A penalized server is taken only when no unpenalized, reachable, non-current candidate is
     * left in the same tier.
     */
    private fun bestReplacement(
        currentKey: String?,
        candidates: List<CandidateResult>,
        nowMs: Long,
    ): String? = candidates
        .bestWorking(currentKey, nowMs)
        ?.key
        ?: candidates.bestWorking(currentKey, nowMs, allowPenalized = true)?.key

    /**
     * A candidate is "clearly faster" when the current server's typical latency
     * is at least [Config.slowFactor] times its latency AND at least
     * [Config.slowMinGapMs] ms above it. Never switches while down, cooling
     * down, or before there is a usable baseline.
     */
    fun chooseFaster(
        currentKey: String?,
        candidates: List<CandidateResult>,
        nowMs: Long,
    ): String? {
        if (isDown || inCooldown(SwitchReason.ServerSlow, nowMs)) return null
        val current = typicalLatencyMs ?: return null
        val best = candidates
            .filterNot { it.lastResort }
            .bestWorking(currentKey, nowMs)
            ?: return null
        // bestWorking only returns candidates with a latency, so this null branch is never taken.
        val bestLatency = best.latencyMs ?: return null
        // Both conditions must hold: with the defaults, 1200ms against 300ms switches (4x, 900ms
        // gap), while 30ms against 5ms does not, since the 25ms gap is under 400ms.
        val clearlyFaster = current >= bestLatency * config.slowFactor &&
            current - bestLatency >= config.slowMinGapMs
        return best.key.takeIf { clearlyFaster }
    }

    /**
     * Whether a full re-rank is worth running at all — decided from health and
     * cooldowns before any pinging.
     */
    fun worthCheckingForFaster(nowMs: Long): Boolean =
        !isDown &&
            !inCooldown(SwitchReason.ServerSlow, nowMs) &&
            (typicalLatencyMs?.let { it >= config.slowMinGapMs } ?: false)

    /** The engine switched now. Resets probing so the new server earns its own measurements. */
    fun onSwitched(fromKey: String?, reason: SwitchReason, nowMs: Long) {
        lastSwitchAtMs = nowMs
        // Both timestamps move, so an autonomous switch starts the down cooldown and the slow
        // cooldown together.
        lastAutoSwitchAtMs = nowMs
        // Only a down switch penalizes the server left behind; a slow switch leaves it eligible.
        if (fromKey != null && reason == SwitchReason.ServerDown) {
            penalizedUntil[fromKey] = nowMs + config.penaltyMs
        }
        attemptsSinceHealthy++
        resetProbes()
    }

    /** The engine hopped to another server: starts the slow-switch cooldown without using the budget. */
    fun onHop(nowMs: Long) {
        // Only the slow cooldown starts here; lastAutoSwitchAtMs and the budget are untouched, so
        // a hop never causes CoolingDown or GiveUp.
        lastSwitchAtMs = nowMs
        resetProbes()
    }

    /** The network changed: probing and the failover budget start afresh. */
    fun onNetworkChanged() {
        resetProbes()
        attemptsSinceHealthy = 0
    }

    /** Restores the failover budget without touching probe history. */
    fun onNetworkBudgetRestored() {
        attemptsSinceHealthy = 0
    }

    /** The network was restarted: probe history starts afresh. */
    fun onNetworkRestart() {
        resetProbes()
    }

    /** The core was restarted: counts as an attempt and probe history starts afresh. */
    fun onCoreRestarted() {
        // A core restart uses up budget like an autonomous switch, yet starts no cooldown.
        attemptsSinceHealthy++
        resetProbes()
    }

    /** A manual server switch: starts the slow-switch cooldown and restores the budget. */
    fun onManualSwitch(nowMs: Long) {
        // A manual switch starts only the slow cooldown, so a failover off the chosen server is
        // not delayed.
        lastSwitchAtMs = nowMs
        attemptsSinceHealthy = 0
        resetProbes()
    }

    private fun List<CandidateResult>.bestWorking(
        currentKey: String?,
        nowMs: Long,
        allowPenalized: Boolean = false,
    ): CandidateResult? {
        // Expired penalties are dropped on every query, so a penalty lasts penaltyMs from the
        // switch and no longer; an entry whose deadline equals nowMs counts as expired.
        penalizedUntil.entries.removeAll { (_, until) -> until <= nowMs }
        return filter {
            it.key != currentKey &&
                it.latencyMs != null &&
                (allowPenalized || it.key !in penalizedUntil)
        }.minByOrNull { it.latencyMs!! }
    }

    private fun resetProbes() {
        // Clearing the failures also clears isDown, so the new server must fail
        // failuresToDeclareDown rounds again before it counts as down.
        consecutiveFailures = 0
        recentLatencies.clear()
    }

    private fun inCooldown(reason: SwitchReason, nowMs: Long): Boolean {
        val (lastAt, cooldown) = when (reason) {
            SwitchReason.ServerDown -> lastAutoSwitchAtMs to config.downSwitchCooldownMs
            SwitchReason.ServerSlow -> lastSwitchAtMs to config.slowSwitchCooldownMs
            // A user request is never held back by a cooldown.
            SwitchReason.UserRequest -> return false
        }
        // Null means no switch of that kind yet, so there is no cooldown; the window is half-open,
        // so at exactly cooldown ms after the switch it has ended.
        return lastAt != null && nowMs - lastAt < cooldown
    }
}

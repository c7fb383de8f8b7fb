package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.max

/**
 * Makes the server switch decisions behind the [AutoSwitchPolicy] gate and leaves the actual core switch to the
 * caller via [Effects].
 *
 * State read from other threads is @Volatile; the policy and the timers are touched only under [lock].
 */
class AutoSwitchCoordinator(
    initialKey: String?,
    /** Server keys and latency probes (see [Servers]). */
    private val servers: Servers,
    private val switcher: Switcher,
    /** Everything the coordinator does to the outside world (see [Effects]). */
    private val effects: Effects,
    /** The user's "switch automatically" setting, read fresh before acting. */
    private val autoSwitchEnabled: () -> Boolean,
    /** Clock in milliseconds; defaults to wall time. */
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val config: Config = Config(),
    /** Knobs for the switching decisions. See [AutoSwitchPolicy]. */
    private val policy: AutoSwitchPolicy = AutoSwitchPolicy(),
    /** Search throttle. */
    private val searchBackoff: SearchBackoff = SearchBackoff(),
    private val history: CandidateHistory = CandidateHistory(config.successTtlMs),
    private val runningKey: () -> String? = { null },
    networkChangesInitial: Int = 0,
) {
    // ==========================================================================
    // Nested Types
    // ==========================================================================

    fun interface Switcher {
        /**
         * Returns an id for the requested move, or null when no request was issued.
         */
        fun request(fromKey: String?, toKey: String): Long?
    }

    /** Tunable timings and limits. */
    data class Config(
        val retryProbeMs: Long = 10_000L,
        val unverifiedRetryProbeMs: Long = 1_000L,
        val downProbeMs: Long = 30_000L,
        val giveUpProbeInitialMs: Long = 60_000L,
        val giveUpProbeMaxMs: Long = 15 * 60_000L,
        val switchOutcomeTimeoutMs: Long = 20_000L,
        val maxCandidates: Int = 8,
        val maxLastResortCandidates: Int = 2,
        val replacementEnoughWorking: Int = 3,
        val replacementParallelism: Int = 4,
        // Minimum gap between network-change rebuilds.
        val networkRestartMinGapMs: Long = 10_000L,
        val networkResetMinGapMs: Long = 2_000L,
        // How long a network-change rebuild waits for heavyWork before giving up.
        val networkRestartWaitMs: Long = 5_000L,
        /** How long a probed candidate stays in the [CandidateHistory]. */
        val successTtlMs: Long = 30 * 60_000L,
    )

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

    // Each alert kind names a distinct cause, so effects can tell "auto-switch off" apart from
    // "nothing else works".
    enum class Alert { DownAutoSwitchOff, DownNoAlternative, GaveUp, NoInternet }

    data class AutoSwitch(
        val fromKey: String?,
        val toKey: String,
        val reason: SwitchReason,
    )

    interface Effects {
        /** Every probe result, measured or failed. */
        fun onVerdict(verdict: AutoSwitchPolicy.Verdict, latencyMs: Long?, failures: Int)

        fun onCheckingServers(checking: Boolean)

        /** Every candidate tried and failed. */
        fun onNoWorkingAlternative()

        /** Reports whether the internet looks unreachable. */
        fun onNoInternet(noInternet: Boolean) {}

        fun onAlert(alert: Alert)

        /** Drop the shown alert when the link comes back on its own. */
        fun onAlertCleared()

        /** A candidate search is starting. */
        fun onSearchStarting()

        /** A tunnel-core restart is being issued. */
        fun onNetworkRestarting()

        /** The tunnel-core restart returned control. */
        fun onCoreRestarted()

        /**
         * Announces which config the tunnel is now on. [autoSwitch] is set when the move was
         * this coordinator's doing, and null otherwise.
         */
        fun onServerChanged(key: String?, autoSwitch: AutoSwitch?, byUser: Boolean, hop: Boolean = false)
    }

    enum class NextServer { Switched, NoneWorking, Failed }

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

    // ==========================================================================
    // Fields
    // ==========================================================================

    /**
     * Serializes the heavy work — a switch or the post-network-change rebuild —
     * so the two can't interleave. The cheap network-change detection holds
     * only [lock].
     */
    private val heavyWork = Mutex()

    /** The in-flight pool test, so a network change can cancel it. */
    @Volatile
    private var poolTest: Job? = null
    // Guards the mutable state below; the fields without @Volatile are only meant to be touched
    // while it is held.
    private val lock = Mutex()

    // ---- State read from other threads ----

    /** The server the tunnel currently runs. */
    // Read without lock from several coroutines; volatile makes each read see the latest write.
    @Volatile
    private var currentKey: String? = initialKey

    /** Whether the current server has been verified; reset on every switch. */
    // Written from more than one coroutine, so @Volatile keeps every reader on the latest value.
    @Volatile
    private var verified = false

    // ---- Bookkeeping ----

    private var restartTried = false
    private var lastNetworkRestartAtMs: Long? = null
    private var lastNetworkResetAtMs: Long? = null

    @Volatile
    private var networkRestartRunning = false

    private var networkResetOwed = false

    /** Network-change events seen so far; stamped onto each pending switch at request time. */
    private var networkChanges = networkChangesInitial

    // What the starting/running engine core has come to include (advanced at
    // verification; see restartOwed).
    private var coreNetworkChanges = networkChangesInitial

    private var owedRestartTriedFor = networkChangesInitial
    // Alerts already raised, so each one is shown once until it is cleared.
    private val alerted = mutableSetOf<Alert>()

    /** Current give-up probe interval, starting at the configured initial value. */
    private var giveUpProbeMs = config.giveUpProbeInitialMs

    // ---- Event-driven outcome plumbing ----

    // Switches still awaiting an outcome, keyed by the id that Switcher.request returned.
    private val pending = mutableMapOf<Long, PendingSwitch>()

    /** True when the core hasn't picked up the latest network change yet and
     *  no owed restart has been tried for that change. */
    private val restartOwed: Boolean
        get() = coreNetworkChanges < networkChanges &&
            owedRestartTriedFor < networkChanges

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

    private suspend fun handleOutage(key: String?) {
        // No-internet gate first: without a working backhaul there is nothing to switch to.
        if (servers.internetReachable() == false) {
            // An outage reported for a server that is no longer current raises no no-internet
            // alert.
            if (key == currentKey) {
                effects.onNoInternet(true)
                alertOnce(Alert.NoInternet)
            }
            return
        }
        effects.onNoInternet(false)

        val autoOn = autoSwitchEnabled()
        // Restart of the current server already spent and none owed: only the search gates apply.
        val restartSpent = lock.withLock { restartTried && !restartOwed }

        // Early exit skips heavyWork and the pool-test cancel when neither a restart nor a search
        // can run.
        if (restartSpent) {
            if (!autoOn) { alertOnce(Alert.DownAutoSwitchOff); return }
            if (!canSearch()) return
        }

        // Confirmed drop: stop any running pool test before the servers are checked.
        effects.onSearchStarting()
        poolTest?.cancel()
        heavyWork.withLock {
            // Rechecked under heavyWork: while waiting for the mutex another outage or a switch
            // may have changed the current server.
            if (key != currentKey) return
            effects.onCheckingServers(true)
            try {
                val keys = servers.keys()

                // One atomic decision: read the owed flag, decide whether to retry the current
                // server and mark the restart as tried.
                val (tryRestart, owed) = lock.withLock {
                    val restartOwed = this.restartOwed
                    // Records the network-change count the owed restart is spent for, so the same
                    // change cannot owe it twice.
                    if (restartOwed) owedRestartTriedFor = networkChanges
                    (!restartTried && verified || restartOwed).also { restartTried = true } to restartOwed
                }
                // The retry needs the current key to still be in the pool; if keys() returned null
                // or dropped it, the search runs instead.
                if (tryRestart && key != null && keys != null && key in keys) {
                    val latency = servers.measure(key)
                    lock.withLock { history.record(key, latency, clock()) }
                    // Recheck after the slow measure: the server may have recovered or been
                    // replaced meanwhile, and then nothing more is done.
                    if (!stillDown(key)) return
                    if (latency != null) {
                        val result = switchTo(
                            fromKey = key,
                            toKey = key,
                            reason = null,
                            networkRestart = owed,
                        )
                        // TimedOut is treated like success so a slow switch is not followed by a
                        // second one on top of it.
                        if (result == SwitchResult.Switched || result == SwitchResult.TimedOut) return
                        if (key != currentKey) return
                    }
                    // current server still down → fall through to the search
                }

                // auto-switch disabled → alert only, no search of our own.
                if (!autoOn) {
                    alertOnce(Alert.DownAutoSwitchOff)
                    return
                }

                // Churn governor: cap own-initiated search switches.
                if (!canSearch()) return

                // A null key list yields no candidates, which ends in the no-alternative path with
                // the search backed off.
                val results = if (keys == null) emptyList() else testCandidates(
                    keys = keys,
                    currentKey = key,
                    stopAfterWorking = config.replacementEnoughWorking,
                    parallelism = config.replacementParallelism,
                )
                if (stillDown(key)) {
                    val pick = lock.withLock { policy.chooseReplacement(key, results, clock()) }
                    if (pick != null) {
                        when (switchTo(key, pick, SwitchReason.ServerDown)) {
                            SwitchResult.Switched, SwitchResult.TimedOut -> return
                            SwitchResult.NotTried -> {
                                // Backs off only when this server is still current; a switch made
                                // elsewhere must not delay the next search.
                                if (key == currentKey) lock.withLock { searchBackoff.onSearchFailed(clock()) }
                                return
                            }
                            SwitchResult.Failed -> if (key != currentKey) return
                        }
                    }
                    // No working replacement: back off the next search and tell the user.
                    lock.withLock { searchBackoff.onSearchFailed(clock()) }
                    effects.onNoWorkingAlternative()
                    alertOnce(Alert.DownNoAlternative)
                }
            } finally {
                // Always cleared, including on the early returns inside the try.
                effects.onCheckingServers(false)
            }
        }
    }

    private suspend fun canSearch(): Boolean = lock.withLock {
        searchBackoff.canSearch(clock())
    }

    private suspend fun stillDown(key: String?): Boolean = lock.withLock {
        key == currentKey && policy.isDown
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
    suspend fun hop(fromKey: String?, toKey: String): SwitchResult = switchTo(fromKey, toKey, reason = null, isHop = true)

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
                primaryResults.count { it.latencyMs != null }
            return@coroutineScope if (primaryWorking > 0) {
                primaryResults
            } else {
                primaryResults +
                    runCandidateTests(
                        lastResort.toList(),
                        parallelism,
                        currentKey,
                        stopAfterWorking
                    ).sortedBy { it.latencyMs }
            }
        }
        runCandidateTests(keys, parallelism, currentKey, stopAfterWorking)
    }

    /**
     * Параллельно мерит кандидатов в порядке candidateOrder, записывает каждое
     * измерение в историю и отменяет оставшиеся пробы, как только набралось
     * stopAfterWorking рабочих серверов (запасные не считаются).
     */
    private suspend fun runCandidateTests(
        keys: List<String>,
        parallelism: Int,
        currentKey: String?,
        stopAfterWorking: Int,
    ): List<CandidateResult> = coroutineScope {
        val lastResort = keys.filter { servers.isLastResort(it) }.toSet()
        val order = lock.withLock {
            candidateOrder(keys, currentKey, lastResort)
        }
        // Raising parallelism to at least 1 keeps a zero or negative value from leaving no permits,
        // which would block every probe.
        val gate = Semaphore(parallelism.coerceAtLeast(1))
        // Unlimited capacity lets a finished probe send without waiting for the receiver.
        val finished = Channel<CandidateResult>(Channel.UNLIMITED)
        val runs = order.map { key ->
            launch(start = CoroutineStart.UNDISPATCHED) {
                testCandidate(gate, finished, key, lastResort)
            }
        }
        buildList {
            repeat(order.size) {
                val result = finished.receive()
                lock.withLock {
                    history.record(
                        result.key,
                        result.latencyMs,
                        clock(),
                    )
                }
                add(result)
                // Only results with a latency that are not last-resort count, so a stopAfterWorking of
                // zero or less stops after the first result.
                if (count { it.latencyMs != null && !it.lastResort } >= stopAfterWorking) {
                    // Without cancelling, coroutineScope would wait for every remaining probe before
                    // returning.
                    runs.forEach { it.cancel() }
                    return@buildList
                }
            }
        }
    }

    /** Одна проба: ждёт разрешение семафора, мерит сервер и кладёт итог в канал. */
    private suspend fun testCandidate(
        gate: Semaphore,
        finished: Channel<CandidateResult>,
        key: String,
        lastResort: Set<String>,
    ) {
        // The permit is held through both the measurement and the send, so only as many probes as the
        // semaphore has permits can measure at once.
        gate.withPermit {
            finished.send(
                CandidateResult(
                    key = key,
                    latencyMs = servers.measure(key),
                    lastResort = key in lastResort,
                ),
            )
        }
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
        val lastResortKeys = history.order(lastResort.toList(), currentKey, now, config.maxLastResortCandidates)
        val primary =
            history.order(
                keys.filterNot { it in lastResort },
                currentKey,
                now,
                config.maxCandidates - lastResortKeys.size
            )
        return lastResortKeys + primary
    }

    /**
     * Проверка всего пула серверов под блокировкой [AutoSwitchCoordinator.heavyWork].
     *
     * Возвращает ключи доступных кандидатов по возрастанию задержки (резервные
     * кандидаты с `lastResort` — в конце). Недоступные кандидаты отсутствуют в
     * результате; если ключей пула нет, возвращается пустой список.
     */
    private suspend fun runPoolTest(parallelism: Int): List<String> = heavyWork.withLock {
        val pool = servers.keys() ?: return@withLock emptyList()
        // Unreachable candidates are dropped before sorting, so latency is never null in the
        // comparator; false sorts before true, so lastResort entries come last, each group ordered by
        // latency.
        testCandidates(pool, null, Int.MAX_VALUE, parallelism)
            .filter { it.latencyMs != null }
            .sortedWith(compareBy({ it.lastResort }, { it.latencyMs }))
            .map { it.key }
    }

    /**
     * Requests a switch from [fromKey] to [toKey] and waits, bounded by the configured timeout,
     * for its outcome.
     *
     * - [SwitchResult.NotTried]: [fromKey] is not the current slot, or the switcher refused.
     * - [SwitchResult.Switched] / [SwitchResult.Failed]: the outcome as accounted by [account].
     * - [SwitchResult.TimedOut]: nothing answered in time; the still-pending entry is detached.
     */
    private suspend fun switchTo(fromKey: String?, toKey: String, reason: SwitchReason?, isHop: Boolean = false, networkRestart: Boolean = false): SwitchResult {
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
                    policy.onHop(clock())
                    currentKey = entry.toKey
                    verified = false
                    restartTried = false
                }
                effects.onServerChanged(entry.toKey, autoSwitch = null, byUser = false, hop = true)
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
        val entry = lock.withLock {
            pending.remove(outcome.seq)?.also {
                if (!it.detached) {
                    it.outcome.complete(outcome)
                }
            }
        }
        if (entry == null) {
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
        if (entry.detached) {
            account(entry, outcome)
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
                    switchTo(key, key, reason = null, networkRestart = true) == SwitchResult.Switched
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
}

package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutoSwitchCoordinator(
    internal val servers: Servers,
    private val effects: Effects,
    /** Read live on every outage. */
    private val autoSwitchEnabled: () -> Boolean,
    /** Clock in milliseconds; defaults to wall time. */
    internal val clock: () -> Long = { System.currentTimeMillis() },
    private val config: Config = Config(),
) {
    private val policy = AutoSwitchPolicy(config)

    private val searchBackoff = SearchBackoff(config)

    internal val history = CandidateHistory()

    private val heavyWork = Mutex() // serializes keys()+test work → never parallel

    @Volatile
    private var poolTest: Job? = null

    /** Guards the switch state (restartTried, history, search backoff, …). */
    internal val lock = Mutex()

    @Volatile
    private var currentKey: String? = null

    @Volatile
    private var verified: Boolean = false

    private var restartTried: Boolean = false

    private var networkChanges: Int = 0

    private var owedRestartTriedFor: Int = 0

    interface Servers {
        suspend fun keys(): List<String>?

        suspend fun measure(key: String): Long?

        fun isLastResort(key: String): Boolean = false

        /** `null` when reachability is unknown. */
        suspend fun internetReachable(): Boolean? = null
    }

    enum class Alert { DownAutoSwitchOff, DownNoAlternative, GaveUp, NoInternet }

    internal enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    private suspend fun handleOutage(key: String) {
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
        val restartSpent = lock.withLock { restartTried && !getRestartOwed() }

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
                    val restartOwed = getRestartOwed()
                    // Records the network-change count the owed restart is spent for, so the same
                    // change cannot owe it twice.
                    if (restartOwed) owedRestartTriedFor = networkChanges
                    (!restartTried && verified || restartOwed).also { restartTried = true } to restartOwed
                }
                // The retry needs the current key to still be in the pool; if keys() returned null
                // or dropped it, the search runs instead.
                if (tryRestart && keys != null && key in keys) {
                    val latency = servers.measure(key)
                    lock.withLock { history.record(key, latency, clock()) }
                    // Recheck after the slow measure: the server may have recovered or been
                    // replaced meanwhile, and then nothing more is done.
                    if (!stillDown(key)) return
                    if (latency != null) {
                        val result = switchTo(
                            key = key,
                            target = key,
                            reason = null,
                            verify = owed,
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

}

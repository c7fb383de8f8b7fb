package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

class AutoSwitchCoordinator(
    initialKey: String?,
    private val servers: Servers,
    private val switcher: Switcher,
    private val effects: Effects,
    private val autoSwitchEnabled: () -> Boolean,
    private val clock: () -> Long,
    private val config: Config = Config(),
    private val policy: AutoSwitchPolicy = AutoSwitchPolicy(),
    private val searchBackoff: SearchBackoff = SearchBackoff(),
    private val history: CandidateHistory = CandidateHistory(),
    private val runningKey: () -> String? = { null },
) {
    interface Switcher {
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
        val networkRestartMinGapMs: Long = 45_000L,
        val networkResetMinGapMs: Long = 300_000L,
        val networkRestartWaitMs: Long = 5_000L,
    )

    interface Servers {
        /** Candidate keys, in iteration order. */
        suspend fun keys(): List<String>

        /** Measures one config's reachability. */
        suspend fun measure(key: String): Long

        /** Whether [key] is a last-resort fallback. */
        fun isLastResort(key: String): Boolean = false

        /** Whether the device has any working internet path. Null when it could not be asked. */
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

    // Outcome of one switch attempt; TimedOut is distinct from Failed, and
    // config.switchOutcomeTimeoutMs (20 s by default) bounds how long an outcome is awaited.
    enum class SwitchResult { Switched, Failed, NotTried, TimedOut }

    // Outcome of a check for a faster server; NotWorth and NotRun both mean no measurement led to
    // a move.
    enum class FasterCheck { NotWorth, NotRun, NoneFaster, SlowStaying, Moved }

    // Serializes long-running work such as candidate searches, separately from the state lock
    // below.
    private val heavyWork = Mutex()

    @Volatile
    private var poolTest: Job? = null
    // Guards the mutable state below; the fields without @Volatile are only meant to be touched
    // while it is held.
    private val lock = Mutex()

    @Volatile
    private var currentKey: String? = initialKey

    // Written from more than one coroutine, so @Volatile keeps every reader on the latest value.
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

    private var owedRestartTriedFor = 0
    // Alerts already raised, so each one is shown once until it is cleared.
    private val alerted = mutableSetOf<Alert>()

    /** Current give-up probe interval, starting at the configured initial value. */
    private var giveUpProbeMs = config.giveUpProbeInitialMs
    // Switches still awaiting an outcome, keyed by the id that Switcher.request returned.
    private val pending = mutableMapOf<Long, PendingSwitch>()
}

/*
 * Drives AutoSwitchCoordinator through Service, a fake VPN service whose servers, switcher and
 * effects live in memory. Each test checks the delays the coordinator returns, the switch requests
 * it makes and the effects it fires. Tests flip Service's fields between calls: latencies, where
 * null means down, internet reachability, whether switches answer or fail, and the key the tunnel
 * reports running. Requests and effects are appended to two lists in call order, so most
 * assertions compare whole sequences.
 */
package com.example.vpnservice.domain.monitor

import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.FasterCheck
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.NextServer
import com.example.vpnservice.domain.monitor.AutoSwitchCoordinator.SwitchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Plays the VPN service: hands the coordinator its servers, a switcher that reports each outcome back
 * through [AutoSwitchCoordinator.onOutcome], and effects that are logged.
 */
private class Service(
    scope: CoroutineScope,
    policy: AutoSwitchPolicy = AutoSwitchPolicy(),
) : AutoSwitchCoordinator.Effects {
    /**
     * The coordinator's clock stays at 0 unless a test writes it, so time-based throttles only
     * advance on those writes.
     */
    var now = 0L
    var autoSwitch = true
    var internet: Boolean? = null
    /**
     * Map order is also the order keys() reports; a null latency makes measure fail for that
     * server.
     */
    val latency = mutableMapOf<String, Long?>("a" to 50, "b" to 80, "c" to 40)
    val lastResort = mutableSetOf<String>()

    /** Whether the switcher answers at all, which targets fail, and what the tunnel runs. */
    var answer = true
    val failing = mutableSetOf<String>()
    var running: String? = null

    val requests = mutableListOf<String>()
    val log = mutableListOf<String>()

    private val servers = object : AutoSwitchCoordinator.Servers {
        override suspend fun keys() = latency.keys.toList()
        override suspend fun measure(key: String) = latency[key]
        override fun isLastResort(key: String) = key in lastResort
        override suspend fun internetReachable() = internet
    }

    val coordinator: AutoSwitchCoordinator = AutoSwitchCoordinator(
        initialKey = "a",
        servers = servers,
        switcher = { from, to ->
            requests += "$from>$to"
            val seq = requests.size.toLong()
            if (answer) scope.launch {
                val ok = to !in failing
                coordinator.onOutcome(SwitchOutcome(seq, to, if (ok) to else from, ok, SwitchOrigin.Monitor))
            }
            seq
        },
        effects = this,
        autoSwitchEnabled = { autoSwitch },
        clock = { now },
        policy = policy,
        runningKey = { running },
    )

    suspend fun probe(ms: Long?, key: String = "a") =
        coordinator.onProbe(key, ms, interactive = true, regularIntervalMs = 5_000)

    suspend fun dead() = coordinator.onTrafficDead("a", interactive = true, regularIntervalMs = 5_000)

    override fun onVerdict(verdict: AutoSwitchPolicy.Verdict, latencyMs: Long?, failures: Int) {}
    override fun onCheckingServers(checking: Boolean) {}
    override fun onNoWorkingAlternative() { log += "noAlternative" }
    override fun onAlert(alert: AutoSwitchCoordinator.Alert) { log += "alert:$alert" }
    override fun onAlertCleared() { log += "cleared" }
    override fun onSearchStarting() { log += "search" }
    override fun onNetworkRestarting() { log += "networkRestarting" }
    override fun onCoreRestarted() { log += "coreRestarted" }
    override fun onServerChanged(
        key: String?,
        autoSwitch: AutoSwitchCoordinator.AutoSwitch?,
        byUser: Boolean,
        hop: Boolean,
    ) { log += "server:$key:${autoSwitch?.reason}:$byUser:$hop" }
}

class AutoSwitchCoordinatorTest {

    @Test
    fun `an outage restarts the server once, then switches to the fastest working one`() = runTest {
        val s = Service(this)
        assertEquals(5_000L, s.probe(50))
        assertEquals(10_000L, s.probe(null))
        // Down: the server still answers a direct measure, so it is restarted in place.
        assertEquals(30_000L, s.probe(null))
        assertEquals(listOf("a>a"), s.requests)
        assertEquals(listOf("search", "coreRestarted"), s.log)

        // From here a fails a direct measure, so the next outage switches instead of restarting; c
        // wins over b because 40 ms beats 80 ms.
        s.latency["a"] = null
        s.probe(null)
        s.probe(null)
        assertEquals(listOf("a>a", "a>c"), s.requests)
        assertEquals("server:c:ServerDown:false:false", s.log.last())
    }

    @Test
    fun `an outage only alerts when the internet is gone, auto-switch is off or nothing works`() = runTest {
        val s = Service(this)
        s.internet = false
        s.dead()
        s.internet = true
        // Two outages with auto-switch off give one search and one DownAutoSwitchOff alert, as the
        // expected log shows.
        s.autoSwitch = false
        s.dead()
        s.dead()
        s.autoSwitch = true
        s.latency["b"] = null
        s.latency["c"] = null
        // No probe has succeeded yet, so although a still measures 50 ms it is not restarted in
        // place, and with b and c down the search finds nothing.
        s.dead()
        assertEquals(
            listOf(
                "alert:NoInternet",
                "search", "alert:DownAutoSwitchOff",
                "search", "noAlternative", "alert:DownNoAlternative",
            ),
            s.log,
        )
        assertEquals(emptyList(), s.requests)
    }

    @Test
    fun `probe delays back off while given up, and a late result for another server is ignored`() = runTest {
        // maxAttemptsWithoutRecovery = 0 makes the coordinator give up at once, so the delays show
        // the given-up backoff: 1 s, 60 s, then 120 s.
        val s = Service(this, AutoSwitchPolicy(AutoSwitchPolicy.Config(maxAttemptsWithoutRecovery = 0)))
        assertEquals(1_000L, s.probe(null))
        assertEquals(60_000L, s.probe(null))
        assertEquals(120_000L, s.probe(null))
        assertNull(s.probe(10, key = "b"))
        // One success clears the alert and brings back the 5 s interval; the next failures give 10
        // s, then 60 s, and raise GaveUp again.
        assertEquals(5_000L, s.probe(40))
        assertEquals(listOf("alert:GaveUp", "cleared"), s.log)
        assertEquals(10_000L, s.probe(null))
        assertEquals(60_000L, s.probe(null))
        assertEquals("alert:GaveUp", s.log.last())
    }

    @Test
    fun `checkForFaster moves off a clearly slow server only when auto-switch is on`() = runTest {
        val s = Service(this)
        assertEquals(FasterCheck.NotWorth, s.coordinator.checkForFaster())
        repeat(3) { s.probe(1_500) }
        s.autoSwitch = false
        assertEquals(FasterCheck.SlowStaying, s.coordinator.checkForFaster())
        assertEquals(emptyList(), s.requests)
        s.autoSwitch = true
        // Moves to c, the fastest working server at 40 ms, with the reason ServerSlow.
        assertEquals(FasterCheck.Moved, s.coordinator.checkForFaster())
        assertEquals(listOf("a>c"), s.requests)
        assertEquals("server:c:ServerSlow:false:false", s.log.last())
    }

    @Test
    fun `switchToNext moves to the fastest other server, or tells a failed switch and none working`() = runTest {
        val s = Service(this)
        s.failing += "c"
        // The switch to c is requested but reported failed, so a keeps running and the next
        // request again starts from a.
        assertEquals(NextServer.Failed, s.coordinator.switchToNext())
        s.failing.clear()
        assertEquals(NextServer.Switched, s.coordinator.switchToNext())
        assertEquals("server:c:UserRequest:false:false", s.log.last())
        s.latency["a"] = null
        s.latency["b"] = null
        // c is current now and every other server is down, so no request is made.
        assertEquals(NextServer.NoneWorking, s.coordinator.switchToNext())
        assertEquals(listOf("a>c", "a>c"), s.requests)
    }

    @Test
    fun `hop moves without a reason, and adopts an unanswered hop the tunnel already made`() = runTest {
        val s = Service(this)
        assertEquals(SwitchResult.NotTried, s.coordinator.hop("b", "c"))
        assertEquals(SwitchResult.Switched, s.coordinator.hop("a", "b"))
        assertEquals("server:b:null:false:true", s.log.last())
        s.answer = false
        assertEquals(SwitchResult.TimedOut, s.coordinator.hop("b", "c"))
        s.running = "a"
        // The hop is still unanswered, but runningKey reports a, so the coordinator trusts the
        // tunnel and counts the hop as done.
        assertEquals(SwitchResult.Switched, s.coordinator.hop("b", "a"))
        assertEquals("server:a:null:false:true", s.log.last())
    }

    @Test
    fun `testPool lists working servers fastest first, last-resort ones only when no other works`() = runTest {
        val s = Service(this)
        s.latency["b"] = null
        s.latency["r"] = 5
        s.lastResort += "r"
        // r measures fastest at 5 ms but is last-resort, so it stays out while a and c work; b is
        // down.
        assertEquals(listOf("c", "a"), s.coordinator.testPool(parallelism = 2))
        assertEquals(mapOf("a" to 50L, "c" to 40L), s.coordinator.workingCandidates())
        s.latency["a"] = null
        s.latency["c"] = null
        assertEquals(listOf("r"), s.coordinator.testPool(parallelism = 2))
    }

    @Test
    fun `onOutcome accounts a late or outside outcome, and follow adopts the running server`() = runTest {
        val s = Service(this)
        s.answer = false
        assertEquals(SwitchResult.TimedOut, s.coordinator.hop("a", "b"))
        // Seq 1 matches the timed-out hop's request, so the late success is still logged as that
        // hop.
        s.coordinator.onOutcome(SwitchOutcome(1, "b", "b", true, SwitchOrigin.Monitor))
        // A User outcome with no matching request is logged as a change made by the user.
        s.coordinator.onOutcome(SwitchOutcome(7, "c", "c", true, SwitchOrigin.User))
        s.coordinator.follow("c")
        // A failed monitor outcome that left a running moves the coordinator back to a.
        s.coordinator.onOutcome(SwitchOutcome(8, "b", "a", false, SwitchOrigin.Monitor))
        assertEquals(
            listOf("server:b:null:false:true", "server:c:null:true:false", "server:a:null:false:false"),
            s.log,
        )
    }

    @Test
    fun `a network change rebuilds the tunnel, throttled, and a skipped rebuild is owed to the next outage`() =
        runTest {
            val s = Service(this)
            assertTrue(s.coordinator.onNetworkChanged())
            assertEquals(listOf("networkRestarting", "coreRestarted"), s.log)
            s.now = 1_000
            assertFalse(s.coordinator.onNetworkChanged())
            assertEquals(listOf("a>a"), s.requests)
            // Unverified, so only the owed rebuild makes the outage restart the server in place.
            s.dead()
            assertEquals(listOf("a>a", "a>a"), s.requests)
            // The owed rebuild at 1 s counts as one: the next waits 10 s from then.
            s.now = 10_500
            // At 10_500 the first rebuild is 10.5 s back, but the owed one only 9.5 s, so this
            // change is still throttled.
            assertFalse(s.coordinator.onNetworkChanged())
            s.now = 11_000
            assertTrue(s.coordinator.onNetworkChanged())
        }

    @Test
    fun `onAutoSwitchEnabled lifts the search backoff left by a fruitless search`() = runTest {
        val s = Service(this)
        s.latency["b"] = null
        s.latency["c"] = null
        // With b and c down, the search finds nothing and sets a backoff, so the next outage makes
        // no request even though c works again.
        s.dead()
        s.latency["c"] = 40
        s.dead()
        assertEquals(emptyList(), s.requests)
        s.coordinator.onAutoSwitchEnabled()
        s.dead()
        assertEquals(listOf("a>c"), s.requests)
    }
}

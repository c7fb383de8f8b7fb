package com.example.vpnservice.data.mobile

import com.russhwolf.settings.Settings
import java.util.concurrent.atomic.AtomicInteger
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistent ledger of quality samples per network, hour and node, drained
 * into upload reports oldest-first. Hours older than 7 days are trimmed on
 * every record and on every cut.
 *
 * Serialized with a Mutex. A cut report body is kept until [markSent] or
 * [markFailed] drops it, so retries resend the same bytes. A body refused
 * [MAX_REFUSALS] times, or unconfirmed for too long, is dropped.
 */
class QualityReportStore(
    private val settings: Settings,
    private val currentSessionId: () -> String?,
    private val nowMs: () -> Long = { systemNowMs() },
) {
    private val mutex = Mutex()
    /** Bumped by [clear]; [record] samples from an older epoch are dropped. */
    private val clears = AtomicInteger(0)

    /** Cached decoded state; invalidated by session change or [clear]. */
    private var state: StoredQuality? = null
    private var stateEpoch = 0
    private var dirty = false

    /** Epoch to capture before running a ladder; pass it to [record]. */
    val epoch: Int get() = clears.get()

    private fun current(): StoredQuality {
        val epoch = clears.get()
        val sid = currentSessionId()
        val cached = state
        if (cached != null && stateEpoch == epoch && cached.sessionId == sid) return cached
        // A stale cached state is discarded; stored data is only read when nothing is cached.
        val loaded = if (state != null) null else settings.getStringOrNull(KEY)?.let {
            runCatching { mobileJson.decodeFromString(StoredQuality.serializer(), it) }.getOrNull()
        }
        val fresh = if (loaded != null && loaded.sessionId == sid) loaded
        else {
            // Removes stored data for another session or data that fails to decode, so it is not
            // read again on the next load.
            if (settings.hasKey(KEY)) settings.remove(KEY)
            StoredQuality(sessionId = sid)
        }
        state = fresh
        stateEpoch = epoch
        dirty = false
        return fresh
    }

    /** Merges one block result into the ledger; dropped when [atEpoch] is stale. */
    suspend fun record(sample: QualitySample, atEpoch: Int) = mutex.withLock {
        val store = current()
        // After current() reloads, stateEpoch equals the present clear count, so a sample captured
        // before a clear is dropped here.
        if (atEpoch != stateEpoch) return@withLock
        val ledger = store.ledger
        val nodeKey = "${sample.node.type}|${sample.node.server}|${sample.node.port}|${sample.node.via}"
        // Once MAX_NODES distinct nodes are held, samples for new nodes are dropped, while samples
        // for nodes already known keep merging.
        if (nodeKey !in ledger.nodes && ledger.nodes.size >= MAX_NODES) return@withLock
        // Truncates to the start of the UTC hour in seconds, so 7_265_000 ms becomes 7_200 (7_265
        // s rounded down to a multiple of 3600).
        val hourStart = (sample.atMs / 1000 / 3600) * 3600
        val net = ledger.networks[sample.networkId] ?: QualityNetwork(sample.kind, sample.operator)
        val hour = net.hours[hourStart] ?: QualityHour()
        val updatedHour = hour.copy(
            ip4 = sample.ip4.ifEmpty { hour.ip4 },
            ip6 = sample.ip6.ifEmpty { hour.ip6 },
            cells = hour.cells + (nodeKey to (hour.cells[nodeKey] ?: QualityCell()).plus(sample.latencyMs)),
        )
        val updatedNet = net.copy(
            kind = sample.kind,
            operator = sample.operator.ifEmpty { net.operator },
            hours = net.hours + (hourStart to updatedHour),
        )
        state = store.copy(
            ledger = trimmed(
                QualityLedger(
                    nodes = ledger.nodes + (nodeKey to sample.node),
                    networks = ledger.networks + (sample.networkId to updatedNet),
                )
            )
        )
        dirty = true
    }

    /** Tests held in the ledger plus inside an unacknowledged report. */
    suspend fun waitingTests(): Int = mutex.withLock {
        val store = current()
        store.ledger.tests + (store.pending?.tests ?: 0)
    }

    suspend fun lastSentAtMs(): Long? = mutex.withLock { current().lastSentAtMs }

    /**
     * The next body to send: the retained one if present, otherwise up to
     * [maxCells] oldest-first cells cut from the ledger, with node keys
     * replaced by short tokens. Null when the ledger is empty. Taken cells
     * leave the ledger at cut time and live on only in the pending body.
     */
    suspend fun nextReport(client: String, model: String, os: String, maxCells: Int = MAX_CELLS_PER_REPORT): PendingQualityReport? = mutex.withLock {
        val store = current()
        store.pending?.let { return@withLock it }
        val ledger = trimmed(store.ledger)
        if (ledger.cells == 0) {
            if (ledger != store.ledger) {
                state = store.copy(ledger = ledger)
                dirty = true
            }
            return@withLock null
        }
        // Oldest hours first; always take at least one so an oversized hour
        // still makes progress instead of livelocking the drain.
        val hours = ledger.networks.flatMap { (netId, net) ->
            net.hours.map { (start, hour) -> Triple(netId, start, hour) }
        }.sortedBy { it.second }
        val taken = ArrayList<Triple<String, Long, QualityHour>>()
        var budget = 0
        for (entry in hours) {
            val cellCount = entry.third.cells.size
            // The first hour is always taken even when it alone exceeds maxCells; budget counts
            // cells, not tests.
            if (taken.isNotEmpty() && budget + cellCount > maxCells) break
            taken += entry
            budget += cellCount
        }
        // Node keys are replaced by base-36 indices assigned per report.
        val nodeKeysUsed = taken.flatMap { it.third.cells.keys }.distinct()
        // Indices 0..35 become "0".."z", and 36 becomes "10"; tokens are only unique within this
        // report.
        val tokens = nodeKeysUsed.withIndex().associate { (i, key) -> key to i.toString(36) }
        val body = QualityReportBody(
            1,
            Uuid.random().toString(),
            nowMs() / 1000,
            client,
            model,
            os,
            nodeKeysUsed.mapNotNull { key -> ledger.nodes[key]?.let { tokens.getValue(key) to it } }.toMap(),
            taken.groupBy({ it.first }, { it.second to it.third }).mapValues { (netId, hours) ->
                val net = ledger.networks.getValue(netId)
                QualityReportNetwork(net.kind, net.operator, hours.map { (start, hour) ->
                    QualityReportHour(start, hour.ip4, hour.ip6, hour.cells.mapKeys { tokens.getValue(it.key) })
                })
            },
        )
        // Counts samples (n per cell), not cells, so waitingTests stays consistent after a cut.
        val tests = taken.sumOf { entry -> entry.third.cells.values.sumOf { it.n } }
        val pending = PendingQualityReport(body.id, mobileJson.encodeToString(QualityReportBody.serializer(), body), tests, nowMs())
        // Remove the exported hours from the ledger; they now exist only in the pending body.
        val takenHours = taken.groupBy({ it.first }, { it.second })
        val kept = ledger.networks.mapValues { (netId, net) ->
            val dropHours = takenHours[netId]
            if (dropHours == null) net else net.copy(hours = net.hours - dropHours.toSet())
        }.filterValues { it.hours.isNotEmpty() }
        val liveKeys = kept.values.flatMap { net -> net.hours.values.flatMap { it.cells.keys } }.toSet()
        // Node entries no longer referenced by any kept hour are dropped so MAX_NODES frees up
        // again.
        state = store.copy(ledger = QualityLedger(nodes = ledger.nodes.filterKeys { it in liveKeys }, networks = kept), pending = pending)
        // Saved right away so a crash after the cut cannot resend cells that are still also in the
        // ledger.
        save()
        pending
    }

    /**
     * Terminal upload result: clears the pending body with this [id];
     * [accepted] also records the send time.
     */
    suspend fun markSent(id: String, accepted: Boolean = true) = mutex.withLock {
        val store = current()
        // A result for a body other than the current pending one is ignored, so a late answer
        // cannot drop a newer body.
        if (store.pending?.id != id) return@withLock
        // A rejected body is still cleared; only accepted sends move lastSentAtMs.
        state = store.copy(pending = null, lastSentAtMs = if (accepted) nowMs() else store.lastSentAtMs)
        save()
    }

    /**
     * A failed attempt: only [refused] counts toward dropping the body; it is
     * also dropped once older than [MAX_PENDING_AGE_MS].
     * Returns true when the body was dropped.
     */
    suspend fun markFailed(id: String, refused: Boolean): Boolean = mutex.withLock {
        val store = current()
        val pending = store.pending
        if (pending == null || pending.id != id) return@withLock false
        val refusals = pending.refusals + if (refused) 1 else 0
        // With MAX_REFUSALS of 5, the fifth refusal drops the body; age is measured from the cut,
        // not from the first attempt.
        val drop = refusals >= MAX_REFUSALS || nowMs() - pending.cutAtMs > MAX_PENDING_AGE_MS
        // A non-refused failure that is not dropped changes nothing: no counter bump, no save.
        if (drop || refused) {
            state = store.copy(pending = if (drop) null else pending.copy(refusals = refusals))
            save()
        }
        drop
    }

    /** No-op when nothing changed. */
    suspend fun persist() = mutex.withLock { if (dirty) save() }

    /** Wipes locally collected quality data. */
    fun clear() {
        // Not under the mutex; the epoch bump is what makes holders of the mutex discard their
        // cached state and skip saves.
        clears.incrementAndGet()
        settings.remove(KEY)
    }

    private fun trimmed(ledger: QualityLedger): QualityLedger {
        // Keeps the current hour plus the previous 168 hours: with the hour start at 1_000_800 s,
        // the horizon is 396_000 s.
        val horizon = nowMs() / 1000 / 3600 * 3600 - MAX_AGE_SECONDS
        val nets = ledger.networks.mapValues { (_, net) ->
            net.copy(hours = net.hours.filterKeys { it >= horizon })
        }.filterValues { it.hours.isNotEmpty() }
        val liveKeys = nets.values.flatMap { net -> net.hours.values.flatMap { it.cells.keys } }.toSet()
        return QualityLedger(nodes = ledger.nodes.filterKeys { it in liveKeys }, networks = nets)
    }

    private fun save() {
        // Cleared before the epoch check so a skipped save does not leave a write pending for
        // persist().
        dirty = false
        val epoch = stateEpoch
        // State from before a clear must not be written back.
        if (clears.get() != epoch) return
        settings.putString(KEY, mobileJson.encodeToString(StoredQuality.serializer(), state ?: StoredQuality()))
        // A clear that landed during the write: remove what was just written.
        if (clears.get() != epoch) settings.remove(KEY)
    }

    companion object {
        private const val KEY = "quality_reports"
        const val MAX_CELLS_PER_REPORT = 8000
        private const val MAX_NODES = 1000
        private const val MAX_REFUSALS = 5
        private const val MAX_AGE_SECONDS = 7L * 24 * 3600
        /** A body unconfirmed this long is discarded together with its cells. */
        private const val MAX_PENDING_AGE_MS = 8L * 24 * 3600 * 1000
    }
}

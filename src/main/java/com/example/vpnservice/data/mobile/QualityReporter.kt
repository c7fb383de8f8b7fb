package com.example.vpnservice.data.mobile

import com.example.vpnservice.platform.ErrorReporter
import java.util.concurrent.CancellationException

/**
 * Drains [QualityReportStore] to the backend through the injected [send], one report per call.
 *
 * A report is marked sent after a successful send. A [MobileApiException] carrying a `2xx` status
 * also counts as delivered, a status in [REFUSED_FOR_GOOD] drops the report, and any other status
 * marks it failed (permanently only when the rejection would repeat unchanged).
 */
class QualityReporter(
    /** Outbox of pending quality reports. */
    private val store: QualityReportStore,
    /** Sends one report's JSON payload. */
    private val send: suspend (snapshotJson: String) -> String,
    /** Identity stamped onto each outgoing report. */
    private val client: () -> QualityClient,
) {
    sealed interface Result {
        /** The drain ran: [tests] were delivered and [dropped] were discarded. */
        data class Sent(val tests: Int, val dropped: Int = 0) : Result

        /** The drain stopped early on [error] after delivering [tests]. */
        data class Failed(val tests: Int, val error: Throwable) : Result
    }

    /**
     * Sends queued reports until the queue is empty, the per-run cap is hit, or a report can't be
     * read or marked failed.
     */
    suspend fun sendAll(): Result {
        var submitted = 0
        var droppedTests = 0
        for (i in 0 until MAX_REPORTS_PER_RUN) {
            // The client identity is read again for every report, so a version change during the
            // drain is stamped on later reports.
            val who = client()
            val report = try {
                store.nextReport(
                    client = who.version,
                    model = who.model,
                    os = who.os,
                )
            } catch (error: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of the cancel being
                // reported as a store failure.
                if (error is CancellationException) throw error
                return Result.Failed(submitted, error)
            } ?: break // outbox empty
            try {
                send(report.json)
                store.markSent(report.id)
                submitted += report.tests
            } catch (e: MobileApiException) {
                when (e.httpStatus) {
                    in 200..299 -> {
                        store.markSent(report.id)
                        submitted += report.tests
                    }
                    in REFUSED_FOR_GOOD -> {
                        // accepted = false removes the report without crediting its tests as
                        // delivered, so refused tests count only in dropped.
                        store.markSent(report.id, accepted = false)
                        droppedTests += report.tests
                    }
                    else -> {
                        // Drop only transport rejections that will still be rejected unchanged.
                        val dropPermanently = e.isPermanentTransportRejection()
                        // A false return means the store could not record the failure, so the
                        // drain stops here rather than loop on the same report, which nextReport
                        // would likely hand back again.
                        if (!store.markFailed(report.id, dropPermanently)) return Result.Failed(submitted, e)
                        droppedTests += report.tests
                    }
                }
                // Every MobileApiException is reported with its status, including 2xx and refused
                // ones, after the report's outcome is recorded.
                ErrorReporter.captureException(
                    throwable = e,
                    tags = mapOf(
                        "feature" to "quality_reports",
                        "http_status" to e.httpStatus.toString(),
                    ),
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // Errors that are not MobileApiException are always retryable, because they say
                // nothing about the payload.
                if (!store.markFailed(report.id, refused = false)) return Result.Failed(submitted, error)
                droppedTests += report.tests
            }
        }
        return Result.Sent(submitted, droppedTests)
    }

    /**
     * For example 429 or 503 returns false and the report is kept, while 409 returns true and the
     * report is dropped for good.
     */
    private fun MobileApiException.isPermanentTransportRejection(): Boolean = when (httpStatus) {
        // Not-found, timeout and rate-limit outcomes are not a judgement of the payload.
        404, 408, 429 -> false
        in 500..Int.MAX_VALUE -> false
        // UNEXPECTED_RESPONSE is not proof that this payload failed; keep it for a later retry.
        401, 403 -> code != "UNEXPECTED_RESPONSE"
        else -> true
    }

    private companion object {
        /** Max reports sent per [sendAll], so one drain can't run away on a huge backlog. */
        const val MAX_REPORTS_PER_RUN = 50

        /** The verdicts that are the backend judging this payload, never the device losing it. */
        val REFUSED_FOR_GOOD = setOf(400, 413, 422)
    }
}

package com.example.vpnservice.presentation

import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

@Suppress("LongParameterList", "CyclomaticComplexMethod")
private suspend fun SubscriptionViewModel.testAllServersWork(
    allNodes: List<ProxyNode>,
    testedIndices: List<Int>,
    configs: List<String>,
    excluded: Set<Int>,
    withProxy: Boolean,
    stopOnceWorking: Boolean,
    stopAfterWorking: Int?,
    preferRecommended: Boolean,
    precise: Boolean,
    proxyTester: ProxyConnectionTester,
    testedVersion: Int,
    jobRef: Ref.ObjectRef<Job>,
) {
    // Holds one entry per node in allNodes, not per tested node, so results line up with the full
    // list; excluded indices start out as "skipped".
    val tests = MutableList(allNodes.size) { index ->
        ServerTestInfo(status = ServerTestStatus.Pending).let { info ->
            if (index in excluded) info.copy(message = "skipped") else info
        }
    }
    // Publishes the all-pending list before any test runs, so the screen shows every row at once.
    update(testedVersion, jobRef) { copy(tests = tests.toList()) }
    try {
        try {
            // Callback indices refer to the tested sublist; onEach maps them back through
            // testedIndices, so index 0 updates tests[testedIndices[0]].
            testServersUseCase.testAll(
                nodes = testedIndices.map { allNodes[it] },
                configs = testedIndices.map { configs[it] },
                proxyTester = if (withProxy) proxyTester else null,
                onEach = { index, info ->
                    tests[testedIndices[index]] = info
                    update(testedVersion, jobRef) { copy(tests = tests.toList()) }
                },
                onProgress = { msg ->
                    update(
                        testedVersion,
                        jobRef
                    ) { copy(status = SubscriptionStatus.Testing(msg), testProgress = msg) }
                },
                stopOnceWorking = stopOnceWorking,
                workingTarget = stopAfterWorking,
                preferRecommended = preferRecommended,
                onStopped = { update(testedVersion, jobRef) { copy(testStopped = true) } },
                precise = precise,
            )
            // The summary is only reported when a proxy tester was passed in.
            if (withProxy) reportTestSummary(tests)
            update(testedVersion, jobRef) {
                copy(
                    status = SubscriptionStatus.TestingComplete,
                    tests = tests.toList(),
                    testing = false,
                    canRetry = false,
                    testProgress = null,
                )
            }
        } catch (cancelled: CancellationException) {
            // This catch must stay before the Throwable catch, or a cancelled run would be shown
            // as an error.
            markCancelledTests(tests)
            update(testedVersion, jobRef) {
                copy(
                    status = SubscriptionStatus.TestingCancelled,
                    tests = tests.toList(),
                    testing = false,
                    canRetry = false,
                    testProgress = null,
                )
            }
        } catch (error: Throwable) {
            update(testedVersion, jobRef) {
                copy(
                    status = SubscriptionStatus.Error(error.message),
                    message = error.message,
                    testing = false,
                    canRetry = false,
                    testProgress = null,
                )
            }
        }
    } finally {
        // Clear the job only if no newer test run has replaced it.
        if (testJob === jobRef.element) {
            // Uses an identity check, so a run that finishes late cannot clear the job of a newer
            // run.
            testJob = null
        }
    }
}

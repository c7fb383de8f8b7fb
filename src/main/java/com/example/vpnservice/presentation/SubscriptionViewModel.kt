/*
 * Keeps the list of servers from a subscription source and runs connectivity tests on it,
 * publishing all of it as one SubscriptionState through a MutableStateFlow. loadSubscription shows
 * a cached list first when nothing is on screen, then replaces it with a fresh load under a
 * timeout. Every new list goes through applySubscription, which increments listVersion and cancels
 * running tests. testAllServers and testServer write per-index results into serverTests and
 * compare listVersion and job identity before each write, so a finished or replaced job cannot
 * overwrite newer state. Load failures are turned into error keys from exception types, messages
 * and causes, and those not expected are sent to ErrorReporter.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApiException
import com.example.vpnservice.domain.HysteriaNode
import com.example.vpnservice.domain.LoadedServers
import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerKey
import com.example.vpnservice.domain.ServerSource
import com.example.vpnservice.domain.ShadowsocksNode
import com.example.vpnservice.domain.TestServersUseCase
import com.example.vpnservice.domain.V2rayConfigFactory
import com.example.vpnservice.domain.VlessNode
import com.example.vpnservice.platform.ErrorReporter
import com.example.vpnservice.platform.NetworkTimeouts
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Both collaborators after serverSource get fresh default instances unless the caller passes its
 * own.
 */
class SubscriptionViewModel(
    private val serverSource: ServerSource,
    private val testServersUseCase: TestServersUseCase = TestServersUseCase(),
    private val configFactory: V2rayConfigFactory = V2rayConfigFactory()
) : BaseViewModel() {
    /**
     * Single source of truth; state and stateFlow below both read this same flow.
     */
    private val _state = MutableStateFlow(SubscriptionState())
    val state: StateFlow<SubscriptionState> get() = _state
    /**
     * The same flow wrapped by asCommonStateFlow, so callers can pick either view of it.
     */
    val stateFlow: CommonStateFlow<SubscriptionState> = _state.asCommonStateFlow()
    /**
     * Index i here matches index i in the state's servers, serverKeys, serverConfigs and
     * serverTests; applySubscription builds all of them from this list at once.
     */
    private var nodes: List<ProxyNode> = emptyList()
    /** Версия списка — отбрасывает устаревшие результаты тестов. */
    private var listVersion = 0
    /**
     * Identity of these jobs, not just whether they are null, decides whether a running coroutine
     * may still write state or clear the field.
     */
    private var testJob: Job? = null
    private var loadJob: Job? = null
    /** Массовый тест проверял ли ядро (в отличие от «только пинг»). */
    private var testJobIncludesProxy = false
    /** Ядро участвовало в показанных статусах теста. */
    private var shownTestsIncludeProxy = true

    /**
     * At most one single-server test per node index; an entry is removed by its own job only while
     * it still owns that index.
     */
    private val singleTests = mutableMapOf<Int, Job>()

    /**
     * Загрузка подписки: если список ещё не показан — сначала показать
     * список из кэша (если он есть), затем загрузить свежий.
     */
    fun loadSubscription(force: Boolean = false) {
        val current = _state.value
        // A second call during a load is ignored unless force is set, in which case the running
        // load is cancelled and restarted.
        if (current.isLoading && !force) return
        loadJob?.cancel()
        testJob?.cancel()
        // With a list on screen, it is kept and only errors and test progress are cleared;
        // otherwise the state resets to a blank Loading screen.
        _state.value = when {
            hasShownList() -> current.copy(
                isLoading = true,
                error = null,
                errorMessage = null,
                debugDetail = null,
                isTestingServers = false,
                testingTcpOnly = false,
                testProgressKey = null
            )
            else -> SubscriptionState(status = SubscriptionStatus.Loading, isLoading = true)
        }

        // Started lazily so that loadJob is assigned by also before the body runs; the identity
        // checks in catch and finally depend on that.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!hasShownList()) {
                    val cached = withContext(Dispatchers.Default) { serverSource.cached() }
                        ?.takeIf { it.locked || it.nodes.isNotEmpty() }
                    // Marked stale and still loading, so the cached list shows while the fresh
                    // request continues.
                    if (cached != null) applySubscription(cached, stale = true, loading = true)
                }

                // A load that hangs past SUBSCRIPTION_LOAD_MS ends as "subscription_timeout".
                val fresh = withContext(Dispatchers.Default) {
                    withTimeout(NetworkTimeouts.SUBSCRIPTION_LOAD_MS) {
                        serverSource.load()
                    }
                }
                applySubscription(fresh)
            } catch (error: TimeoutCancellationException) {
                setLoadError("subscription_timeout", error)
            } catch (error: CancellationException) {
                // Only the current load clears the flag; a load cancelled by a newer
                // loadSubscription leaves the newer state alone, and a cancelled first load with
                // no list falls back to Idle.
                if (loadJob === coroutineContext[Job] && _state.value.isLoading) {
                    _state.value = when {
                        hasShownList() -> _state.value.copy(isLoading = false)
                        else -> SubscriptionState(status = SubscriptionStatus.Idle, isLoading = false)
                    }
                }
            } catch (error: MobileApiException) {
                setApiError(error)
            } catch (error: Throwable) {
                setLoadError(mapLoadError(error), error)
            } finally {
                // A replacing load has already stored its own job here, so the old one must not
                // clear it.
                if (loadJob === coroutineContext[Job]) {
                    loadJob = null
                }
            }
        }.also { loadJob = it }
        job.start()
    }

    fun testAllServers(
        includeProxyTest: Boolean,
        proxyTester: ProxyConnectionTester?,
        stopOnceWorking: Boolean = false,
        stopAfterWorking: Int? = null,
        preferRecommended: Boolean = true,
        exclude: (ProxyNode) -> Boolean = { false },
        precise: Boolean = true
    ) {
        val current = _state.value
        val shouldTestProxy = includeProxyTest && proxyTester != null
        if (nodes.isEmpty()) return
        // A run already in progress blocks a new one, except that a ping-only run gives way to a
        // run that includes the proxy test.
        if (current.isTestingServers && (testJobIncludesProxy || !shouldTestProxy)) return

        val configs = current.serverConfigs
        // serverConfigs and nodes are built together in applySubscription; a length mismatch means
        // they no longer describe the same list, so nothing is tested.
        if (configs.size != nodes.size) return

        // testJob is cleared before cancel so that the old job's update calls and finally see it
        // is no longer current and do not write Cancelled statuses over the new run.
        val replaced = testJob
        testJob = null
        replaced?.cancel()
        cancelSingleTests()
        testJobIncludesProxy = shouldTestProxy
        shownTestsIncludeProxy = shouldTestProxy
        val excluded = excludedIndices(exclude)
        // Holds one entry per node, not per tested node, so results line up with the full list;
        // excluded indices start out as "skipped".
        val tests = MutableList(nodes.size) { index ->
            ServerTestInfo(status = ServerTestStatus.Pending).let { info ->
                if (index in excluded) info.copy(error = TestServersUseCase.SKIPPED) else info
            }
        }
        _state.value = current.copy(
            isTestingServers = true,
            testingTcpOnly = !shouldTestProxy,
            testProgressKey = "testing_start",
            quickPassDone = false,
            serverTests = tests.toList(),
            status = SubscriptionStatus.Testing("testing_start")
        )
        // Captured so that callbacks arriving after a new list is applied are dropped.
        val testedVersion = listVersion
        val allNodes = nodes
        val testedIndices = allNodes.indices.filter { it !in excluded }
        // Declared before the launch because update refers to the job it is compared against.
        lateinit var job: Job

        // Меняет состояние, только пока список тот же и этот тест остаётся текущим.
        fun update(transform: (SubscriptionState) -> SubscriptionState) {
            if (listVersion == testedVersion && testJob === job) {
                _state.value = transform(_state.value)
            }
        }

        // Lazy start ensures testJob = job is set before the first callback, otherwise update
        // would drop early progress.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                // Callback indices refer to the tested sublist; they are mapped back through
                // testedIndices, so index 0 updates tests[testedIndices[0]].
                testServersUseCase.testAll(
                    nodes = testedIndices.map { allNodes[it] },
                    configs = testedIndices.map { configs[it] },
                    proxyTester = if (shouldTestProxy) proxyTester else null,
                    onProgress = { index, info ->
                        tests[testedIndices[index]] = info
                        update { state -> state.copy(serverTests = tests.toList()) }
                    },
                    onProgressText = { msg ->
                        update { state -> state.copy(status = SubscriptionStatus.Testing(msg), testProgressKey = msg) }
                    },
                    stopOnceWorking = stopOnceWorking,
                    stopAfterWorking = stopAfterWorking,
                    preferRecommended = preferRecommended,
                    onQuickPassDone = { update { state -> state.copy(quickPassDone = true) } },
                    precise = precise
                )
                update { state ->
                    state.copy(
                        isTestingServers = false,
                        testingTcpOnly = false,
                        testProgressKey = null,
                        serverTests = tests.toList(),
                        status = SubscriptionStatus.TestingComplete
                    )
                }
                // Excluded servers are left out of the summary, so only servers actually tested
                // are counted.
                reportTestSummary(tests.filterIndexed { index, _ -> index !in excluded })
            } catch (error: CancellationException) {
                // Pending and Testing entries become Cancelled while finished ones keep their
                // result; the exception is then rethrown so the coroutine still ends as cancelled.
                update { state ->
                    state.copy(
                        isTestingServers = false,
                        testingTcpOnly = false,
                        testProgressKey = null,
                        serverTests = state.serverTests.toMutableList().also { markCancelledTests(it) },
                        status = SubscriptionStatus.TestingCancelled
                    )
                }
                throw error
            } catch (error: Throwable) {
                // Must stay after the CancellationException catch, or a cancelled run would be
                // shown as an error.
                update { state ->
                    state.copy(
                        isTestingServers = false,
                        testingTcpOnly = false,
                        testProgressKey = null,
                        errorMessage = error.message,
                        status = SubscriptionStatus.Error(error.message)
                    )
                }
            } finally {
                // After replacement the field already points at the newer job, which must stay.
                if (testJob === job) {
                    testJob = null
                }
            }
        }
        testJob = job
        job.start()
    }

    /**
     * Sends a report only when at least one test failed; for example 10 tests with 2 Failed and 7
     * Success report total 10, failed 2, succeeded 7, and the remaining one counts in neither.
     */
    private fun reportTestSummary(tests: List<ServerTestInfo>) {
        val failed = tests.count { it.status == ServerTestStatus.Failed }
        if (failed == 0) return
        val succeeded = tests.count { it.status == ServerTestStatus.Success }
        ErrorReporter.captureMessage(
            "server_test_failures",
            mapOf(
                "feature" to "server_test",
                "total" to tests.size.toString(),
                "failed" to failed.toString(),
                "succeeded" to succeeded.toString()
            )
        )
    }

    fun cancelServerTests() {
        // The job stays in testJob until its finally block, so its cancellation handler still
        // passes update's check and marks unfinished entries Cancelled.
        testJob?.cancel()
    }

    fun testServer(index: Int, proxyTester: ProxyConnectionTester?) {
        // Single tests are refused during a bulk run and when the same index is already being
        // tested.
        if (_state.value.isTestingServers || singleTests.containsKey(index)) return
        val node = nodes.getOrNull(index) ?: return
        val testedVersion = listVersion
        val listSize = nodes.size
        // Режим одиночного теста следует показанным результатам (`shownTestsIncludeProxy`).
        val effectiveProxyTester = if (shownTestsIncludeProxy) proxyTester else null
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                testServersUseCase.testOne(node, effectiveProxyTester) { info ->
                    if (singleTests[index] !== coroutineContext[Job] || listVersion != testedVersion) return@testOne
                    val current = _state.value.serverTests
                    // If serverTests does not match the list size captured at start, a
                    // default-filled list of that size is built so tests[index] stays in range.
                    val tests = if (current.size == listSize) {
                        current.toMutableList()
                    } else {
                        MutableList(listSize) { ServerTestInfo() }
                    }
                    tests[index] = info
                    _state.value = _state.value.copy(
                        serverTests = tests
                    )
                }
            } catch (error: Throwable) {
                // Cancellation is rethrown unchanged; other failures are only reported and leave
                // the row as the last callback set it.
                if (error is CancellationException) throw error
                ErrorReporter.captureException(
                    error,
                    mapOf("feature" to "server_test", "kind" to "single")
                )
            } finally {
                // Removes the entry only if it still belongs to this job, so a newer test for the
                // same index keeps its slot.
                if (singleTests[index] === coroutineContext[Job]) {
                    singleTests.remove(index)
                }
            }
        }.also { singleTests[index] = it }
        job.start()
    }

    private fun cancelSingleTests() {
        // After clear, the cancelled jobs no longer match their map entry, so they neither write
        // results nor remove entries added later.
        singleTests.values.forEach { it.cancel() }
        singleTests.clear()
    }

    /**
     * A locked subscription counts as shown even though it has no nodes.
     */
    private fun hasShownList(): Boolean = nodes.isNotEmpty() || _state.value.locked

    private fun applySubscription(
        loaded: LoadedServers,
        stale: Boolean = false,
        loading: Boolean = false
    ) {
        // Incremented before anything else so any test callback captured for the previous list is
        // ignored from now on.
        listVersion += 1
        testJob?.cancel()
        cancelSingleTests()
        // A new list has no test results yet, so the next single test defaults to using the proxy
        // tester.
        shownTestsIncludeProxy = true
        // Falls back to the current time when the source gives no fetch time.
        val updatedAtMs = loaded.fetchedAtMs ?: systemNowMs()
        // Подписка заблокирована — пустой список здесь не ошибка: показываем
        // заблокированный список без отчёта об ошибке.
        if (loaded.locked) {
            nodes = emptyList()
            _state.value = SubscriptionState(
                status = SubscriptionStatus.Loaded(0),
                isLoading = loading,
                locked = true,
                lockedServerNames = loaded.lockedServerNames,
                isStale = stale,
                updatedAtMs = updatedAtMs
            )
            return
        }
        // An empty unlocked list replaces any list on screen with an error state and ends loading,
        // even if it came from the cache.
        if (loaded.nodes.isEmpty()) {
            nodes = emptyList()
            ErrorReporter.captureMessage(
                "subscription_empty",
                mapOf("feature" to "subscription", "unsupported_count" to loaded.unsupportedCount.toString())
            )
            _state.value = SubscriptionState(
                status = SubscriptionStatus.Error("subscription_empty"),
                isLoading = false,
                error = "subscription_empty"
            )
            return
        }
        // Descriptions, keys, configs and blank test results are built in the same node order,
        // which later index lookups rely on.
        nodes = loaded.nodes
        val serverDescriptions = nodes.map { formatServerDescription(it) }
        val serverKeys = nodes.map { ServerKey.from(it) }
        val serverConfigs = nodes.map { configFactory.buildTestConfig(it) }
        _state.value = SubscriptionState(
            status = SubscriptionStatus.Loaded(serverDescriptions.size),
            isLoading = loading,
            servers = serverDescriptions,
            serverKeys = serverKeys,
            serverConfigs = serverConfigs,
            serverTests = List(nodes.size) { ServerTestInfo() },
            unsupportedServerCount = loaded.unsupportedCount,
            isStale = stale,
            updatedAtMs = updatedAtMs
        )
    }

    /**
     * Находит индекс сохранённого сервера в текущем списке подписки.
     */
    fun resolveServerIndex(savedKey: String?): Int? {
        val keys = _state.value.serverKeys
        // Node names are passed only when their count matches the keys; otherwise an empty list is
        // passed.
        val names = nodes.map { it.name }.takeIf { it.size == keys.size }.orEmpty()
        return ServerKey.resolveIndex(keys, savedKey, names)
    }

    /**
     * Показывает список из кэша.
     * Возвращает `true`, если список подставился.
     */
    suspend fun showCachedList(): Boolean {
        loadJob?.cancel()
        testJob?.cancel()
        val cached = withContext(Dispatchers.Default) {
            serverSource.cached()
        }?.takeIf { it.locked || it.nodes.isNotEmpty() }
        if (cached == null) return false
        // Loading is not kept set here, so the list shows as stale and idle.
        applySubscription(cached, stale = true)
        return true
    }

    fun getNode(index: Int): ProxyNode? = nodes.getOrNull(index)

    private fun setLoadError(errorKey: String, error: Throwable) {
        // Expected network failures are shown but not reported; for others an unlisted key such as
        // subscription_http_503 is reported with error_key other.
        if (errorKey !in EXPECTED_NETWORK_ERRORS) {
            ErrorReporter.captureException(
                error,
                mapOf("feature" to "subscription", "error_key" to (errorKey.takeIf { it in KNOWN_ERROR_KEYS } ?: "other"))
            )
        }
        showLoadFailure(errorKey, null, formatThrowable(error))
    }

    /** Ошибка мобильного API: показываем её код, сообщение и HTTP-статус. */
    private fun setApiError(error: MobileApiException) {
        // The server-provided code becomes the error key, so UI lookups see it like any other load
        // error.
        showLoadFailure(
            errorKey = error.code,
            message = error.message,
            detail = "HTTP ${error.httpStatus} ${error.code}"
        )
    }

    private fun showLoadFailure(errorKey: String, message: String?, detail: String) {
        // Whether a list is on screen decides between keeping it with a stale flag or replacing it
        // with an error screen.
        _state.value = if (hasShownList()) {
            // Список уже на экране: не сбрасываем его и [status], только сохраняем
            // ошибку и помечаем данные устаревшими.
            _state.value.copy(
                isLoading = false,
                error = errorKey,
                errorMessage = message,
                debugDetail = detail,
                isStale = true
            )
        } else {
            SubscriptionState(
                status = SubscriptionStatus.Error(errorKey),
                isLoading = false,
                error = errorKey,
                errorMessage = message,
                debugDetail = detail
            )
        }
    }

    /**
     * Checks run in this order, so an error whose cause chain matches both DNS and connection
     * markers is classified as DNS.
     */
    private fun mapLoadError(error: Throwable): String {
        if (isDnsResolutionError(error)) return "subscription_dns_unresolved"
        if (isHttpTimeoutPluginError(error)) return "subscription_http_client_misconfigured"
        if (isConnectionError(error)) return "subscription_connect_failed"
        return when (error.message) {
            "subscription_url_missing" -> "subscription_url_missing"
            "subscription_curl_failed" -> "subscription_connect_failed"
            else -> error.message?.takeIf { it.startsWith("subscription_http_") } ?: formatThrowable(error)
        }
    }

    /**
     * Walks the whole cause chain and matches any of several connection-failure text markers in
     * each message.
     */
    private fun isConnectionError(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("-1004")) return true
            if (message.contains("NSURLErrorCannotConnectToHost", ignoreCase = true)) return true
            if (message.contains("Could not connect to the server", ignoreCase = true)) return true
            if (message.contains("Failed to connect", ignoreCase = true)) return true
            current = current.cause
        }
        return false
    }

    private fun isHttpTimeoutPluginError(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            val message = current.message.orEmpty()
            // Both words must appear in the same message for the error to count.
            if (message.contains("HttpTimeout", ignoreCase = true) &&
                message.contains("plugin", ignoreCase = true)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    private fun isDnsResolutionError(error: Throwable): Boolean {
        var current: Throwable? = error
        while (current != null) {
            // The exception's class name is checked as well as its message, so a type with
            // UnknownHost in its name matches even with no message.
            val className = current::class.simpleName.orEmpty()
            if (className.contains("UnknownHost", ignoreCase = true)) return true
            val message = current.message.orEmpty()
            if (message.contains("Unable to resolve host", ignoreCase = true)) return true
            if (message.contains("No address associated with hostname", ignoreCase = true)) return true
            if (message.contains("EAI_NODATA", ignoreCase = true)) return true
            if (message.contains("getaddrinfo", ignoreCase = true)) return true
            // Broad fallback: any message that mentions resolve together with host or name counts
            // as a DNS failure.
            if (message.contains("resolve", ignoreCase = true) &&
                (message.contains("host", ignoreCase = true) || message.contains("name", ignoreCase = true))
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * Prefers a non-blank own message, then a non-blank cause message, then the class name, and
     * uses unknown_error when the class has no simple name, as with anonymous classes.
     */
    private fun formatThrowable(error: Throwable): String {
        error.message?.takeIf { it.isNotBlank() }?.let { return it }
        error.cause?.message?.takeIf { it.isNotBlank() }?.let { return it }
        return error::class.simpleName ?: "unknown_error"
    }

    private fun markCancelledTests(tests: MutableList<ServerTestInfo>) {
        for (index in tests.indices) {
            when (tests[index].status) {
                // Only unfinished entries change; completed results survive cancellation.
                ServerTestStatus.Pending, ServerTestStatus.Testing -> {
                    tests[index] = tests[index].copy(
                        status = ServerTestStatus.Cancelled,
                        error = "cancelled"
                    )
                }

                else -> Unit
            }
        }
    }

    fun findBestServerIndex(
        preferRecommended: Boolean = true,
        exclude: (ProxyNode) -> Boolean = { false }
    ): Int? {
        val excluded = excludedIndices(exclude)
        // Excluded entries are shown to findBestIndex as Pending rather than removed, so indices
        // still line up with nodes.
        val testsForPick = _state.value.serverTests.mapIndexed { index, test ->
            if (index in excluded) {
                test.copy(status = ServerTestStatus.Pending)
            } else {
                test
            }
        }
        return testServersUseCase.findBestIndex(testsForPick, nodes, preferRecommended)
    }

    /**
     * Индексы серверов, которые исключает [exclude]. Если исключены все —
     * возвращает пустое множество.
     */
    private fun excludedIndices(exclude: (ProxyNode) -> Boolean): Set<Int> {
        val excluded = nodes.indices.filterTo(mutableSetOf()) { exclude(nodes[it]) }
        // For example, with three nodes all matching exclude the result is empty, so callers test
        // and pick from all three.
        return if (excluded.size == nodes.size) emptySet() else excluded
    }

    private fun formatServerDescription(node: ProxyNode): String {
        // This when has no else branch, so it compiles only while these three types cover every
        // ProxyNode; the result looks like VLESS • name • host:443.
        val protocol = when (node) {
            is VlessNode -> "VLESS"
            is ShadowsocksNode -> "SS"
            is HysteriaNode -> "HY2"
        }
        return "$protocol • ${node.name} • ${node.host}:${node.port}"
    }

    private companion object {
        /** Сетевые ошибки подписки — ожидаемы, не отправляем их в ErrorReporter. */
        val EXPECTED_NETWORK_ERRORS = setOf(
            "subscription_timeout",
            "subscription_dns_unresolved",
            "subscription_connect_failed"
        )
        /**
         * Used only to choose the error_key tag in setLoadError; other keys are reported as other.
         */
        val KNOWN_ERROR_KEYS = EXPECTED_NETWORK_ERRORS + setOf(
            "subscription_url_missing",
            "subscription_http_client_misconfigured",
            "subscription_empty"
        )
    }

}

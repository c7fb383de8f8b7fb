/*
 * Fetches the subscription links, checks whether the primary URL is reachable and, only if it is
 * not, checks the fallback, then publishes the URL and app links to use. All results go into one
 * MutableStateFlow, which is exposed both as a StateFlow and as a CommonStateFlow.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.SubscriptionLinkProbe
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConnectLinksViewModel(
    private val api: MobileApi,
    private val probe: SubscriptionLinkProbe,
) : BaseViewModel() {

    private val _state = MutableStateFlow(ConnectLinksUiState())
    val state: StateFlow<ConnectLinksUiState> = _state
    val stateFlow: CommonStateFlow<ConnectLinksUiState> = _state.asCommonStateFlow()

    private var loadJob: Job? = null

    fun load() {
        // A call made while a load is still running is ignored, so only one fetch and probe runs
        // at a time.
        if (loadJob?.isActive == true) return
        _state.value = _state.value.copy(isLoading = true, error = null)
        loadJob = scope.launch {
            try {
                val links = api.subscriptionLinks()
                val primaryOk = probe.isReachable(links.url)
                val fallback = links.fallbackUrl
                // The fallback is probed only after the primary fails; for example, primary down
                // and fallback up gives useFallback true.
                val fallbackOk = !primaryOk && fallback != null && probe.isReachable(fallback)
                val useFallback = fallbackOk && fallback != null
                // When both URLs fail, activeUrl stays the primary URL with its apps, and
                // unreachable becomes true.
                _state.value = _state.value.copy(
                    isLoading = false,
                    links = links,
                    activeUrl = if (useFallback) fallback else links.url,
                    activeApps = if (useFallback) links.fallbackApps.nonNullValues() else links.apps.nonNullValues(),
                    usingFallback = useFallback,
                    unreachable = !primaryOk && !fallbackOk,
                )
            } catch (t: Throwable) {
                // Cancellation is rethrown so that it is not shown as a UI error.
                if (t is CancellationException) throw t
                _state.value = _state.value.copy(isLoading = false, error = t.toUiError())
            }
        }
    }

}

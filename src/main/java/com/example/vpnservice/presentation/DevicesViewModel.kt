package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.DeviceSession
import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.presentation.flow.CommonFlow
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Drives the signed-in devices list: loads the account's sessions from the backend and
 * can revoke a device session.
 */
class DevicesViewModel(
    private val api: MobileApi,
    /**
     * Optional cache of the last sessions list. When provided, the initial state is
     * pre-seeded from it and every non-empty list is written back to it.
     */
    private val cache: SectionCache? = null,
) : BaseViewModel() {

    private val _state = MutableStateFlow(
        DevicesUiState(sessions = cache?.get(CACHE_KEY).orEmpty()),
    )
    val state: StateFlow<DevicesUiState> = _state
    val stateFlow: CommonStateFlow<DevicesUiState> = _state.asCommonStateFlow()

    /**
     * Buffered, so events sent while no collector is active wait until one collects; receiveAsFlow
     * hands each event to only one collector.
     */
    private val _events = Channel<DevicesEvent>(Channel.BUFFERED)
    val events: Flow<DevicesEvent> = _events.receiveAsFlow()
    val eventsFlow: CommonFlow<DevicesEvent> = events.asCommonFlow()

    init {
        if (cache != null) {
            // Write-through: every non-empty sessions list is mirrored to the cache.
            scope.launch {
                _state.collect {
                    // An empty list is never written, so the cache keeps the last non-empty list
                    // even after a refresh returns none or the last session is revoked.
                    if (it.sessions.isNotEmpty()) cache.set(CACHE_KEY, it.sessions)
                }
            }
        }
    }

    fun refresh() {
        _state.value = _state.value.copy(isLoading = true, error = null)
        scope.launch {
            try {
                val sessions = api.sessions()
                    .sortedByDescending { it.current } // current device first
                _state.value = _state.value.copy(sessions = sessions, isLoading = false)
            } catch (e: CancellationException) {
                // Kotlin's CancellationException is this same class, so rethrowing lets scope
                // cancellation propagate instead of becoming an error state.
                throw e
            } catch (e: Throwable) {
                // Sessions are left as they were, so the previous list stays visible next to the
                // error.
                _state.value = _state.value.copy(isLoading = false, error = e.toUiError())
            }
        }
    }

    fun revoke(sessionId: String) {
        if (_state.value.revokingId != null) return // one revoke at a time
        _state.value = _state.value.copy(revokingId = sessionId)
        scope.launch {
            try {
                api.revokeSession(sessionId)
                // Filters the state as it is now rather than a snapshot from before the request,
                // so a refresh that finished meanwhile is kept.
                _state.value = _state.value.copy(
                    sessions = _state.value.sessions.filterNot { it.id == sessionId },
                    revokingId = null,
                )
                _events.send(DevicesEvent.Revoked)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = _state.value.copy(revokingId = null)
                _events.send(DevicesEvent.ActionFailed(e.toUiError()))
            }
        }
    }

    companion object {
        /** Cache key for the sessions list — see [com.example.vpnservice.presentation.SectionCache]. */
        val CACHE_KEY: SectionCache.Key<List<DeviceSession>> = SectionCache.Key("sessions")
    }
}

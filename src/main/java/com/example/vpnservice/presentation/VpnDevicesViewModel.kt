/*
 * Holds the devices screen in one MutableStateFlow and sends one-shot results through a buffered
 * channel. Each action first sets its own busy flag, which also makes repeat calls return early
 * until it clears. It then runs the backend call in the base scope and clears the flag before
 * updating state or sending an event. Failed actions are reported as ActionFailed events, while a
 * failed refresh is stored in state.error. When a cache is given, a collector started in init
 * copies state into it.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.DeviceLimitOffer
import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.PaymentMethod
import com.example.vpnservice.data.mobile.VpnDevice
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
 * Devices screen state holder: the device list plus the offer for raising
 * the device limit. Deleting a device, changing the key and paying for a
 * higher limit update the state only after the backend call succeeds.
 */
class VpnDevicesViewModel(
    private val api: MobileApi,
    private val cache: SectionCache? = null,
) : BaseViewModel() {

    // Restore the cached devices and limit, if any. Every later state with a
    // known limit is written back to the cache by the collector in `init`.
    private val _state = MutableStateFlow(
        cache?.get(CACHE_KEY)?.let { VpnDevicesUiState(devices = it.devices, limit = it.limit) }
            ?: VpnDevicesUiState(),
    )
    val state: StateFlow<VpnDevicesUiState> = _state
    /**
     * Same flow as state, wrapped for CommonStateFlow consumers.
     */
    val stateFlow: CommonStateFlow<VpnDevicesUiState> = _state.asCommonStateFlow()

    init {
        if (cache != null) {
            scope.launch {
                _state.collect { s ->
                    val lim = s.limit ?: return@collect
                    cache.set(CACHE_KEY, Cached(s.devices, lim))
                }
            }
        }
    }

    /**
     * BUFFERED lets the launched coroutines send without suspending while nothing collects, until
     * the buffer fills. receiveAsFlow hands each event to only one collector.
     */
    private val _events = Channel<VpnDevicesEvent>(Channel.BUFFERED)
    val events: Flow<VpnDevicesEvent> = _events.receiveAsFlow()
    val eventsFlow: CommonFlow<VpnDevicesEvent> = events.asCommonFlow()

    fun refresh() {
        // A refresh called while one is loading is dropped, not queued.
        if (_state.value.isLoading) return
        _state.value = _state.value.copy(isLoading = true, error = null)
        scope.launch {
            try {
                val response = api.vpnDevices()
                // The copy reads _state.value after the call returns, so flags set by other
                // actions in the meantime are kept.
                _state.value = _state.value.copy(
                    isLoading = false,
                    devices = response.devices,
                    limit = response.deviceLimit,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope does not end up as an error state or a
                // failure event; the other actions do the same.
                throw e
            } catch (error: Throwable) {
                _state.value = _state.value.copy(isLoading = false, error = error.toUiError())
            }
        }
    }

    fun delete(hwid: String) {
        // Only one delete runs at a time, so a call for a second hwid while one is pending is
        // ignored.
        if (_state.value.deletingHwid != null) return
        _state.value = _state.value.copy(deletingHwid = hwid)
        scope.launch {
            try {
                api.deleteVpnDevice(hwid)
                // Every device whose hwid matches is removed. If none matches, the list stays the
                // same but DeviceDeleted is still sent.
                _state.value = _state.value.copy(
                    deletingHwid = null,
                    devices = _state.value.devices.filterNot { it.hwid == hwid },
                )
                _events.send(VpnDevicesEvent.DeviceDeleted)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _state.value = _state.value.copy(deletingHwid = null)
                _events.send(VpnDevicesEvent.ActionFailed(error.toUiError()))
            }
        }
    }

    fun payForLimit(method: PaymentMethod) {
        if (_state.value.isPayingLimit) return
        _state.value = _state.value.copy(isPayingLimit = true)
        scope.launch {
            try {
                val response = api.deviceLimitPayment(method)
                // The payment URL is passed only through the event and is not kept in state.
                _state.value = _state.value.copy(isPayingLimit = false)
                _events.send(VpnDevicesEvent.OpenPayment(response.paymentUrl))
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _state.value = _state.value.copy(isPayingLimit = false)
                _events.send(VpnDevicesEvent.ActionFailed(error.toUiError()))
            }
        }
    }

    fun changeKey() {
        if (_state.value.isChangingKey) return
        _state.value = _state.value.copy(isChangingKey = true)
        scope.launch {
            try {
                val keyUrl = api.changeKey()
                // The device list is emptied and the new URL is kept in state. With a cache and a
                // known limit, the collector then stores that empty list.
                _state.value = _state.value.copy(
                    isChangingKey = false,
                    devices = emptyList(),
                    newSubscriptionUrl = keyUrl,
                    keyChanged = true,
                )
                _events.send(VpnDevicesEvent.KeyChanged)
            } catch (e: CancellationException) {
                throw e
            } catch (error: Throwable) {
                _state.value = _state.value.copy(isChangingKey = false)
                _events.send(VpnDevicesEvent.ActionFailed(error.toUiError()))
            }
        }
    }

    /**
     * The limit is non-null here, matching the null check in the cache collector.
     */
    private data class Cached(
        val devices: List<VpnDevice>,
        val limit: DeviceLimitOffer,
    )

    private companion object {
        val CACHE_KEY = SectionCache.Key<Cached>("vpnDevices")
    }
}

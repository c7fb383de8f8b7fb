/*
 * Keeps a paged list of payments as observable state: refresh reloads from offset zero, loadMore
 * appends the next page at the current list size, and each load call starts one coroutine that it
 * stores in loadJob.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PaymentHistoryViewModel(
    private val api: MobileApi,
    private val pageSize: Int = 20,
) : BaseViewModel() {

    private val _state = MutableStateFlow(PaymentHistoryUiState())
    val state: StateFlow<PaymentHistoryUiState> = _state

    val stateFlow: CommonStateFlow<PaymentHistoryUiState> = _state.asCommonStateFlow()

    private var loadJob: Job? = null

    fun refresh() {
        // Cancelling the earlier request stops a slower, older response from overwriting the fresh
        // first page.
        loadJob?.cancel()
        load(offset = 0)
    }

    fun loadMore() {
        val current = _state.value
        // Skipping while a request is running stops the same offset from being fetched twice.
        if (current.isLoading || !current.canLoadMore) return
        // The offset is the number of payments already held, so 40 loaded payments request the
        // page starting at 40.
        load(offset = current.payments.size)
    }

    private fun load(offset: Int) {
        _state.value = _state.value.copy(isLoading = true, error = null)
        loadJob = scope.launch {
            try {
                val response = api.payments(pageSize, offset)
                val merged = if (offset == 0) {
                    response.payments
                } else {
                    _state.value.payments + response.payments
                }
                _state.value = PaymentHistoryUiState(
                    merged,
                    response.total,
                )
            } catch (ce: CancellationException) {
                // Rethrown so that cancellation by refresh is not shown as an error.
                throw ce
            } catch (t: Throwable) {
                // Payments already loaded are kept on failure; only the loading flag and the error
                // change.
                _state.value = _state.value.copy(isLoading = false, error = t.toUiError())
            }
        }
    }
}

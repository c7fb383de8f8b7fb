/*
 * Runs the support chat screen's state: the transcript lives in one StateFlow, seeded from the
 * cache and written back to it once loaded. Polling and manual refresh both go through fetch,
 * which runs under a mutex and asks the server only for messages after the newest timestamp seen.
 * Sending posts the message and merges the server's echo under the same lock. The outcome of each
 * send is reported once on a buffered event channel.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.SupportImage
import com.example.vpnservice.data.mobile.SupportMessage
import com.example.vpnservice.presentation.flow.CommonFlow
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Two-way support chat. Sending always goes to the server; the transcript starts from the
 * optional cache and is refreshed by polling at the interval the server returns, clamped to
 * [minPollSeconds]..[maxPollSeconds] and falling back to the maximum after a failed fetch.
 */
class SupportViewModel(
    private val api: MobileApi,
    private val minPollSeconds: Int = 30,
    private val maxPollSeconds: Int = 60,
    private val pause: suspend (Long) -> Unit = { delay(it) },
    /** Optional cache for the transcript; null disables caching. */
    internal val cache: SectionCache? = null,
) : BaseViewModel() {
    private companion object {
        val CACHE_KEY = SectionCache.Key<List<SupportMessage>>("support")
    }

    private val _state: MutableStateFlow<SupportUiState>
    val state: StateFlow<SupportUiState>
    val stateFlow: CommonStateFlow<SupportUiState>

    init {
        // The cache is read once, at construction, so a cached transcript shows at once and counts
        // as loaded.
        val cached = cache?.get(CACHE_KEY)
        _state = MutableStateFlow(
            if (cached != null) SupportUiState(messages = cached, isLoaded = true)
            else SupportUiState(),
        )
        state = _state
        stateFlow = _state.asCommonStateFlow()
        // Only loaded states are written back, so the empty placeholder state before the first
        // fetch never overwrites a cached transcript.
        if (cache != null) {
            scope.launch {
                _state.collect { s -> if (s.isLoaded) cache.set(CACHE_KEY, s.messages) }
            }
        }
    }

    // Each event is delivered to a single collector through receiveAsFlow. Sends only suspend once
    // the buffer is full.
    private val _events = Channel<SupportEvent>(Channel.BUFFERED)
    val events: Flow<SupportEvent> = _events.receiveAsFlow()
    val eventsFlow: CommonFlow<SupportEvent> = events.asCommonFlow()

    private val fetchLock = Mutex()
    private var pollSeconds = minPollSeconds
    // A null value asks the server for the whole history. It is afterwards the largest message
    // timestamp seen so far.
    private var fetchedThrough: Double? = null

    /**
     * Fetches, then waits the current poll interval, and repeats until the caller's scope
     * cancels it. After a failed fetch the interval is [maxPollSeconds].
     */
    suspend fun pollWhileVisible() {
        // The loop ends only when cancellation is thrown out of fetch or pause.
        while (true) {
            fetch()
            pause(pollSeconds * 1_000L)
        }
    }

    /** Fetches once now. */
    fun refresh() {
        scope.launch { fetch() }
    }

    // The lock keeps a refresh and a poll from interleaving their read-modify-write of the state,
    // pollSeconds and fetchedThrough.
    private suspend fun fetch() = fetchLock.withLock {
        _state.value = _state.value.copy(isLoading = true)
        try {
            val result = api.supportMessages(fetchedThrough)
            result.messages.maxOfOrNull { it.timestamp }?.let {
                // For example, with 100 stored and a batch at 90 and 120 the cursor becomes 120. A
                // batch only at 90 leaves it at 100.
                fetchedThrough = maxOf(fetchedThrough ?: it, it)
            }
            // With the defaults, a server value of 5 becomes 30 and 120 becomes 60.
            pollSeconds = result.pollIntervalSeconds.coerceIn(minPollSeconds, maxPollSeconds)
            _state.value = _state.value.copy(
                messages = merge(_state.value.messages, result.messages),
                isLoaded = true, isLoading = false, error = null,
            )
        } catch (e: CancellationException) {
            _state.value = _state.value.copy(isLoading = false)
            // The loading flag is cleared before cancellation is rethrown, so the UI is not left
            // spinning.
            throw e
        } catch (t: Throwable) {
            // A failure slows polling to the maximum and keeps the transcript. The error stays
            // shown until the next successful fetch.
            pollSeconds = maxPollSeconds
            _state.value = _state.value.copy(isLoading = false, error = t.toUiError())
        }
    }

    /** Send text (trimmed, may be empty when an image is attached) and/or an image, appending the echo. */
    fun send(text: String, image: SupportImage?) {
        val body = text.trim()
        // The in-flight flag is checked and set before launching, which rejects a second tap while
        // a send is pending.
        if (_state.value.isSending || (body.isEmpty() && image == null)) return
        _state.value = _state.value.copy(isSending = true)
        scope.launch {
            try {
                val echo = api.sendSupportMessage(body, image)
                // The echo is merged under the fetch lock so it cannot be lost to a concurrent
                // fetch writing back an older list.
                fetchLock.withLock {
                    _state.value = _state.value.copy(
                        messages = merge(_state.value.messages, listOf(echo)),
                        isSending = false,
                    )
                }
                _events.send(SupportEvent.Sent)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // A failed send leaves the transcript unchanged and reports through an event
                // rather than state.
                _state.value = _state.value.copy(isSending = false)
                _events.send(SupportEvent.ActionFailed(t.toUiError()))
            }
        }
    }

    private fun merge(known: List<SupportMessage>, fresh: List<SupportMessage>): List<SupportMessage> {
        if (fresh.isEmpty()) return known
        val seen = known.mapTo(HashSet()) { it.id }
        // Known messages win on an id clash. For example, known ids 1 and 2 plus fresh ids 2 and 3
        // give 1, 2, 3, ordered by timestamp.
        return (known + fresh.filterNot { it.id in seen }).sortedBy { it.timestamp }
    }
}

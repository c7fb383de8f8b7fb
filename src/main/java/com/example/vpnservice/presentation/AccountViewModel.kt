package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.MobileApiException
import com.example.vpnservice.data.mobile.PaymentMethod
import com.example.vpnservice.data.mobile.SubscriptionInfo
import com.example.vpnservice.presentation.flow.CommonFlow
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

/**
 * Counts from the fetch moment, not from now, so a stale fetch is not extended. Null when
 * secondsLeft is null. Example: fetchedAtMs 1_000 with secondsLeft 60 gives 61_000.
 */
internal fun SubscriptionInfo.expiresAtMs(fetchedAtMs: Long): Long? =
    secondsLeft?.let { fetchedAtMs + it * 1000 }

/**
 * Изменилась ли подписка по сравнению с [before]: статус активности, срок
 * или признак пробного периода. Без предыдущей — изменилась, если активна.
 */
internal fun SubscriptionInfo.differsFrom(before: SubscriptionInfo?): Boolean =
    if (before == null) active
    else active != before.active || expiresAt != before.expiresAt || isTrial != before.isTrial

/** Текущие миллисекунды Unix-эпохи. */
@OptIn(ExperimentalTime::class)
fun systemNowMs(): Long = Clock.System.now().toEpochMilliseconds()

/** Случайный UUID в виде строки. */
@OptIn(ExperimentalUuidApi::class)
fun randomUuid(): String = Uuid.random().toString()

/**
 * The account screen: the signed-in account, the subscription with its plans and
 * discount, payment, trial activation, and sign-out.
 *
 * The account ([MobileApi.me]) and the subscription ([MobileApi.subscription]) are
 * fetched in parallel; when only one of them fails, the part that loaded is still
 * shown next to the error.
 *
 * A payment hands back a URL to open ([AccountEvent.OpenPaymentPage]); once the user
 * returns, the subscription is polled until it changes. The idempotency key of a
 * pending payment is kept across retries of that same payment, and dropped once the
 * server accepts it or rejects it finally.
 */
class AccountViewModel(
    private val api: MobileApi,
    // Injectable clock.
    private val nowMs: () -> Long = ::systemNowMs,
    /**
     * Generates the idempotency key sent with a payment, one per intended payment,
     * so the server can tell a retry from a second purchase.
     *
     * A lambda so a test can predict the key; production generates one per call.
     */
    private val newIdempotencyKey: () -> String = ::randomUuid,
    private val paymentPollIntervalMs: Long = 5_000L,
    private val paymentPollAttempts: Int = 24, // ~2 minutes at the default interval
    /**
     * How old the last successful fetch may be before a non-forced [refresh]
     * fetches again.
     */
    private val freshnessMs: Long = 45_000L,
    /**
     * How long to wait before each re-fetch that confirms a local expiry. See
     * [onSubscriptionExpired].
     */
    private val expiryRecheckDelayMs: Long = 2_500L,
) : BaseViewModel() {

    private val _state = MutableStateFlow(AccountUiState())
    val state: StateFlow<AccountUiState> = _state

    /** [state] as a [CommonStateFlow]. */
    val stateFlow: CommonStateFlow<AccountUiState> = _state.asCommonStateFlow()

    // A channel, not a StateFlow: events (open this URL, show this message) are
    // consumed once and must not replay when the screen is re-created.
    private val _events = Channel<AccountEvent>(Channel.BUFFERED)
    val events: Flow<AccountEvent> = _events.receiveAsFlow()

    /** [events] as a [CommonFlow]. */
    val eventsFlow: CommonFlow<AccountEvent> = events.asCommonFlow()

    /**
     * The payment in flight. Its key is reused across retries of that same payment
     * and dropped once the server accepts it or rejects it finally.
     */
    private var pendingPayment: PendingPayment? = null

    private var subscriptionBeforePayment: SubscriptionInfo? = null

    private var refreshJob: Job? = null
    private var pollJob: Job? = null

    /**
     * When the last fully successful [refresh] started, by [nowMs]. `0` until then,
     * so the first refresh always runs.
     */
    private var lastRefreshedAtMs: Long = 0L

    /**
     * Reloads the account and subscription.
     *
     * Skipped when the last successful fetch is younger than [freshnessMs] and no
     * error is shown. [force] bypasses that window. A call while one is in flight is
     * ignored regardless of [force].
     */
    fun refresh(force: Boolean = false) {
        if (refreshJob?.isActive == true) return
        // A shown error bypasses the freshness window, so a non-forced refresh always retries
        // after a failure.
        if (!force && _state.value.error == null &&
            nowMs() - lastRefreshedAtMs < freshnessMs
        ) return

        // Set before launching, so the screen shows progress in the same frame as the call.
        _state.value = _state.value.copy(isLoading = true)
        refreshJob = scope.launch {
            // Taken before the calls start, so expiresAtMs is reckoned from the moment of the
            // request, not of the response.
            val fetchedAt = nowMs()
            // supervisorScope keeps one failed child from cancelling its sibling. The results are
            // awaited together, so the state is written once, after both finish.
            val (meResult, subscriptionResult) = supervisorScope {
                // Each call captures its own result, so one failing does not cancel
                // or discard the other.
                val me = async { runCatching { api.me() } }
                val subscription = async { runCatching { api.subscription() } }
                me.await() to subscription.await()
            }

            // Starts from the latest state, not from a snapshot taken at launch. Fields whose call
            // failed keep their previous values.
            var current = _state.value.copy(isLoading = false)
            meResult.getOrNull()?.let { current = current.copy(account = it) }
            subscriptionResult.getOrNull()?.let {
                current = current.copy(
                    subscription = it.subscription,
                    expiresAtMs = it.subscription.expiresAtMs(fetchedAt),
                    plans = it.plans,
                    discount = it.discount,
                )
            }

            // When both calls fail, the account error is the one shown. The subscription error is
            // dropped.
            val failure = meResult.exceptionOrNull() ?: subscriptionResult.exceptionOrNull()
            // runCatching also catches cancellation, so it is rethrown here. Otherwise a cancelled
            // refresh would still write state and record an error.
            if (failure is CancellationException) throw failure

            // Only a fully successful fetch counts for the freshness window.
            if (failure == null) lastRefreshedAtMs = fetchedAt
            _state.value = current.copy(error = failure?.let(Throwable::toUiError))
        }
    }

    // The expiry value already checked, so each one is confirmed at most once.
    private var expiryCheckedFor: Long? = null
    private var expiryJob: Job? = null

    /**
     * Confirms with the server that the subscription has run out once local time
     * says so.
     *
     * Waits [expiryRecheckDelayMs], forces a refresh, and repeats up to
     * [EXPIRY_CHECKS] times while the subscription still reads as active but past
     * its end. Runs once per expiry value, and not while a check is already running.
     */
    fun onSubscriptionExpired() {
        val expiresAt = _state.value.expiresAtMs ?: return
        if (expiryCheckedFor == expiresAt) return
        if (expiryJob?.isActive == true) return

        // Recorded before the job starts, so later calls for the same expiry value return at the
        // guard above even after this job ends.
        expiryCheckedFor = expiresAt
        expiryJob = scope.launch {
            repeat(EXPIRY_CHECKS) {
                delay(expiryRecheckDelayMs)
                // Waits out a fetch already in flight first: refresh() ignores calls
                // while one is running.
                refreshJob?.join()
                refresh(force = true)
                // Waits for the forced refresh to land before judging the new state.
                refreshJob?.join()

                val state = _state.value
                // Still active but already past its end means the server has not caught up yet, so
                // another check follows. With EXPIRY_CHECKS = 2 and the default delay, that is at
                // most two fetches about 2.5 s apart.
                val isStillActive = state.subscription?.active == true &&
                    state.expiresAtMs?.let { it <= nowMs() } == true
                if (!isStillActive) return@launch
            }
        }
    }

    /** The tap arguments kept across retries of one intended payment. */
    private data class PendingPayment(
        val months: Int,
        val method: PaymentMethod,
        val key: String,
    )

    /**
     * Starts a payment for [months] and asks the screen to open the server's URL
     * ([AccountEvent.OpenPaymentPage]). Only one is allowed at a time: a second tap
     * while one is in flight is ignored.
     *
     * [method] says which checkout the server builds; it defaults to SBP.
     */
    fun pay(months: Int, method: PaymentMethod = PaymentMethod.Sbp) {
        /**
         * payingMonths is the in-flight guard. It is cleared on both success and failure below.
         */
        if (_state.value.payingMonths != null) return

        // Reuse a pending key only for the SAME payment — the same month count AND
        // method. Keying on months alone would hand two different payments one key.
        val pending = pendingPayment
        /**
         * Same months and method reuse the stored key. For example, a retry of 3 months by Sbp
         * sends the key again, while 6 months or another method gets a fresh key.
         */
        val payment = if (pending != null && pending.months == months && pending.method == method) {
            pending
        } else {
            PendingPayment(months, method, newIdempotencyKey()).also { pendingPayment = it }
        }

        _state.value = _state.value.copy(payingMonths = months)
        scope.launch {
            try {
                val link = api.createPayment(payment.months, payment.key, payment.method)
                // Final only now: the server answered, so a later tap is a new payment.
                pendingPayment = null

                // Snapshot taken after the server accepted the payment and before the page opens.
                // onReturnedFromPayment compares against it to detect the change.
                subscriptionBeforePayment = _state.value.subscription
                _state.value = _state.value.copy(payingMonths = null, isAwaitingPayment = true)
                _events.send(AccountEvent.OpenPaymentPage(link.paymentUrl))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A final server answer ends the purchase attempt, so a later tap is
                // a new payment rather than a resend.
                //
                // Transport failures are deliberately not final. The request may have
                // reached the server with the response lost, so the key must survive
                // for the retry to be safe.
                // Anything that is not a MobileApiException, such as a transport error, keeps the
                // key for a safe resend.
                if (e is MobileApiException && isFinalForKey(e)) pendingPayment = null

                _state.value = _state.value.copy(payingMonths = null)
                _events.send(AccountEvent.ActionFailed(e.toUiError()))
            }
        }
    }

    /**
     * Polls the subscription after the payment page is left, until it changes or the
     * attempt budget runs out. Several spaced-out attempts rather than one immediate
     * check, since the payment may be confirmed only some time later.
     */
    fun onReturnedFromPayment() {
        // Polling runs only after a payment link was obtained. Returning without one does nothing.
        if (!_state.value.isAwaitingPayment) return
        if (pollJob?.isActive == true) return

        pollJob = scope.launch {
            repeat(paymentPollAttempts) {
                try {
                    val fetchedAt = nowMs()
                    val overview = api.subscription()
                    if (overview.subscription.differsFrom(subscriptionBeforePayment)) {
                        _state.value = _state.value.copy(
                            subscription = overview.subscription,
                            expiresAtMs = overview.subscription.expiresAtMs(fetchedAt),
                            isAwaitingPayment = false,
                        )
                        _events.send(AccountEvent.SubscriptionExtended)
                        // Re-fetch the rest of the screen along with the new subscription.
                        refresh(force = true)
                        return@launch
                    }
                } catch (e: CancellationException) { // checked before Throwable
                    throw e
                } catch (e: MobileApiException) {
                    // 401 ends polling quietly. The session is gone, so further attempts cannot
                    // succeed and no PaymentNotConfirmedYet is sent.
                    if (e.httpStatus == 401) {
                        _state.value = _state.value.copy(isAwaitingPayment = false)
                        return@launch
                    }
                } catch (e: Throwable) {
                    // transient — keep polling
                }
                // The delay follows every attempt, failed ones included. The defaults give 24 × 5
                // s, about 2 minutes.
                delay(paymentPollIntervalMs)
            }
            // Reached only when the budget runs out without a change.
            _state.value = _state.value.copy(isAwaitingPayment = false)
            _events.send(AccountEvent.PaymentNotConfirmedYet)
        }
    }

    fun stopAwaitingPayment() {
        // Cancelling ends the loop without PaymentNotConfirmedYet, so the user gets no message.
        pollJob?.cancel()
        _state.value = _state.value.copy(isAwaitingPayment = false)
    }

    fun activateTrial() {
        if (_state.value.isActivatingTrial) return
        _state.value = _state.value.copy(isActivatingTrial = true)
        scope.launch {
            try {
                val message = api.activateTrial()
                _state.value = _state.value.copy(isActivatingTrial = false)
                _events.send(AccountEvent.TrialActivated(message))
                // Forced, since the last fetch may still be inside the freshness window and would
                // otherwise be skipped.
                refresh(force = true) // picks up the subscription the trial started
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = _state.value.copy(isActivatingTrial = false)
                _events.send(AccountEvent.ActionFailed(e.toUiError()))
            }
        }
    }

    /**
     * Signs out on the server, on this device or on [allDevices]. A failed call is
     * reported only when [allDevices] was asked for; otherwise it is ignored.
     */
    fun logout(allDevices: Boolean = false) {
        if (_state.value.isLoggingOut) return
        _state.value = _state.value.copy(isLoggingOut = true)
        scope.launch {
            // The flag is cleared in finally, so it happens on every exit,
            // cancellation included.
            try {
                try {
                    api.logout(allDevices)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A failed single-device logout stays silent.
                    if (allDevices) {
                        _events.send(AccountEvent.ActionFailed(e.toUiError()))
                    }
                }
            } finally {
                // Clearing the flag on every exit, cancellation included, keeps the guard above
                // from blocking future logouts.
                _state.value = _state.value.copy(isLoggingOut = false)
            }
        }
    }

    /**
     * Whether a payment's key must be discarded after this answer: a client error,
     * except RATE_LIMITED and 401, after which the same payment may be retried.
     */
    private fun isFinalForKey(error: MobileApiException): Boolean =
        error.httpStatus in 400..499 && error.code != "RATE_LIMITED" && error.httpStatus != 401

    private companion object {
        /** How many times [onSubscriptionExpired] re-checks at most. */
        const val EXPIRY_CHECKS: Int = 2
    }
}

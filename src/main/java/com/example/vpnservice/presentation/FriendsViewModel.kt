package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.GiftCode
import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.PaymentMethod
import com.example.vpnservice.data.mobile.Plan
import com.example.vpnservice.data.mobile.Referrals
import com.example.vpnservice.presentation.flow.CommonFlow
import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Экран «Друзья / Рефералы»: реферальная статистика, обмен бонусных
 * дней на VPN и покупка подарков. Состояние сразу берётся из кэша,
 * если он есть.
 */
class FriendsViewModel(
    private val api: MobileApi,
    private val cache: SectionCache? = null,
) : BaseViewModel() {

    /**
     * With a cache hit, the screen starts with the last saved referrals and gifts. The loading and
     * error flags come from defaults.
     */
    private val _state: MutableStateFlow<FriendsUiState> = MutableStateFlow(
        cache?.get(CACHE_KEY)?.let { cached ->
            FriendsUiState(
                referrals = cached.referrals,
                giftPlans = cached.giftPlans,
                gifts = cached.gifts,
            )
        } ?: FriendsUiState()
    )
    val state: StateFlow<FriendsUiState> = _state
    val stateFlow: CommonStateFlow<FriendsUiState> = _state.asCommonStateFlow()

    /**
     * The buffered channel lets one-off events wait for a collector instead of being replayed like
     * state.
     */
    private val _events = Channel<FriendsEvent>(Channel.BUFFERED)
    val events: Flow<FriendsEvent> = _events.receiveAsFlow()
    val eventsFlow: CommonFlow<FriendsEvent> = events.asCommonFlow()

    init {
        // В кэш пишем только состояния, в которых уже есть рефералы.
        if (cache != null) {
            scope.launch {
                // Every state emission that has referrals overwrites the cache entry, including
                // emissions that only change loading flags.
                _state.collect { s ->
                    s.referrals?.let { cache.set(CACHE_KEY, Cached(it, s.giftPlans, s.gifts)) }
                }
            }
        }
    }

    /**
     * Подгружает данные. Повторный вызов во время загрузки игнорируется
     * (двойной pull-to-refresh не создаёт две пачки запросов).
     */
    fun refresh() {
        // This guard lets a repeated refresh do nothing while a load is running. isLoading is
        // reset on every non-cancel outcome.
        if (_state.value.isLoading) return
        _state.value = _state.value.copy(isLoading = true, error = null)
        scope.launch {
            try {
                // Параллельно: реферальный кабинет и список подарков.
                // Подарки — дополнительная секция: её отказ не должен валить
                // весь экран, поэтому её ошибку гасим отдельно.
                // Its failure is held in the result, so it reaches the catch below through
                // getOrThrow instead of cancelling this coroutine first.
                val referralsDeferred = async { runCatching { api.referrals() } }
                // Only this call goes through runCatchingNonCancel, so a gifts failure becomes
                // null instead of failing the whole screen.
                val giftsLoaded = async { runCatchingNonCancel { api.gifts() } }
                val gifts = giftsLoaded.await()
                // A null gifts result means that call failed, so the previous gift lists are kept.
                // A failure in referrals reaches the catch below and leaves both lists untouched.
                _state.value = _state.value.copy(
                    isLoading = false,
                    referrals = referralsDeferred.await().getOrThrow(),
                    giftPlans = gifts?.plans ?: _state.value.giftPlans,
                    gifts = gifts?.gifts ?: _state.value.gifts,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not turned into an error by the generic catch
                // below.
                throw e
            } catch (e: Throwable) {
                _state.value = _state.value.copy(isLoading = false, error = e.toUiError())
            }
        }
    }

    /** Обменивает бонусные дни на VPN. */
    fun exchange(days: Int?) {
        // Only one exchange can run at a time. isExchanging is cleared on both success and
        // failure.
        if (_state.value.isExchanging) return
        _state.value = _state.value.copy(isExchanging = true)
        scope.launch {
            try {
                val result = api.exchangeReferralBalance(days)
                // Пересчитываем баланс локально, без перезагрузки экрана.
                val current = _state.value.referrals
                _state.value = _state.value.copy(
                    referrals = current?.copy(
                        balance = result.newBalance,
                        exchangeDays = (current.exchangeDays - result.daysAdded).coerceAtLeast(0),
                    ),
                    isExchanging = false,
                )
                // The event is sent after the state update, so the UI already shows the new
                // balance.
                _events.send(FriendsEvent.Exchanged(result.daysAdded, result.expiresAtText))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = _state.value.copy(isExchanging = false)
                _events.send(FriendsEvent.ActionFailed(e.toUiError()))
            }
        }
    }

    /** Запускает оплату подарка на выбранное число месяцев. */
    fun payForGift(months: Int, method: PaymentMethod) {
        // A non-null payingGiftMonths marks a payment in progress, and it blocks a second one
        // until it is reset to null.
        if (_state.value.payingGiftMonths != null) return
        _state.value = _state.value.copy(payingGiftMonths = months)
        scope.launch {
            try {
                val payment = api.giftPayment(months, method)
                _state.value = _state.value.copy(payingGiftMonths = null)
                _events.send(FriendsEvent.OpenPayment(payment.paymentUrl))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                _state.value = _state.value.copy(payingGiftMonths = null)
                _events.send(FriendsEvent.ActionFailed(e.toUiError()))
            }
        }
    }

    /**
     * Returns null on any failure except cancellation, which is rethrown so the coroutine still
     * stops when the scope is cancelled.
     */
    private suspend fun <T> runCatchingNonCancel(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        null
    }

    private companion object {
        val CACHE_KEY: SectionCache.Key<Cached> = SectionCache.Key("friends")
    }

    private data class Cached(
        val referrals: Referrals,
        val giftPlans: List<Plan>,
        val gifts: List<GiftCode>,
    )
}

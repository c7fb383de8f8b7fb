package com.example.vpnservice.data.mobile

import com.example.vpnservice.presentation.flow.CommonStateFlow
import com.example.vpnservice.presentation.flow.asCommonStateFlow
import io.ktor.http.HttpMethod
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Clock

/**
 * Wall-clock time in epoch milliseconds, the unit used for stored expiry times.
 */
fun systemNowMs(): Long = Clock.System.now().toEpochMilliseconds()

/**
 * Владелец сессии мобильного приложения: текущее состояние, сохранение
 * токенов и их раздача в [authorized] с прозрачным refresh.
 *
 * Refresh выполняется single-flight: одновременные вызовы одной generation
 * разделяют один запрос. [refreshMutex] защищает [refreshTrack], [storeLock]
 * короткими critical sections защищает read/save/clear `AuthTokenStore`;
 * сетевой запрос refresh выполняется вне блокировок. Только текущая generation
 * может сохранить/очистить store или опубликовать состояние.
 */
class AuthSession(
    private val transport: MobileApiTransport,
    private val store: AuthTokenStore,
    private val deviceIdStore: DeviceIdStore,
    private val nowMs: () -> Long = ::systemNowMs,
    private val onSessionEnded: () -> Unit = {},
    private val random: Random = Random.Default,
) {
    private val refreshMutex = Mutex()
    // SupervisorJob: неудачный refresh не отменяет scope, а отмена одного
    // ожидающего вызова не отменяет общий refresh для остальных.
    private val refreshScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // Покрывает и обычный in-flight, и backoff-until после refresh-failure.
    private class RefreshTrack(
        val generation: Int,
        val inFlight: Deferred<String>? = null,
        val failures: Int = 0,
        val blockedUntilMs: Long = 0L,
        val lastError: Throwable? = null,
    )
    private var refreshTrack = RefreshTrack(generation = 0)
    private val generation = AtomicInteger(0)
    private val storeLock = AtomicInteger(0)

    private inline fun <T> withStoreLock(block: () -> T): T {
        // Busy-waits without suspending. Each block only runs store calls and onSessionEnded, so
        // they must stay short and never re-enter withStoreLock.
        while (!storeLock.compareAndSet(0, 1)) {
            // Critical sections короткие, поэтому достаточно spin-ожидания.
        }
        try {
            return block()
        } finally {
            storeLock.set(0)
        }
    }

    // Exponential backoff: failures 1..6 give a shift of 0..5. That is 2 s, 4 s, 8 s, 16 s, 32 s,
    // and from the sixth failure on, 64 s capped to 60 s. Jitter keeps the result in [nominal/2,
    // nominal]. For failures=3, nominal is 8000, giving 4000..8000 ms. A server retryAfterSeconds,
    // capped at 5 minutes, wins if it is longer.
    private fun backoffMs(failures: Int, error: Throwable): Long {
        val shift = (failures - 1).coerceIn(0, 5)
        val nominal = (REFRESH_BACKOFF_BASE_MS shl shift).coerceAtMost(REFRESH_BACKOFF_MAX_MS)
        // The +1 makes the bound inclusive and keeps nextLong's argument positive.
        val jittered = nominal / 2 + random.nextLong(nominal / 2 + 1)
        val retryAfter = (error as? MobileApiException)?.retryAfterSeconds
            ?.let { (it * 1000).coerceAtMost(MAX_RETRY_AFTER_MS) } ?: 0L
        return maxOf(jittered, retryAfter)
    }

    private companion object {
        const val ACCESS_REFRESH_LEEWAY_MS = 60_000L
        const val REFRESH_BACKOFF_BASE_MS = 2_000L
        const val REFRESH_BACKOFF_MAX_MS = 60_000L
        const val MAX_RETRY_AFTER_MS = 5 * 60_000L
    }

    private val _state = MutableStateFlow<AuthState>(
        if (store.read() != null) AuthState.LoggedIn else AuthState.LoggedOut(),
    )

    val state: StateFlow<AuthState> = _state

    /** [state] в виде [CommonStateFlow] для подписки из Swift. */
    val stateFlow: CommonStateFlow<AuthState> = _state.asCommonStateFlow()

    /** Авторизованность для синхронных проверок (например navigation). */
    val isLoggedIn: Boolean get() = _state.value is AuthState.LoggedIn

    /** sessionId текущей сессии (для UX «Завершить все сеансы кроме текущего»). */
    val currentSessionId: String? get() = store.read()?.sessionId

    /** Стабильный deviceId инсталляции. */
    val deviceId: String get() = deviceIdStore.getOrCreate()

    /** Сохранить токены входа/регистрации/OAuth/восстановления. */
    fun start(tokens: AuthTokens) {
        withStoreLock {
            // Incrementing generation invalidates every refresh and authorized() call started
            // under the previous session, so they can no longer save, clear or publish state.
            generation.incrementAndGet()
            onSessionEnded()
            store.save(tokens, nowMs())
        }
        _state.value = AuthState.LoggedIn
    }

    /** Завершить сессию: очистить токены и перейти в выход с [reasonCode]. */
    fun end(reasonCode: String? = null) {
        withStoreLock {
            generation.incrementAndGet()
            store.clear()
            onSessionEnded()
        }
        _state.value = AuthState.LoggedOut(reasonCode)
    }

    /** Дождаться текущего refresh (не дольше [timeoutMs]); его ошибка не пробрасывается. */
    suspend fun awaitRefreshIdle(timeoutMs: Long) {
        val pending = refreshMutex.withLock {
            // Only a refresh of the current generation is awaited. Without one, this returns at
            // once.
            refreshTrack.takeIf { it.generation == generation.get() }
                ?.inFlight
        } ?: return
        withTimeoutOrNull(timeoutMs) { runCatching { pending.await() } }
    }

    /**
     * Выполнить [block] с текущим access-токеном; при `INVALID_TOKEN`
     * — один refresh и повтор. Ошибка, завершающая сессию, или auth-отказ API
     * очищают сессию, если она всё ещё текущая.
     */
    suspend fun <T> authorized(block: suspend (accessToken: String) -> T): T {
        val initialGeneration = generation.get()
        val accessToken = currentAccessToken()
        try {
            return block(accessToken)
        } catch (e: MobileApiException) {
            // INVALID_TOKEN alone triggers the retry. Other session-ending or auth errors clear
            // the session only if it is still the one the call started with. A newer login is
            // never logged out by an old request.
            if (e.code != "INVALID_TOKEN") {
                if (e.endsSession || e.isApiAuthFailure) {
                    endIfCurrent(initialGeneration, e.code)
                }
                throw e
            }
            // API может отклонить токен до истечения exp: делаем один
            // принудительный refresh и одну повторную попытку.
            val freshAccessToken = refreshReplacing(accessToken)
            try {
                return block(freshAccessToken)
            } catch (retryError: MobileApiException) {
                if (retryError.endsSession || retryError.isApiAuthFailure) {
                    endIfCurrent(initialGeneration, retryError.code)
                }
                throw retryError
            }
        }
    }

    /** Access-токен с проактивным refresh. */
    private suspend fun currentAccessToken(): String {
        val stored = store.read() ?: throw notLoggedIn()
        // Refresh happens 60 s before expiry. For example, with exp=1_000_000, refresh starts once
        // now reaches 940_000.
        if (stored.accessExpiresAtMs - ACCESS_REFRESH_LEEWAY_MS > nowMs()) {
            return stored.accessToken
        }
        return refreshReplacing(staleAccessToken = stored.accessToken)
    }

    /** Обновить access-токен, если [staleAccessToken] всё ещё актуален в store. */
    private suspend fun refreshReplacing(staleAccessToken: String): String {
        val refresh = refreshMutex.withLock {
            // Token and generation are read under one store lock, so the refresh token always
            // belongs to the generation recorded in the track.
            val (initialStored, initialGeneration) = withStoreLock {
                store.read() to generation.get()
            }
            val stored = initialStored ?: throw notLoggedIn()
            // Another caller has already replaced the rejected token with a fresh one. Returning
            // it avoids a second refresh. A token that is still equal is refreshed even when it is
            // not expired, as authorized() requires after INVALID_TOKEN.
            if (stored.accessToken != staleAccessToken &&
                stored.accessExpiresAtMs - ACCESS_REFRESH_LEEWAY_MS > nowMs()
            ) {
                return@withLock return stored.accessToken
            }
            // Один refresh на сессию: параллельные вызовы переиспользуют
            // in-flight запрос или упираются в общий backoff. Track другой
            // generation не учитывается.
            val track = refreshTrack.takeIf { it.generation == initialGeneration }
                ?: RefreshTrack(generation = initialGeneration)
            track.inFlight ?: run {
                val lastError = track.lastError
                // During backoff every caller gets the same last error, with no network request.
                // Once blockedUntilMs passes, a new attempt is started and failures carries over
                // into the next backoff.
                if (lastError != null && nowMs() < track.blockedUntilMs) throw lastError
                refreshScope.async {
                    performRefresh(stored.refreshToken, initialGeneration)
                }.also {
                    // The track keeps failures and lastError while the request is in flight. A
                    // failure then increments the counter, while a success resets it.
                    refreshTrack = RefreshTrack(
                        generation = initialGeneration,
                        inFlight = it,
                        failures = track.failures,
                        blockedUntilMs = track.blockedUntilMs,
                        lastError = track.lastError,
                    )
                }
            }
        }
        // Awaiting outside refreshMutex lets performRefresh take the mutex to update refreshTrack
        // without deadlocking. The caller's cancellation does not cancel the shared refresh in
        // refreshScope.
        return refresh.await()
    }

    private suspend fun performRefresh(refreshToken: String, initialGeneration: Int): String {
        try {
            val body = mobileJson.encodeToString(RefreshRequest.serializer(), RefreshRequest(refreshToken, deviceId))
            val tokens = try {
                transport.execute(
                    method = HttpMethod.Post,
                    path = "/auth/refresh",
                    deserializer = AuthTokens.serializer(),
                    body = body,
                    isRetry = true,
                )
            } catch (e: MobileApiException) {
                // Терминальный отказ refresh завершает сессию, если она ещё текущая.
                if (e.endsSession || e.isApiAuthFailure) {
                    endIfCurrent(initialGeneration, e.code)
                }
                throw e
            }
            var isSameSession = false
            // The generation check and the save share one lock. A concurrent start() or end()
            // therefore cannot be overwritten by tokens from the old session.
            withStoreLock {
                isSameSession = generation.get() == initialGeneration
                if (isSameSession) store.save(tokens, nowMs())
            }
            if (!isSameSession) {
                // Сессия сменилась во время refresh: результат устарел.
                throw staleSession()
            }
            refreshMutex.withLock {
                if (refreshTrack.generation == initialGeneration) {
                    refreshTrack = RefreshTrack(generation = initialGeneration)
                }
            }
            return tokens.accessToken
        } catch (e: Throwable) {
            // Any error, including staleSession and cancellation, counts as a failure for this
            // generation's backoff. A newer generation's track is left untouched.
            refreshMutex.withLock {
                val track = refreshTrack
                if (track.generation == initialGeneration) {
                    val nextFailures = track.failures + 1
                    refreshTrack = RefreshTrack(
                        generation = initialGeneration,
                        failures = nextFailures,
                        blockedUntilMs = nowMs() + backoffMs(nextFailures, e),
                        lastError = e,
                    )
                }
            }
            throw e
        }
    }

    private fun endIfCurrent(initialGeneration: Int, reasonCode: String?) {
        var isSameSession = false
        withStoreLock {
            // The check, increment and clear are done together under the lock, so at most one
            // caller ends a given generation and onSessionEnded runs once.
            isSameSession = generation.get() == initialGeneration
            if (isSameSession) {
                generation.incrementAndGet()
                store.clear()
                onSessionEnded()
            }
        }
        if (isSameSession) {
            _state.value = AuthState.LoggedOut(reasonCode)
        }
    }

    private fun staleSession(): MobileApiException = MobileApiException(
        401,
        "UNAUTHORIZED",
        "Требуется вход в аккаунт",
    )

    private fun notLoggedIn(): MobileApiException {
        // Keeps the published state consistent when the store turns out to be empty while the
        // state still says LoggedIn.
        val stillLoggedIn = _state.value is AuthState.LoggedIn
        if (stillLoggedIn) _state.value = AuthState.LoggedOut()
        return MobileApiException(401, "UNAUTHORIZED", "Требуется вход в аккаунт")
    }
}

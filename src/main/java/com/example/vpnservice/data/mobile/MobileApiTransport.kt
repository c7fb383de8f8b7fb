package com.example.vpnservice.data.mobile

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.pluginOrNull
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.delay
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.uuid.Uuid

/**
 * HTTP-транспорт mobile API поверх Ktor + kotlinx.serialization.
 *
 * - всегда Accept: application/json, тело передаётся строкой через setBody(String);
 * - ошибки (не-2xx) парсятся в MobileApiException;
 * - идемпотентный GET повторяется при транзиентных сбоях с backoff и jitter.
 */
class MobileApiTransport(
    private val client: HttpClient,
    private val baseUrl: String = MobileApiConfig.BASE_URL,
    // Задержка между повторами; в тестах можно подменить на no-op.
    private val retryDelay: suspend (Long) -> Unit = { delay(it) },
    // Источник jitter; можно задать фиксированным для детерминированных тестов.
    private val random: Random = Random,
) {

    // Runs one request and returns the decoded body. Non-2xx responses and undecodable bodies are
    // thrown as MobileApiException. With sendIdempotencyKey, one generated Idempotency-Key goes
    // with every attempt of the call; isRetry marks a call made while retrying another one, which
    // is never repeated here.
    internal suspend fun <T> execute(
        method: HttpMethod,
        path: String,
        deserializer: DeserializationStrategy<T>,
        body: String? = null,
        bearerToken: String? = null,
        sendIdempotencyKey: Boolean = false,
        isRetry: Boolean = false,
        extendedTimeout: Boolean = false,
        configure: HttpRequestBuilder.() -> Unit = {},
    ): T {
        val idempotencyKey = if (sendIdempotencyKey) Uuid.random().toString() else null
        var attempt = 0
        while (true) {
            try {
                return executeOnce(
                    method, path, deserializer, body, bearerToken, idempotencyKey, extendedTimeout, configure,
                )
            } catch (e: Throwable) {
                // Cancellation is rethrown first so a cancelled coroutine is never retried.
                // Kotlin's coroutine CancellationException is this same class on the JVM.
                if (e is CancellationException) throw e
                val isGet = method == HttpMethod.Get
                // Only GET is retried. attempt counts retries made so far, so there are at most 1
                // + GET_RETRIES calls (3 in total). Any other failure is rethrown unchanged.
                if (!isGet || isRetry || attempt >= GET_RETRIES || !isTransient(e)) throw e
                attempt++
                retryDelay(retryDelayMs(attempt, e))
            }
        }
    }

    /**
     * Транзиентные отказы, где повтор идемпотентного GET безопасен:
     * 502/503/504, а также сетевые сбои (IO), кроме таймаутов и SSL-ошибок.
     */
    private fun isTransient(e: Throwable): Boolean = when (e) {
        is MobileApiException -> e.httpStatus in 502..504
        is IOException ->
            !(e::class.simpleName ?: "").contains("Timeout", ignoreCase = true) &&
                !(e::class.simpleName ?: "").contains("SSL", ignoreCase = true)
        else -> false
    }

    /** exp backoff (500→1000ms) с jitter 50..100%; Retry-After (до 10 с) задаёт нижнюю границу. */
    private fun retryDelayMs(attempt: Int, e: Throwable): Long {
        // Attempt 1 gives 500 and attempt 2 gives 1000. The attempt is always at least 1 here, so
        // the shift is never negative.
        val base = RETRY_BASE_MS shl (attempt - 1)            // 500, 1000
        // The jitter is drawn from [base/2, base]. For example, with base 500 it is 250 +
        // nextLong(251), which gives 250..500 ms.
        val jitter = base / 2 + random.nextLong((base / 2) + 1)
        // Retry-After is converted from seconds to milliseconds and capped at 10 000. When the
        // header is missing or not a plain integer (for example an HTTP date), this value is 0 and
        // only the jitter applies.
        val retryAfterMs =
            (e as? MobileApiException)?.retryAfterSeconds?.times(1000)?.coerceAtMost(MAX_RETRY_AFTER_MS)
                ?: 0L
        // Retry-After acts as a lower bound and never shortens the computed backoff.
        return maxOf(jitter, retryAfterMs)
    }

    private suspend fun <T> executeOnce(
        method: HttpMethod,
        path: String,
        deserializer: DeserializationStrategy<T>,
        body: String?,
        bearerToken: String?,
        idempotencyKey: String?,
        extendedTimeout: Boolean,
        configure: HttpRequestBuilder.() -> Unit,
    ): T {
        val response = client.request {
            url(baseUrl + path)
            this.method = method
            accept(ContentType.Application.Json)
            if (bearerToken != null) {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }
            if (idempotencyKey != null) {
                header(IDEMPOTENCY_KEY_HEADER, idempotencyKey)
            }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // Поднимаем per-request таймаут только для этого вызова, если HttpTimeout установлен.
            if (extendedTimeout && client.pluginOrNull(HttpTimeout) != null) {
                timeout {
                    requestTimeoutMillis = EXTENDED_TIMEOUT_MS
                    socketTimeoutMillis = EXTENDED_TIMEOUT_MS
                }
            }
            // configure runs last, so it can override the URL, headers, body or timeouts set
            // above.
            configure()
        }
        // The body is read before the status check so that error responses can be parsed from it.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            throw parseError(
                response.status.value,
                text,
                response.headers[HttpHeaders.RetryAfter],
            )
        }
        // kotlinx.serialization decoding errors extend IllegalArgumentException, so a malformed or
        // mismatched 2xx body ends up here.
        return try {
            mobileJson.decodeFromString(deserializer, text)
        } catch (e: IllegalArgumentException) {
            // 2xx, но тело не сошлось со схемой — нормализуем в MobileApiException.
            throw MobileApiException(
                httpStatus = response.status.value,
                code = "UNEXPECTED_RESPONSE",
                message = "Сервер вернул неожиданный ответ",
            )
        }
    }

    private fun parseError(status: Int, body: String, retryAfter: String?): MobileApiException {
        // A non-JSON body, a non-object body, or a missing "error" object gives null here. The
        // code and message then fall back to the defaults below.
        val error = runCatching {
            mobileJson.parseToJsonElement(body).jsonObject["error"] as? JsonObject
        }.getOrNull()
        val code = (error?.get("code") as? JsonPrimitive)?.contentOrNull
        val message = (error?.get("message") as? JsonPrimitive)?.contentOrNull
        val details = error?.get("details")
        return MobileApiException(
            httpStatus = status,
            code = code ?: "UNEXPECTED_RESPONSE",
            message = message ?: "Сервис временно недоступен (HTTP $status)",
            retryAfterSeconds = retryAfter?.trim()?.toLongOrNull(),
            details = details,
        )
    }

    internal companion object {
        const val EXTENDED_TIMEOUT_MS = 60_000L

        /** Header carrying the idempotency key, generated here or supplied by MobileApi. */
        const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

        /** Повторы идемпотентного GET (итого до 1+GET_RETRIES попыток). */
        const val GET_RETRIES = 2

        /** Базовая задержка backoff (мс); попытка n ждёт ~ RETRY_BASE_MS·2^(n-1) + jitter. */
        const val RETRY_BASE_MS = 500L

        /** Потолок учёта Retry-After (сек→мс). */
        const val MAX_RETRY_AFTER_MS = 10_000L
    }
}

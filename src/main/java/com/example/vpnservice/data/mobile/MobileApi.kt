/*
 * Wraps the mobile HTTP contract in typed suspend calls. Each endpoint method builds its JSON body
 * with mobileJson and hands the method, path and deserializer to MobileApiTransport.execute.
 * Authorized calls get their bearer token from AuthSession.authorized. The auth calls pass their
 * response to startSession, which stores the tokens before resolving the account. Logout and the
 * revocation of the current session end the session locally. Both payment paths reject any
 * response whose link is not an http or https URL.
 */
package com.example.vpnservice.data.mobile

import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.encodeURLPathPart
import kotlinx.serialization.DeserializationStrategy

/** Typed facade over the mobile contract — one method per endpoint. */
class MobileApi(
    private val transport: MobileApiTransport,
    private val session: AuthSession,
    private val platformInfo: () -> ClientPlatformInfo,
) {

    // ── Auth ──

    suspend fun register(
        username: String,
        password: String,
        reflink: String? = null,
        promocode: String? = null,
    ): Account = startSession(
        transport.execute(
            HttpMethod.Post,
            "/auth/register",
            AuthResponse.serializer(),
            body = mobileJson.encodeToString(
                RegisterRequest.serializer(),
                RegisterRequest(
                    username = username,
                    password = password,
                    device = device(),
                    reflink = reflink?.takeIf { it.isNotBlank() },
                    promocode = promocode?.takeIf { it.isNotBlank() },
                ),
            ),
            sendIdempotencyKey = true,
        ),
    )

    /**
     * Built the same way as register, with device info and sendIdempotencyKey = true, but without
     * a bearer token because no session exists yet.
     */
    suspend fun login(login: String, password: String): Account = startSession(
        transport.execute(
            HttpMethod.Post,
            "/auth/login",
            AuthResponse.serializer(),
            body = mobileJson.encodeToString(
                LoginRequest.serializer(),
                LoginRequest(login = login, password = password, device = device()),
            ),
            sendIdempotencyKey = true,
        ),
    )

    /**
     * The token travels in the JSON body rather than as a bearer header, since this call is what
     * opens the session.
     */
    suspend fun loginWithToken(token: String): Account = startSession(
        transport.execute(
            HttpMethod.Post,
            "/auth/token",
            AuthResponse.serializer(),
            body = mobileJson.encodeToString(
                TokenLoginRequest.serializer(),
                TokenLoginRequest(token = token, device = device()),
            ),
            sendIdempotencyKey = true,
        ),
    )

    /**
     * Tokens are stored before the account is resolved so that the me() fallback can run as an
     * authorized call. A missing account object, or one that fails to decode (runCatching swallows
     * the error), triggers GET /me. For example, a response with account = null costs one extra
     * request.
     */
    private suspend fun startSession(response: AuthResponse): Account {
        session.start(response.tokens)
        return response.account?.let {
            runCatching { mobileJson.decodeFromJsonElement(Account.serializer(), it) }.getOrNull()
        } ?: me() // no usable account object in the response — fall back to the identity call
    }

    /**
     * Returns the server's revokedSessions count.
     */
    suspend fun logout(allDevices: Boolean = false): Int {
        // On failure the error is rethrown either way. Only a single-device logout ends the local
        // session first. With allDevices = true the session survives, so the caller can retry.
        val revoked = try {
            session.authorized { token ->
                transport.execute(
                    HttpMethod.Post,
                    "/auth/logout",
                    LogoutResponse.serializer(),
                    body = mobileJson.encodeToString(
                        LogoutRequest.serializer(),
                        LogoutRequest(allDevices = allDevices),
                    ),
                    bearerToken = token,
                )
            }.revokedSessions
        } catch (error: Throwable) {
            if (!allDevices) session.end() // a failed single-device logout still ends the session locally
            throw error
        }
        // Reached only when the server call succeeded; the session is ended for both modes.
        session.end()
        return revoked
    }

    /**
     * Lists the account's sessions; only the sessions field of the response is returned.
     */
    suspend fun sessions(): List<DeviceSession> = session.authorized { token ->
        transport.execute(HttpMethod.Get, "/auth/sessions", SessionsResponse.serializer(), bearerToken = token)
    }.sessions

    /**
     * The id is path-encoded, so an id containing "/" stays one path segment instead of adding
     * segments to the URL.
     */
    suspend fun revokeSession(sessionId: String) {
        session.authorized { token ->
            transport.execute(
                HttpMethod.Delete,
                "/auth/sessions/${sessionId.encodeURLPathPart()}",
                MessageResponse.serializer(),
                bearerToken = token,
            )
        }
        // Runs only after the DELETE returned without throwing. Revoking the session this client
        // holds ends it locally as well; revoking another device's session leaves the local tokens
        // alone.
        if (sessionId == session.currentSessionId) {
            session.end()
        }
    }

    // ── Account ──

    suspend fun changePassword(
        currentPassword: String,
        newPassword: String,
        signOutOtherDevices: Boolean,
    ) {
        // The MessageResponse is discarded. Even with signOutOtherDevices the local session is not
        // ended here.
        session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                "/account/password",
                MessageResponse.serializer(),
                body = mobileJson.encodeToString(
                    ChangePasswordRequest.serializer(),
                    ChangePasswordRequest(
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                        signOutOtherDevices = signOutOtherDevices,
                    ),
                ),
                bearerToken = token,
            )
        }
    }

    /**
     * Also serves as the fallback identity lookup in startSession.
     */
    suspend fun me(): Account = authorizedGet("/me", Account.serializer())

    /**
     * Reduces the response to its unread count.
     */
    suspend fun supportUnread(): Int =
        authorizedGet("/support/unread", SupportUnread.serializer()).unread

    // ── Subscription ──

    suspend fun subscription(): SubscriptionOverview =
        authorizedGet("/subscription", SubscriptionOverview.serializer())

    /**
     * The idempotency key comes from the caller and is set as a header inside the request-builder
     * lambda, so repeating the call with the same key sends the same header. The method defaults
     * to PaymentMethod.Sbp and travels as its wire value.
     */
    suspend fun createPayment(
        months: Int,
        idempotencyKey: String,
        method: PaymentMethod = PaymentMethod.Sbp,
    ): PaymentLink {
        val payment = session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                "/subscription/payment",
                PaymentLink.serializer(),
                body = mobileJson.encodeToString(
                    PaymentRequest.serializer(),
                    PaymentRequest(months = months, method = method.wire),
                ),
                bearerToken = token,
            ) { header(MobileApiTransport.IDEMPOTENCY_KEY_HEADER, idempotencyKey) }
        }
        // A link that is not http or https is turned into a MobileApiException with status 502 and
        // code PAYMENT_UNAVAILABLE, so callers never receive an unusable payment URL.
        if (!isWebUrl(payment.paymentUrl)) {
            throw MobileApiException(
                502,
                "PAYMENT_UNAVAILABLE",
                "Платёжный сервис вернул некорректную ссылку",
            )
        }
        return payment
    }

    suspend fun payments(
        limit: Int = 20,
        offset: Int = 0,
    ): PaymentHistoryPage = session.authorized { token ->
        transport.execute(
            HttpMethod.Get,
            "/subscription/payments",
            PaymentHistoryPage.serializer(),
            bearerToken = token,
        ) {
            // The limit is clamped to 1..100 (500 becomes 100, 0 becomes 1) and a negative offset
            // becomes 0 before both are sent as query parameters.
            parameter("limit", limit.coerceIn(1, 100))
            parameter("offset", offset.coerceAtLeast(0))
        }
    }

    /**
     * Returns the server's message text, which may be null.
     */
    suspend fun activateTrial(): String? = session.authorized { token ->
        transport.execute(HttpMethod.Post, "/subscription/trial", MessageResponse.serializer(), bearerToken = token)
    }.message

    // ── Servers ──

    suspend fun servers(): ServerList = authorizedGet("/servers", ServerList.serializer())

    /**
     * Fetched separately from servers(), from /servers/subscription.
     */
    suspend fun subscriptionLinks(): SubscriptionLinks =
        authorizedGet("/servers/subscription", SubscriptionLinks.serializer())

    // ── Reports ──

    /** Sends a pre-serialized quality report; returns the reported status. */
    suspend fun sendQualityReport(json: String): String = session.authorized { token ->
        transport.execute(
            HttpMethod.Post,
            "/reports",
            QualityReportResponse.serializer(),
            body = json,
            bearerToken = token,
        )
    }.status

    // ── Hello ──

    suspend fun hello(osVersion: String, build: String) {
        // Runs without a bearer token. The device info is read once here, and its fields are
        // copied into the flat HelloRequest.
        val device = device()
        // The reply is parsed as QualityReportResponse and then dropped. osVersion is cut to 48
        // characters before the blank check, so "   " is sent as null.
        transport.execute(
            HttpMethod.Post,
            "/hello",
            QualityReportResponse.serializer(),
            body = mobileJson.encodeToString(
                HelloRequest.serializer(),
                HelloRequest(
                    deviceId = device.deviceId,
                    platform = device.platform,
                    appVersion = device.appVersion,
                    deviceName = device.deviceName,
                    osVersion = osVersion.take(48).ifBlank { null },
                    build = build,
                ),
            ),
        )
    }

    // ── Additional devices (VPN profiles) ──

    suspend fun vpnDevices(): VpnDevices = authorizedGet("/devices", VpnDevices.serializer())

    /**
     * hwid is path-encoded like session ids, and the call passes sendIdempotencyKey = true.
     */
    suspend fun deleteVpnDevice(hwid: String) {
        session.authorized { token ->
            transport.execute(
                HttpMethod.Delete,
                "/devices/${hwid.encodeURLPathPart()}",
                MessageResponse.serializer(),
                sendIdempotencyKey = true,
                bearerToken = token,
            )
        }
    }

    /**
     * The body carries only the payment method's wire value; URL validation happens in
     * extraPayment.
     */
    suspend fun deviceLimitPayment(method: PaymentMethod): ExtraPayment = extraPayment(
        "/devices/limit/payment",
        mobileJson.encodeToString(PaymentMethodRequest.serializer(), PaymentMethodRequest(method.wire)),
    )

    /**
     * Unlike createPayment, no caller-supplied idempotency key is sent.
     */
    suspend fun giftPayment(months: Int, method: PaymentMethod): ExtraPayment = extraPayment(
        "/gifts/payment",
        mobileJson.encodeToString(
            GiftPaymentRequest.serializer(),
            GiftPaymentRequest(months = months, method = method.wire),
        ),
    )

    /** Requests a new subscription link; null when the server sends none. */
    suspend fun changeKey(): String? = session.authorized { token ->
        transport.execute(
            HttpMethod.Post,
            "/subscription/change-key",
            ChangeKeyResponse.serializer(),
            sendIdempotencyKey = true,
            bearerToken = token,
        )
    }.subscriptionUrl

    // ── Referrals ──

    suspend fun referrals(): Referrals = authorizedGet("/referrals", Referrals.serializer())

    /**
     * A null days value is still wrapped in ExchangeRequest and sent.
     */
    suspend fun exchangeReferralBalance(days: Int? = null): ExchangeResult =
        session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                "/referrals/exchange",
                ExchangeResult.serializer(),
                body = mobileJson.encodeToString(ExchangeRequest.serializer(), ExchangeRequest(days)),
                sendIdempotencyKey = true,
                bearerToken = token,
            )
        }

    // ── Gifts ──

    suspend fun gifts(): Gifts = authorizedGet("/gifts", Gifts.serializer())

    // ── Support chat ──

    suspend fun supportMessages(after: Double? = null): SupportMessages =
        session.authorized { token ->
            transport.execute(
                HttpMethod.Get,
                "/support/messages",
                SupportMessages.serializer(),
                bearerToken = token,
            ) {
                // The parameter is added only when after is non-null. Double.toString is used, so
                // 1700000000.5 is sent as "1.7000000005E9".
                after?.let { parameter("after", it.toString()) }
            }
        }

    /**
     * A message with an image takes two authorized requests: the upload first, then the message
     * that references it.
     */
    suspend fun sendSupportMessage(
        text: String,
        image: SupportImage? = null,
    ): SupportMessage {
        // If the upload throws, no message is sent. If the send fails afterwards, the image has
        // already been uploaded.
        val imagePath = image?.let { uploadSupportImage(it) }
        return session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                "/support/messages",
                SupportMessage.serializer(),
                body = mobileJson.encodeToString(
                    SupportSendRequest.serializer(),
                    SupportSendRequest(text = text, imagePath = imagePath),
                ),
                bearerToken = token,
            )
        }
    }

    /**
     * The body is set through setBody in the builder lambda rather than through the body
     * parameter, because it is multipart rather than a JSON string. Only the returned imagePath is
     * kept.
     */
    private suspend fun uploadSupportImage(image: SupportImage): String =
        session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                "/support/images",
                SupportImageUpload.serializer(),
                sendIdempotencyKey = true,
                bearerToken = token,
            ) {
                // The form has a single part named "file" that holds the raw image bytes.
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            append(
                                key = "file",
                                value = image.bytes,
                                headers = Headers.build {
                                    // The part's content type comes from the caller's
                                    // SupportImage, not from the file name.
                                    append(HttpHeaders.ContentType, image.mimeType)
                                    // The Content-Disposition carries the file name in quotes.
                                    append(
                                        HttpHeaders.ContentDisposition,
                                        "filename=\"${image.fileName}\"",
                                    )
                                },
                            )
                        },
                    ),
                )
            }
        }.imagePath

    /** Shared shell for payment endpoints replying with an [ExtraPayment]. */
    private suspend fun extraPayment(path: String, body: String): ExtraPayment {
        // Shared by deviceLimitPayment and giftPayment. The caller has already serialized the
        // body.
        val payment = session.authorized { token ->
            transport.execute(
                HttpMethod.Post,
                path,
                ExtraPayment.serializer(),
                body = body,
                bearerToken = token,
            )
        }
        // Same link check and same 502 PAYMENT_UNAVAILABLE error as createPayment.
        if (!isWebUrl(payment.paymentUrl)) {
            throw MobileApiException(
                502,
                "PAYMENT_UNAVAILABLE",
                "Платёжный сервис вернул некорректную ссылку",
            )
        }
        return payment
    }

    // ── Helpers ──

    private suspend fun <T> authorizedGet(
        path: String,
        deserializer: DeserializationStrategy<T>,
    ): T = session.authorized { token ->
        transport.execute(HttpMethod.Get, path, deserializer, bearerToken = token)
    }

    /**
     * platformInfo is invoked on every call, so each request carries the values current at that
     * moment. appVersion is cut to 32 characters and deviceName to 64; a null stays null.
     */
    private fun device(): DeviceInfo {
        val info = platformInfo()
        return DeviceInfo(
            deviceId = session.deviceId,
            platform = info.platform,
            appVersion = info.appVersion?.take(32),
            deviceName = info.deviceName?.take(64),
        )
    }

    /**
     * Private, so the URL check is reachable only from this class.
     */
    private companion object {
        /** Whether [url] is an http or https URL. */
        fun isWebUrl(url: String): Boolean {
            val normalized = url.trim().lowercase()
            return normalized.startsWith("https://") || normalized.startsWith("http://")
        }
    }
}

package com.example.vpnservice.di

import com.example.vpnservice.Platform
import com.example.vpnservice.getPlatform
import com.example.vpnservice.data.DefaultGreetingRepository
import com.example.vpnservice.data.api.SubscriptionApi
import com.example.vpnservice.data.SecureSubscriptionUrlStorage
import com.example.vpnservice.data.SubscriptionRepositoryImpl
import com.example.vpnservice.data.createSecureSubscriptionUrlStorage
import com.example.vpnservice.data.createHttpClient
import com.example.vpnservice.data.installApiDomains
import com.example.vpnservice.data.mobile.ApiServerSource
import com.example.vpnservice.data.mobile.AuthSession
import com.example.vpnservice.data.mobile.AuthTokenStore
import com.example.vpnservice.data.mobile.DeviceIdStore
import com.example.vpnservice.data.mobile.MobileApi
import com.example.vpnservice.data.mobile.MobileApiTransport
import com.example.vpnservice.data.mobile.QualityClient
import com.example.vpnservice.data.mobile.QualityReportStore
import com.example.vpnservice.data.mobile.QualityReporter
import com.example.vpnservice.data.mobile.ServerListCache
import com.example.vpnservice.data.mobile.SubscriptionDeviceReporter
import com.example.vpnservice.data.mobile.SubscriptionLinkProbe
import com.example.vpnservice.data.mobile.SubscriptionLinkStore
import com.example.vpnservice.data.mobile.VpnDevices
import com.example.vpnservice.data.mobile.createQualityReportSettings
import com.example.vpnservice.data.mobile.createSecureSettings
import com.example.vpnservice.data.mobile.currentClientPlatformInfo
import com.example.vpnservice.domain.GetGreetingUseCase
import com.example.vpnservice.domain.ServerSource
import com.example.vpnservice.domain.SubscriptionParser
import com.example.vpnservice.domain.SubscriptionUrlServerSource
import com.example.vpnservice.platform.ErrorReporter
import com.example.vpnservice.presentation.AccountViewModel
import com.example.vpnservice.presentation.AuthViewModel
import com.example.vpnservice.presentation.ChangePasswordViewModel
import com.example.vpnservice.presentation.ConnectLinksViewModel
import com.example.vpnservice.presentation.DevicesViewModel
import com.example.vpnservice.presentation.FriendsViewModel
import com.example.vpnservice.presentation.GreetingViewModel
import com.example.vpnservice.presentation.PaymentHistoryViewModel
import com.example.vpnservice.presentation.SectionCache
import com.example.vpnservice.presentation.SubscriptionViewModel
import com.example.vpnservice.presentation.SupportViewModel
import com.example.vpnservice.presentation.VpnDevicesViewModel

object AppContainer {
    private val platform: Platform = getPlatform()
    private val repository = DefaultGreetingRepository(platform)
    private val getGreetingUseCase = GetGreetingUseCase(repository)

    // Shared HTTP client, built lazily on first use.
    private val httpClient by lazy { installApiDomains(createHttpClient()) }

    private val subscriptionParser = SubscriptionParser()

    private val secureSettings by lazy { createSecureSettings() }

    // One transport shared by the auth session and the mobile API.
    private val mobileTransport by lazy { MobileApiTransport(httpClient) }

    /** Offline server list, kept in [secureSettings] and cleared by
     *  [authSession]'s session-end hook. */
    private val serverListCache by lazy { ServerListCache(secureSettings) }

    /**
     * Pending service-quality reports, queued offline. A leftover entry under
     * the legacy key in [secureSettings] is removed first.
     */
    val qualityReports: QualityReportStore by lazy {
        // The check keeps a missing legacy key from turning into a remove call on every fresh
        // install; the purge runs once per process, on first access to qualityReports.
        if (secureSettings.hasKey(LEGACY_QUALITY_REPORTS_KEY)) {
            secureSettings.remove(LEGACY_QUALITY_REPORTS_KEY)
        }
        // The session id is read through a lambda on each use, so reports follow the current
        // session instead of the one active when this store was built.
        QualityReportStore(createQualityReportSettings(), { authSession.currentSessionId })
    }

    /**
     * The session-end hook refers to serverListCache, subscriptionLinks and qualityReports, which
     * are built on first use inside the hook if not created yet.
     */
    val authSession: AuthSession by lazy {
        AuthSession(
            transport = mobileTransport,
            store = AuthTokenStore(secureSettings),
            deviceIdStore = DeviceIdStore(secureSettings),
            onSessionEnded = {
                // On session end, wipe the offline server list, the
                // subscription links and the queued quality reports. A failing
                // report purge is reported but does not stop the teardown.
                serverListCache.clear()
                subscriptionLinks.clear()
                try {
                    // Cleared last and inside try so that a failing report purge cannot leave the
                    // server list or subscription links behind; those two are cleared before it
                    // and are not guarded.
                    qualityReports.clear()
                } catch (t: Throwable) {
                    ErrorReporter.captureException(t, mapOf("feature" to "quality_reports"))
                }
            },
        )
    }

    private val mobileApi: MobileApi by lazy {
        // mobileApi and authSession share mobileTransport, so both reach the server through the
        // same HTTP client.
        MobileApi(mobileTransport, authSession, ::currentClientPlatformInfo)
    }

    /** Checks whether subscription links are reachable. */
    private val subscriptionLinkProbe by lazy { SubscriptionLinkProbe(httpClient) }

    /**
     * Store of the API-backed VPN subscription links, kept in
     * [secureSettings]. Exposed app-wide.
     */
    val subscriptionLinks: SubscriptionLinkStore by lazy {
        // The session id is passed as a lambda for the same reason as in qualityReports: a value
        // captured here would go stale after sign-out or sign-in.
        SubscriptionLinkStore(
            mobileApi, httpClient, subscriptionParser, secureSettings, serverListCache,
            { authSession.currentSessionId }
        )
    }

    /** Device reporter over the stored subscription links. */
    val subscriptionDeviceReporter: SubscriptionDeviceReporter by lazy {
        // Shares subscriptionLinks with the rest of the app, so it works over the same stored
        // links that the session-end hook clears.
        SubscriptionDeviceReporter(subscriptionLinks, httpClient)
    }

    /** Number of unread support replies. */
    suspend fun supportUnread(): Int = mobileApi.supportUnread()

    /** Active VPN devices of the account. */
    suspend fun vpnDevices(): VpnDevices = mobileApi.vpnDevices()

    /** Sends the hello with the OS version and build. */
    suspend fun sayHello(osVersion: String, build: String) {
        mobileApi.hello(osVersion, build)
    }

    /** Quality reporter that sends queued reports through [mobileApi]. */
    fun qualityReporter(client: () -> QualityClient): QualityReporter =
        QualityReporter(qualityReports, mobileApi::sendQualityReport, client)

    /**
     * Secure storage for a legacy manually saved subscription URL.
     */
    val legacySubscriptionUrls: SecureSubscriptionUrlStorage by lazy { createSecureSubscriptionUrlStorage() }

    /**
     * This path uses the legacy manually saved URL and is separate from the session-scoped
     * subscriptionLinks store.
     */
    private val subscriptionApi by lazy { SubscriptionApi(httpClient, subscriptionParser) }

    private val subscriptionRepository by lazy {
        SubscriptionRepositoryImpl(subscriptionApi, legacySubscriptionUrls)
    }

    /**
     * A new view model is returned on each call; only the dependencies behind it are shared.
     */
    fun createGreetingViewModel(): GreetingViewModel = GreetingViewModel(getGreetingUseCase)

    /**
     * Server list from the mobile API, backed by the offline server list cache.
     */
    val serverCatalog: ServerSource by lazy {
        // The trailing lambda reads the session id lazily; the server list source and the
        // session-end hook both touch serverListCache, so they share one instance.
        ApiServerSource(mobileApi, subscriptionParser, serverListCache) {
            authSession.currentSessionId
        }
    }

    fun createSubscriptionViewModel(): SubscriptionViewModel =
        SubscriptionViewModel(serverCatalog)

    /**
     * Unlike createSubscriptionViewModel, this view model reads servers from the legacy saved URL
     * rather than from the mobile API.
     */
    fun createUrlSubscriptionViewModel(): SubscriptionViewModel =
        SubscriptionViewModel(SubscriptionUrlServerSource(subscriptionRepository))

    fun createAuthViewModel(): AuthViewModel = AuthViewModel(mobileApi)

    fun createAccountViewModel(): AccountViewModel = AccountViewModel(mobileApi)

    /**
     * Cache shared by the account's section screens, scoped to the current
     * session id.
     */
    private val sectionCache by lazy { SectionCache { authSession.currentSessionId } }

    /**
     * Devices, VPN devices, friends and support view models share one sectionCache, so a section
     * loaded by one screen can be reused by another within the same session.
     */
    fun createDevicesViewModel(): DevicesViewModel = DevicesViewModel(mobileApi, sectionCache)

    fun createVpnDevicesViewModel(): VpnDevicesViewModel =
        VpnDevicesViewModel(mobileApi, sectionCache)

    fun createChangePasswordViewModel(): ChangePasswordViewModel =
        ChangePasswordViewModel(mobileApi)

    fun createPaymentHistoryViewModel(): PaymentHistoryViewModel = PaymentHistoryViewModel(mobileApi)

    fun createFriendsViewModel(): FriendsViewModel = FriendsViewModel(mobileApi, sectionCache)

    fun createSupportViewModel(): SupportViewModel = SupportViewModel(mobileApi, cache = sectionCache)

    fun createConnectLinksViewModel(): ConnectLinksViewModel =
        ConnectLinksViewModel(mobileApi, subscriptionLinkProbe)

    /** True when a legacy manually saved subscription URL exists. */
    fun hasSavedSubscriptionUrl(): Boolean = legacySubscriptionUrls.getUrl() != null

    /**
     * Legacy key of quality reports in [secureSettings]; any value left there
     * is removed when [qualityReports] is created.
     */
    private const val LEGACY_QUALITY_REPORTS_KEY = "quality_reports"

}

/*
 * Drives the account flows end to end through AppContainer's view models against StandIn's server:
 * register, password and token login, token refresh and replay, the overview, the trial, payment,
 * logout, password change and session revocation. AppContainer and its authSession are shared by
 * all tests, so each test signs up a new account first. Results are read from view model state
 * with until, which waits for a matching state, or from event streams with next.
 */
package com.example.vpnservice.di

import com.example.vpnservice.data.mobile.AuthState
import com.example.vpnservice.data.mobile.AuthTokenStore
import com.example.vpnservice.data.mobile.AuthTokens
import com.example.vpnservice.data.mobile.MobileApiException
import com.example.vpnservice.data.mobile.QualityNode
import com.example.vpnservice.data.mobile.QualitySample
import com.example.vpnservice.data.mobile.createQualityReportSettings
import com.example.vpnservice.data.mobile.createSecureSettings
import com.example.vpnservice.di.StandIn.PASSWORD
import com.example.vpnservice.di.StandIn.server
import com.example.vpnservice.presentation.AccountEvent
import com.example.vpnservice.presentation.AuthField
import com.example.vpnservice.presentation.DevicesEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The account jobs, through AppContainer and its view models, against the stand-in. */
class AccountJobsTest {
    /**
     * A getter, so each use reads the container's session as it is at that moment.
     */
    private val session get() = AppContainer.authSession

    @Test
    fun `register signs in, while a rejected form or a taken name does not`() = runBlocking {
        val auth = AppContainer.createAuthViewModel()
        // Both fields are rejected, so the error map holds exactly these two keys.
        auth.register("x", "short", reflink = null, promocode = null)
        assertEquals(setOf(AuthField.USERNAME, AuthField.PASSWORD), auth.state.value.fieldErrors.keys)

        // signUp leaves a session open. Registering the same name again must fail with
        // REGISTRATION_FAILED and keep that session id.
        val name = StandIn.signUp()
        val sessionId = session.currentSessionId
        auth.register(name, PASSWORD, reflink = null, promocode = null)
        assertEquals("REGISTRATION_FAILED", auth.state.until { !it.isSubmitting }.error?.code)
        assertEquals(sessionId, session.currentSessionId)
    }

    @Test
    fun `log in by password and by a one-time token each open a new session`() = runBlocking {
        val name = StandIn.signUp()
        val first = session.currentSessionId
        // A wrong password is refused, and the current session stays as it was.
        assertEquals("INVALID_CREDENTIALS", StandIn.logIn(name, "wrong123").error?.code)
        assertEquals(first, session.currentSessionId)

        // A successful login opens a session with a new id.
        assertNull(StandIn.logIn(name).error)
        val second = session.currentSessionId
        assertNotEquals(first, second)

        // A one-time token signs in with yet another session on first use, and its second use is
        // refused with INVALID_TOKEN.
        val token = server.issueLoginToken(name)
        val auth = AppContainer.createAuthViewModel()
        auth.loginWithToken(token)
        assertNull(auth.state.until { !it.isSubmitting }.error)
        assertNotEquals(second, session.currentSessionId)
        auth.loginWithToken(token)
        assertEquals("INVALID_TOKEN", auth.state.until { !it.isSubmitting }.error?.code)
    }

    @Test
    fun `an expired access token is refreshed, and a replayed refresh token ends the session`() = runBlocking {
        StandIn.signUp()
        // This store reads the same secure settings the session writes, so it sees the tokens
        // before and after the refresh.
        val store = AuthTokenStore(createSecureSettings())
        val before = store.read()!!
        StandIn.clockShiftMs += 3_600_000 // an hour passes on the server: the access token expired there
        val account = AppContainer.createAccountViewModel()
        // The forced refresh meets the expired access token and still ends without an error,
        // because the tokens were renewed: the session id is the same and the refresh token is
        // new.
        account.refresh(force = true)
        assertNull(account.state.until { !it.isLoading }.error)
        val after = store.read()!!
        assertEquals(before.sessionId, after.sessionId)
        assertNotEquals(before.refreshToken, after.refreshToken)

        // The old pair comes back (a restored backup): its refresh token was used already.
        store.save(AuthTokens(before.accessToken, before.refreshToken, before.sessionId, 900), System.currentTimeMillis())
        // Refreshing with the spent refresh token ends the session as LoggedOut with the reason
        // REFRESH_REPLAYED.
        account.refresh(force = true)
        account.state.until { !it.isLoading }
        assertEquals(AuthState.LoggedOut("REFRESH_REPLAYED"), session.state.value)
    }

    @Test
    fun `the account overview shows the account, the plans and no subscription yet`() = runBlocking {
        val name = StandIn.signUp()
        val account = AppContainer.createAccountViewModel()
        account.refresh(force = true)
        val state = account.state.until { !it.isLoading }
        assertEquals(name, state.account?.username)
        // A new account is offered plans of 1, 3, 6 and 12 months.
        assertEquals(listOf(1, 3, 6, 12), state.plans.map { it.months })
        // A subscription object is present but inactive, and there are no unread support replies.
        assertEquals(false, state.subscription?.active)
        assertEquals(0, AppContainer.supportUnread())
    }

    @Test
    fun `the trial is granted once`() = runBlocking {
        StandIn.signUp()
        val account = AppContainer.createAccountViewModel()
        // The first activation emits TrialActivated, and the refresh then shows an active trial
        // that expires in the future.
        account.activateTrial()
        assertIs<AccountEvent.TrialActivated>(account.events.next())
        account.refresh(force = true)
        val subscription = account.state.until { !it.isLoading }.subscription!!
        assertTrue(subscription.active && subscription.isTrial)
        assertTrue(account.state.value.expiresAtMs!! > System.currentTimeMillis())

        // A second activation comes back as an ActionFailed event with TRIAL_UNAVAILABLE.
        account.activateTrial()
        assertEquals("TRIAL_UNAVAILABLE", assertIs<AccountEvent.ActionFailed>(account.events.next()).error.code)
    }

    @Test
    fun `a payment opens its page but stays unpaid until the provider marks it paid`() = runBlocking {
        StandIn.signUp()
        val account = AppContainer.createAccountViewModel()
        // pay emits the page to open, and that page answers 200, yet the subscription stays
        // inactive until the payment is marked paid.
        account.pay(months = 3)
        val url = assertIs<AccountEvent.OpenPaymentPage>(account.events.next()).url
        assertEquals(200, StandIn.status(url))
        account.refresh(force = true)
        assertEquals(false, account.state.until { !it.isLoading }.subscription?.active)

        // The payment id is the last path segment of the URL. After it is marked paid, returning
        // from the payment emits SubscriptionExtended, and the state already shows an active
        // subscription with no extra refresh.
        server.markPaid(url.substringAfterLast('/'))
        account.onReturnedFromPayment()
        assertEquals(AccountEvent.SubscriptionExtended, account.events.next())
        assertEquals(true, account.state.value.subscription?.active)
    }

    @Test
    fun `log out ends this session and clears its caches, log out of all devices ends the others too`() = runBlocking {
        val name = StandIn.signUp()
        // Fills the server list cache and the link cache and persists one quality report, so the
        // checks below can see all three keys vanish on logout.
        AppContainer.serverCatalog.load()
        AppContainer.subscriptionLinks.fresh()
        val reports = AppContainer.qualityReports
        reports.record(QualitySample("wifi", "wifi", "", "", "", QualityNode("vless", "127.0.0.1", 1, "A"), 50, System.currentTimeMillis()), reports.epoch)
        reports.persist()
        val secure = createSecureSettings()
        val quality = createQualityReportSettings()
        val cacheKeys = listOf("mobile_server_list_cache", "mobile_subscription_links")
        assertTrue(cacheKeys.all(secure::hasKey) && quality.hasKey("quality_reports"))

        val account = AppContainer.createAccountViewModel()
        account.logout()
        account.state.until { !it.isLoggingOut }
        // This logout removes both cache keys and the stored quality reports.
        assertIs<AuthState.LoggedOut>(session.state.value)
        assertTrue(cacheKeys.none(secure::hasKey) && !quality.hasKey("quality_reports"))

        // Sign in again and open a second session for the same name. That session's token reads
        // /me with 200 until logout(allDevices = true), then gets 401.
        StandIn.logIn(name)
        val other = StandIn.otherDevice(name)
        assertEquals(200, StandIn.status("${server.apiUrl}/me", other))
        account.logout(allDevices = true)
        account.state.until { !it.isLoggingOut }
        assertIs<AuthState.LoggedOut>(session.state.value)
        assertEquals(401, StandIn.status("${server.apiUrl}/me", other))
    }

    @Test
    fun `change password keeps this session, signs out the others and takes the new password`() = runBlocking {
        val name = StandIn.signUp()
        val other = StandIn.otherDevice(name)
        val form = AppContainer.createChangePasswordViewModel()
        // A wrong current password is refused, and this device stays signed in.
        form.submit("wrong123", "newpass1", "newpass1", signOutOtherDevices = true)
        assertEquals("INVALID_CREDENTIALS", form.state.until { !it.isSaving }.error?.code)
        assertTrue(session.isLoggedIn)

        // With the right password, this session survives, the other device gets 401, the old
        // password stops working and the new one works.
        form.submit(PASSWORD, "newpass1", "newpass1", signOutOtherDevices = true)
        assertTrue(form.state.until { !it.isSaving }.done)
        assertTrue(session.isLoggedIn)
        assertEquals(401, StandIn.status("${server.apiUrl}/me", other))
        assertEquals("INVALID_CREDENTIALS", StandIn.logIn(name).error?.code)
        assertNull(StandIn.logIn(name, "newpass1").error)
    }

    @Test
    fun `signed-in sessions list this one first and revoke others or this one`() = runBlocking {
        val name = StandIn.signUp()
        val other = StandIn.otherDevice(name)
        val devices = AppContainer.createDevicesViewModel()
        // The session list puts this device's own session first.
        devices.refresh()
        val sessions = devices.state.until { !it.isLoading }.sessions
        assertEquals(listOf(true, false), sessions.map { it.current })
        assertEquals(session.currentSessionId, sessions[0].id)

        // Revoking the other session drops it from the state, and its token then gets 401.
        devices.revoke(sessions[1].id)
        assertEquals(DevicesEvent.Revoked, devices.events.next())
        assertEquals(listOf(sessions[0]), devices.state.value.sessions)
        assertEquals(401, StandIn.status("${server.apiUrl}/me", other))

        // Revoking this device's own session signs it out, so later API calls fail with
        // UNAUTHORIZED.
        devices.revoke(sessions[0].id)
        assertEquals(DevicesEvent.Revoked, devices.events.next())
        assertFalse(session.isLoggedIn)
        assertEquals("UNAUTHORIZED", assertFailsWith<MobileApiException> { AppContainer.supportUnread() }.code)
    }
}

/*
 * Covers the features around the account through AppContainer, its view models and StandIn's
 * server: VPN devices and their limit, payment history paging, referrals and gifts, support chat,
 * connect links, the API and link-based server lists, the legacy saved URL, hello, quality
 * reports, and fallback from a dead API domain. Each test signs up a new account, using
 * signUpWithTrial where the servers must be unlocked. Tests then wait on state with until or on
 * events with next. Payments count as paid only after server.markPaid, which takes the last path
 * segment of the payment URL.
 */
package com.example.vpnservice.di

import com.example.vpnservice.data.ApiDomains
import com.example.vpnservice.data.createSettings
import com.example.vpnservice.data.mobile.PaymentMethod
import com.example.vpnservice.data.mobile.QualityClient
import com.example.vpnservice.data.mobile.QualityNode
import com.example.vpnservice.data.mobile.QualityReporter
import com.example.vpnservice.data.mobile.QualitySample
import com.example.vpnservice.data.mobile.SubscriptionDeviceReporter
import com.example.vpnservice.data.mobile.SubscriptionLinkStore
import com.example.vpnservice.data.mobile.SupportImage
import com.example.vpnservice.di.StandIn.server
import com.example.vpnservice.presentation.AccountEvent
import com.example.vpnservice.presentation.FriendsEvent
import com.example.vpnservice.presentation.SubscriptionStatus
import com.example.vpnservice.presentation.SupportEvent
import com.example.vpnservice.presentation.VpnDevicesEvent
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive

/** The jobs beside the account: devices, payments, friends, support, servers, reports, domains. */
class ServiceJobsTest {

    @Test
    fun `VPN devices are listed, deleted, paid for and dropped by a new key`() = runBlocking {
        StandIn.signUpWithTrial()
        // Reporting the headers of hw-1 registers it as a VPN device and returns the subscription
        // URL used, which the key change later kills.
        val report = AppContainer.subscriptionDeviceReporter.report(StandIn.deviceHeaders("hw-1"))
        assertIs<SubscriptionDeviceReporter.Result.Reported>(report)
        val devices = AppContainer.createVpnDevicesViewModel()
        devices.refresh()
        assertEquals(listOf("hw-1"), devices.state.until { !it.isLoading }.devices.map { it.hwid })

        // Deleting the device emits DeviceDeleted and empties the list in state.
        devices.delete("hw-1")
        assertEquals(VpnDevicesEvent.DeviceDeleted, devices.events.next())
        assertTrue(devices.state.value.devices.isEmpty())

        // Paying for the limit yields a payment URL. The limit stays 2 until that payment is
        // marked paid, then reads 3.
        devices.payForLimit(PaymentMethod.Sbp)
        val url = assertIs<VpnDevicesEvent.OpenPayment>(devices.events.next()).url
        devices.refresh()
        assertEquals(2, devices.state.until { !it.isLoading }.limit?.limit)
        server.markPaid(url.substringAfterLast('/'))
        devices.refresh()
        assertEquals(3, devices.state.until { !it.isLoading }.limit?.limit)

        // changeKey puts a new subscription URL in state that equals the fresh link. The old URL
        // now answers 404.
        val oldUrl = report.url
        devices.changeKey()
        assertEquals(VpnDevicesEvent.KeyChanged, devices.events.next())
        val newUrl = devices.state.value.newSubscriptionUrl
        assertEquals(AppContainer.subscriptionLinks.fresh().url, newUrl)
        assertNotEquals(oldUrl, newUrl)
        assertEquals(404, StandIn.status(oldUrl))
    }

    @Test
    fun `payment history loads a page and then the rest`() = runBlocking {
        StandIn.signUp()
        val friends = AppContainer.createFriendsViewModel()
        // Makes 21 gift payments, one more than the first page of 20.
        repeat(21) {
            friends.payForGift(1, PaymentMethod.Sbp)
            assertIs<FriendsEvent.OpenPayment>(friends.events.next())
        }
        val history = AppContainer.createPaymentHistoryViewModel()
        history.refresh()
        val first = history.state.until { !it.isLoading }
        // The first page holds 20 payments out of a total of 21 and still offers more.
        assertEquals(20 to 21, first.payments.size to first.total)
        assertTrue(first.canLoadMore)

        history.loadMore()
        val all = history.state.until { !it.isLoading }
        // loadMore adds the rest with no duplicates, giving 21 distinct payment ids and nothing
        // more to load.
        assertEquals(21, all.payments.mapNotNull { it.paymentId }.toSet().size)
        assertFalse(all.canLoadMore)
    }

    @Test
    fun `a friend's payment earns balance to exchange for days, and a paid gift gives a code`() = runBlocking {
        val inviter = StandIn.signUp()
        val friends = AppContainer.createFriendsViewModel()
        friends.refresh()
        // The inviter's referral code registers a second account, which then pays for one month.
        val code = friends.state.until { !it.isLoading }.referrals?.code
        StandIn.signUp(reflink = code)
        val account = AppContainer.createAccountViewModel()
        account.pay(months = 1)
        server.markPaid(assertIs<AccountEvent.OpenPaymentPage>(account.events.next()).url.substringAfterLast('/'))

        // Back as the inviter: one referral, and it is active.
        StandIn.logIn(inviter)
        val mine = AppContainer.createFriendsViewModel()
        mine.refresh()
        val referrals = mine.state.until { !it.isLoading }.referrals!!
        assertEquals(listOf(1, 1), listOf(referrals.total, referrals.active))
        assertEquals(4, referrals.exchangeDays) // 15 % of 199 buys 4 days
        // Exchanging with null trades all 4 available days, after which exchangeDays reads 0.
        mine.exchange(null)
        assertEquals(4, assertIs<FriendsEvent.Exchanged>(mine.events.next()).days)
        assertEquals(0, mine.state.value.referrals?.exchangeDays)

        // A paid 3-month gift shows up in the gift list with 3 months.
        mine.payForGift(3, PaymentMethod.Sbp)
        server.markPaid(assertIs<FriendsEvent.OpenPayment>(mine.events.next()).url.substringAfterLast('/'))
        mine.refresh()
        assertEquals(listOf(3), mine.state.until { !it.isLoading }.gifts.map { it.months })
    }

    @Test
    fun `a friends load that fails ends loading with the error`() = runBlocking {
        StandIn.signUp()
        val account = AppContainer.createAccountViewModel()
        // After logout, the friends load fails with UNAUTHORIZED, and isLoading still turns false.
        account.logout()
        account.state.until { !it.isLoggingOut }
        val friends = AppContainer.createFriendsViewModel()
        friends.refresh()
        assertEquals("UNAUTHORIZED", friends.state.until { !it.isLoading }.error?.code)
    }

    @Test
    fun `support chat sends text and an image, and counts replies until they are read`() = runBlocking {
        val name = StandIn.signUp()
        val support = AppContainer.createSupportViewModel()
        // Text is trimmed, so "  Hello  " arrives as "Hello". An image with empty text gets an
        // image path from its upload.
        support.send("  Hello  ", null)
        assertEquals(SupportEvent.Sent, support.events.next())
        support.send("", SupportImage(byteArrayOf(1, 2, 3), "image/png", "shot.png"))
        assertEquals(SupportEvent.Sent, support.events.next())
        val sent = support.state.value.messages
        assertEquals(listOf("Hello", ""), sent.map { it.text })
        assertNotNull(sent[1].imagePath)

        // A support reply counts as one unread until the chat is refreshed. The wait is for the
        // reply's text, after which there are three messages and no unread replies.
        server.replyFromSupport(name, "We are on it")
        assertEquals(1, AppContainer.supportUnread())
        support.refresh()
        val all = support.state.until { s -> s.messages.any { it.text == "We are on it" } }.messages
        assertEquals(3, all.size)
        assertEquals(0, AppContainer.supportUnread())
    }

    @Test
    fun `connect links load and the subscription link answers the probe`() = runBlocking {
        StandIn.signUp()
        val links = AppContainer.createConnectLinksViewModel()
        // The active URL equals the fetched link, so the probe reached it and neither the
        // unreachable flag nor the fallback flag is set.
        links.load()
        val state = links.state.until { !it.isLoading }
        assertEquals(state.links?.url, state.activeUrl)
        assertFalse(state.unreachable || state.usingFallback)
        assertTrue(state.activeApps.isNotEmpty())
    }

    @Test
    fun `the API server list is locked without a subscription, full with one, and kept offline`() = runBlocking {
        StandIn.signUp()
        val servers = AppContainer.createSubscriptionViewModel()
        // Without a subscription, the list is locked and shows only 3 server names.
        servers.loadSubscription()
        val locked = servers.state.until { !it.isLoading }
        assertTrue(locked.locked)
        assertEquals(3, locked.lockedServerNames.size)

        val account = AppContainer.createAccountViewModel()
        // Once the trial is active, the same view model loads 3 servers.
        account.activateTrial()
        assertIs<AccountEvent.TrialActivated>(account.events.next())
        servers.loadSubscription()
        assertEquals(SubscriptionStatus.Loaded(3), servers.state.until { !it.isLoading }.status)

        // A new view model can show the list from the cache alone: it has the same servers, and
        // updatedAtMs is the cache's fetchedAtMs.
        val offline = AppContainer.createSubscriptionViewModel()
        assertTrue(offline.showCachedList())
        assertEquals(servers.state.value.servers, offline.state.value.servers)
        assertEquals(AppContainer.serverCatalog.cached()?.fetchedAtMs, offline.state.value.updatedAtMs)
    }

    @Test
    fun `servers load from the subscription links, and the device report registers the device`() = runBlocking {
        StandIn.signUpWithTrial()
        // Links are fetched first. loadServers, sent with hw-a's device headers, fills the catalog
        // cache with 3 nodes and registers hw-a as well.
        AppContainer.subscriptionLinks.fresh()
        val loaded = AppContainer.subscriptionLinks.loadServers(StandIn.deviceHeaders("hw-a").asMap())
        assertEquals(SubscriptionLinkStore.ServersResult.Loaded(3), loaded)
        assertEquals(3, AppContainer.serverCatalog.cached()?.nodes?.size)

        // A direct report for hw-b answers 200, after which both hardware ids are listed as VPN
        // devices.
        val report = AppContainer.subscriptionDeviceReporter.report(StandIn.deviceHeaders("hw-b"))
        assertEquals(200, assertIs<SubscriptionDeviceReporter.Result.Reported>(report).status)
        assertEquals(setOf("hw-a", "hw-b"), AppContainer.vpnDevices().devices.map { it.hwid }.toSet())
    }

    @Test
    fun `the legacy saved subscription URL gives the server list`() = runBlocking {
        StandIn.signUpWithTrial()
        // Once the URL is saved, hasSavedSubscriptionUrl is true and the URL-based view model
        // loads 3 servers. finally clears the URL so later tests start without it.
        AppContainer.legacySubscriptionUrls.saveUrl(AppContainer.subscriptionLinks.fresh().url)
        try {
            assertTrue(AppContainer.hasSavedSubscriptionUrl())
            val servers = AppContainer.createUrlSubscriptionViewModel()
            servers.loadSubscription()
            assertEquals(SubscriptionStatus.Loaded(3), servers.state.until { !it.isLoading }.status)
        } finally {
            AppContainer.legacySubscriptionUrls.clear()
        }
    }

    @Test
    fun `hello tells the service about this device`() = runBlocking {
        // The last hello the server received carries the build passed here and this session's
        // device id.
        AppContainer.sayHello(osVersion = "10.0.22631", build = "77")
        val hello = server.hellos().last()
        assertEquals("77", hello["build"]?.jsonPrimitive?.content)
        assertEquals(AppContainer.authSession.deviceId, hello["device_id"]?.jsonPrimitive?.content)
    }

    @Test
    fun `quality reports are recorded, sent and no longer waiting`() = runBlocking {
        val name = StandIn.signUp()
        val store = AppContainer.qualityReports
        val node = QualityNode("vless", "127.0.0.1", 20443, "Local VLESS")
        // One recorded sample is one waiting test. sendAll reports Sent(1), after which nothing is
        // waiting and the server holds one report for this account.
        store.record(QualitySample("wifi-1", "wifi", "Home", "", "", node, 120, System.currentTimeMillis()), store.epoch)
        assertEquals(1, store.waitingTests())
        val result = AppContainer.qualityReporter { QualityClient("1.0", "Test PC", "Windows") }.sendAll()
        assertEquals(QualityReporter.Result.Sent(1), result)
        assertEquals(0, store.waitingTests())
        assertEquals(1, server.reports(name).size)
    }

    @Test
    fun `a dead API domain is given up for the primary one that answers`() = runBlocking {
        StandIn.signUp()
        val realNet = ApiDomains.net
        val probed = mutableListOf<String>()
        // Only URLs naming PRIMARY count as reachable, each probe is recorded, and text returning
        // null leaves no reserve list.
        ApiDomains.net = object : ApiDomains.Net {
            override suspend fun reachable(url: String) = (ApiDomains.PRIMARY in url).also { probed += url }
            override suspend fun text(url: String): String? = null
        }
        val shared = createSettings()
        // The dead domain is saved and attached, so it becomes current before any request.
        shared.putString("api_domain", "dead-api.example")
        ApiDomains.attach(shared)
        try {
            assertEquals("dead-api.example", ApiDomains.current)
            // This call still returns 0 unread. Along the way, the dead domain is probed, then
            // PRIMARY, and current switches back to PRIMARY.
            assertEquals(0, AppContainer.supportUnread())
            assertEquals(ApiDomains.PRIMARY, ApiDomains.current)
            assertEquals(listOf("https://dead-api.example/", "https://${ApiDomains.PRIMARY}/"), probed)
        } finally {
            // Restores the process-wide net and domain state for the tests that follow.
            ApiDomains.net = realNet
            ApiDomains.reset()
        }
    }
}

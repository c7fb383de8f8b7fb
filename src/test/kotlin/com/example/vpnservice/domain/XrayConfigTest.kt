/*
 * Builds Xray JSON configs from four parsed share links and checks them by parsing the output back
 * with kotlinx.serialization and walking the tree. The links are VLESS over WebSocket with TLS,
 * VLESS Reality over TCP, Shadowsocks and hy2. Fixtures go through SubscriptionParser.parseLink
 * into V2rayConfigFactory.buildConfig or buildTestConfig, and one test calls RoutingRulesBuilder
 * directly. The last two tests pass built config strings through the TunnelConfigRewriter
 * functions, checking what they change and which configs they return untouched or refuse.
 */
package com.example.vpnservice.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class XrayConfigTest {
    private val parser = SubscriptionParser()
    private val factory = V2rayConfigFactory()

    /**
     * parseLink returns a nullable node, so the !! makes a fixture the parser rejects fail while
     * the test class is built, before any assertion runs.
     */
    private val vlessWs = parser.parseLink(
        "vless://u-1@de.example.com:443?type=ws&security=tls&sni=de.example.com&path=%2Fws&host=cdn.example.com#DE",
    )!!
    private val vlessReality = parser.parseLink(
        "vless://u-2@5.6.7.8:443?type=tcp&security=reality&flow=xtls-rprx-vision&pbk=KEY&sid=ab&sni=www.example.com#R",
    )!!
    private val shadowsocks = parser.parseLink("ss://aes-256-gcm:secret@ss.example.com:8388#SS")!!
    private val hysteria = parser.parseLink(
        "hy2://pw@hy.example.com:443,5000-6000?obfs=salamander&obfs-password=ob&sni=hy.example.com" +
            "&fm=%7B%22quicParams%22%3A%7B%22maxIdleTimeout%22%3A30%7D%7D#HY",
    )!!

    private fun json(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject
    private val JsonElement.obj get() = jsonObject
    private fun JsonElement.str(key: String) = obj[key]?.jsonPrimitive?.content
    /**
     * Throws a NullPointerException when there is no routing.rules, so use it only on full
     * configs, never on test configs.
     */
    private fun rules(config: JsonObject) = config["routing"]!!.obj["rules"]!!.jsonArray.map { it.obj }

    @Test
    fun `each node kind gives a valid config in each routing mode`() {
        for (node in listOf(vlessWs, vlessReality, shadowsocks, hysteria)) {
            for (mode in RoutingMode.entries) {
                val config = json(factory.buildConfig(node, mode, RoutingFilterCatalog.defaultEnabledIds()))
                val proxy = config["outbounds"]!!.jsonArray[0].obj
                assertEquals("proxy", proxy.str("tag"))
                val rules = rules(config)
                // DNS rules first, then the app domains, then the fallback last.
                assertEquals("proxy", rules[0].str("outboundTag"))
                assertEquals("dns-out", rules[1].str("outboundTag"))
                assertTrue(rules[2]["domain"].toString().contains("domain:vpn-app.example"))
                // The fallback matches the whole port range, so it takes any traffic no earlier
                // rule took, and it has to be the last rule.
                assertEquals("0-65535", rules.last().str("port"))
                val fallback = if (mode == RoutingMode.ONLY_BLOCKED) "direct" else "proxy"
                assertEquals(fallback, rules.last().str("outboundTag"))
                // Comparing the array's text checks that the ip list is exactly geoip:ru-blocked,
                // not just that it contains it, and this holds in every mode.
                assertTrue(rules.any { it.str("outboundTag") == "proxy" && it["ip"].toString() == """["geoip:ru-blocked"]""" })
            }
        }
    }

    @Test
    fun `vless outbound carries transport, host header and reality settings`() {
        val ws = json(factory.buildConfig(vlessWs)).let { it["outbounds"]!!.jsonArray[0].obj }
        val wsStream = ws["streamSettings"]!!.obj
        // The Host header comes from the link's host parameter and serverName from sni, so the two
        // must not be swapped; the path comes out unescaped as /ws.
        assertEquals("cdn.example.com", wsStream["wsSettings"]!!.obj["headers"]!!.str("Host"))
        assertEquals("/ws", wsStream["wsSettings"]!!.str("path"))
        assertEquals("de.example.com", wsStream["tlsSettings"]!!.str("serverName"))
        // Flow is only written for tcp; mux stays on with its default concurrency.
        assertEquals("null", ws["settings"]!!.obj["vnext"]!!.jsonArray[0].obj["users"]!!.jsonArray[0].obj["flow"].toString())
        assertEquals(16, ws["mux"]!!.obj["concurrency"]!!.jsonPrimitive.int)

        val reality = json(factory.buildConfig(vlessReality)).let { it["outbounds"]!!.jsonArray[0].obj }
        assertEquals("KEY", reality["streamSettings"]!!.obj["realitySettings"]!!.str("publicKey"))
        assertEquals("xtls-rprx-vision", reality["settings"]!!.obj["vnext"]!!.jsonArray[0].obj["users"]!!.jsonArray[0].str("flow"))
        // With the vision flow the mux block is still written, but with concurrency -1 instead of
        // the 16 used for WebSocket; only enableMux = false drops it.
        assertEquals(-1, reality["mux"]!!.obj["concurrency"]!!.jsonPrimitive.int)
        assertFalse("mux" in json(factory.buildConfig(vlessReality, enableMux = false))["outbounds"]!!.jsonArray[0].obj)
    }

    @Test
    fun `hysteria outbound merges the node's final mask with obfs, hopping and QUIC defaults`() {
        val out = json(factory.buildConfig(hysteria, bindInterface = "eth9"))["outbounds"]!!.jsonArray[0].obj
        assertEquals("hysteria", out.str("protocol"))
        val stream = out["streamSettings"]!!.obj
        assertEquals("pw", stream["hysteriaSettings"]!!.str("auth"))
        assertEquals("eth9", stream["sockopt"]!!.str("interface"))
        val mask = stream["finalmask"]!!.obj
        assertEquals("ob", mask["udp"]!!.jsonArray[0].obj["settings"]!!.str("password"))
        val quic = mask["quicParams"]!!.obj
        assertEquals("443,5000-6000", quic["udpHop"]!!.str("ports"))
        // The keep-alive is compared with the factory's own constant, while maxIdleTimeout must
        // come from the node's mask, so the merge has to keep both keys.
        assertEquals(V2rayConfigFactory.HYSTERIA_KEEP_ALIVE_S, quic["keepAlivePeriod"]!!.jsonPrimitive.int)
        assertEquals(30, quic["maxIdleTimeout"]!!.jsonPrimitive.int)
    }

    @Test
    fun `shadowsocks outbound binds the given interface in the main and the test config`() {
        // The !! chain requires sockopt to exist even when no interface is bound, and the last
        // assertion depends on that.
        fun sockopt(config: String) = json(config)["outbounds"]!!.jsonArray[0].obj["streamSettings"]!!.obj["sockopt"]!!.obj
        assertEquals("eth9", sockopt(factory.buildConfig(shadowsocks, bindInterface = "eth9"))["interface"]?.jsonPrimitive?.content)
        assertEquals("eth9", sockopt(factory.buildTestConfig(shadowsocks, bindInterface = "eth9"))["interface"]?.jsonPrimitive?.content)
        assertFalse("interface" in sockopt(factory.buildConfig(shadowsocks)))
    }

    @Test
    fun `test config routes everything to the proxy and resolves only hostname servers`() {
        // A test config has a single proxy outbound and no routing; when the server is a hostname,
        // its dns block lists it as a full: domain.
        val byName = json(factory.buildTestConfig(shadowsocks))
        assertFalse("routing" in byName)
        assertEquals(1, byName["outbounds"]!!.jsonArray.size)
        assertTrue(byName["dns"]!!.obj["servers"].toString().contains("full:ss.example.com"))
        assertFalse("dns" in json(factory.buildTestConfig(vlessReality)))
    }

    @Test
    fun `routing rules follow mode and filters`() {
        val builder = RoutingRulesBuilder()
        // buildRules yields rule objects without enclosing brackets, so the helper wraps them to
        // parse them as one JSON array.
        fun rules(mode: RoutingMode, ids: Set<String>) = Json.parseToJsonElement("[${builder.buildRules(mode, ids)}]").jsonArray.map { it.obj }

        // Only the app rule when nothing is selected in ONLY_BLOCKED.
        assertEquals(1, rules(RoutingMode.ONLY_BLOCKED, emptySet()).size)

        // ALL_EXCEPT_RU sends RU direct before the selected filters; unknown ids are ignored.
        val allButRu = rules(RoutingMode.ALL_EXCEPT_RU, setOf("geoip-telegram", "no-such-filter"))
        // indexOfFirst gives -1 when nothing matches, and 0 until telegram is then empty, so the
        // range check fails if either rule is missing or they are out of order.
        val ruDirect = allButRu.indexOfFirst { it["ip"].toString() == """["geoip:ru"]""" }
        val telegram = allButRu.indexOfFirst { it["ip"].toString() == """["geoip:telegram"]""" }
        assertTrue(ruDirect in 0 until telegram)
        assertFalse(allButRu.toString().contains("no-such-filter"))

        // The ads filter blocks ahead of the private rules and never lands in the proxy list.
        val ads = rules(RoutingMode.ONLY_BLOCKED, setOf("geosite-category-ads", "geosite-youtube"))
        val block = ads.indexOfFirst { it.str("outboundTag") == "block" }
        val private = ads.indexOfFirst { it["ip"].toString() == """["geoip:private"]""" }
        assertTrue(block in 0 until private)
        // ads[0] is the app rule, itself a proxy rule with a domain list, so it is excluded;
        // single then fails if youtube's rule is missing or ads added another.
        assertEquals("""["geosite:youtube"]""", ads.single { it.str("outboundTag") == "proxy" && "domain" in it && it != ads[0] }["domain"].toString())
        // Ads alone gives no domain proxy rule.
        assertEquals(1, rules(RoutingMode.ONLY_BLOCKED, setOf("geosite-category-ads")).count { it.str("outboundTag") == "proxy" })
    }

    @Test
    fun `tunnel rewrites change a built config in place`() {
        // base is a plain string and each rewrite starts from it, so each change is checked on its
        // own and never stacked on another.
        val base = factory.buildConfig(vlessWs, RoutingMode.ALL_EXCEPT_RU)

        val guarded = json(TunnelConfigRewriter.withTunDnsGuard(base))
        // The guard is inserted at index 0, ahead of every rule the factory built, and blocks
        // every port except 53.
        assertEquals("1-52,54-65535", rules(guarded)[0].str("port"))
        assertEquals("block", rules(guarded)[0].str("outboundTag"))

        val auth = json(TunnelConfigRewriter.withSocksAuth(base, "127.0.0.1", 2080, "u", "p"))["inbounds"]!!.jsonArray[0].obj
        assertEquals(2080, auth["port"]!!.jsonPrimitive.int)
        assertEquals("password", auth["settings"]!!.str("auth"))
        assertEquals("true", auth["settings"]!!.obj["udp"].toString())

        val tun = json(TunnelConfigRewriter.withXrayTun(base, mtu = 1400))["inbounds"]!!.jsonArray[0].obj
        assertEquals("tun-in", tun.str("tag"))
        assertEquals(1400, tun["settings"]!!.obj["MTU"]!!.jsonPrimitive.int)
        assertTrue("sniffing" in tun)

        val dns = json(TunnelConfigRewriter.withNetworkDns(base, listOf(" 192.168.1.1 ", "", "192.168.1.1", "10.0.0.1")))
        val servers = dns["dns"]!!.obj["servers"]!!.jsonArray.filterIsInstance<JsonObject>()
        val network = servers.filter { it.str("tag") == TunnelConfigRewriter.NETWORK_DNS_TAG }
        assertEquals(listOf("192.168.1.1", "10.0.0.1"), network.map { it.str("address") })
        assertEquals(listOf(network.last()), servers.filter { it["finalQuery"] != null })
        assertEquals(TunnelConfigRewriter.NETWORK_DNS_TAG, rules(dns)[0]["inboundTag"]!!.jsonArray[0].jsonPrimitive.content)
    }

    @Test
    fun `tunnel rewrites leave configs without their anchors alone or refuse them`() {
        val test = factory.buildTestConfig(vlessWs)
        // assertEquals on raw strings means a rewrite that finds nothing to change must return its
        // input text as is, not just an equal JSON tree.
        assertEquals(test, TunnelConfigRewriter.withTunDnsGuard(test))
        assertEquals(test, TunnelConfigRewriter.withNetworkDns(test, listOf("192.168.1.1")))
        val ipServer = factory.buildConfig(vlessReality)
        // No final-query resolver when the server is an IP literal.
        assertEquals(ipServer, TunnelConfigRewriter.withNetworkDns(ipServer, listOf("192.168.1.1")))
        // Inbounds and outbounds exist but are empty; the socks and tun rewrites throw here, while
        // the guard and DNS rewrites above return their input.
        val noSocks = """{"inbounds":[],"outbounds":[]}"""
        assertFailsWith<IllegalArgumentException> { TunnelConfigRewriter.withSocksAuth(noSocks, "h", 1, "u", "p") }
        assertFailsWith<IllegalArgumentException> { TunnelConfigRewriter.withXrayTun(noSocks, 1500) }
    }
}

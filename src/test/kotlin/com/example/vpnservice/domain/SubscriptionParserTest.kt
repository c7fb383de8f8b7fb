/*
 * Checks how SubscriptionParser turns a subscription payload or a single share link into VLESS,
 * Shadowsocks or Hysteria 2 nodes. Payloads may be plain text with HTML around the links, or
 * Base64 applied once or twice; each links that cannot form a server gives null from parseLink and
 * is dropped from the list. The vless, ss and hy2 fixtures are shared by several cases, and
 * rawBase64 is expected to keep the payload exactly as given.
 */
package com.example.vpnservice.domain

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SubscriptionParserTest {
    private val parser = SubscriptionParser()

    /**
     * The host header cdn.example.com differs from the server host, so the node must keep the two
     * apart.
     */
    private val vless =
        "vless://11111111-2222-3333-4444-555555555555@de.example.com:443" +
            "?type=ws&security=tls&sni=de.example.com&path=%2Fws&host=cdn.example.com&fp=chrome#DE%20Berlin"
    private val ss = "ss://aes-256-gcm:secret@1.2.3.4:8388#SS%20plain"
    private val hy2 = "hy2://pass@hy.example.com:443#HY"

    /**
     * Standard Base64 with padding, used to wrap whole payloads and legacy Shadowsocks links.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun `subscription parses plain, base64 and twice-wrapped payloads and skips broken links`() {
        // Besides three valid links, the payload holds a VLESS link without a UUID, a Hysteria
        // link without auth and an unsupported vmess link, all of which must be skipped.
        val plain = """
            <p>Servers:</p>
            <a href="$vless">one</a>
            $ss
            vless://@nouuid.example.com:443#broken
            hy2://hy.example.com:443#no-auth
            vmess://unsupported
            $hy2
        """.trimIndent()

        // The same three nodes must come out of the plain text, one Base64 layer and two layers.
        for (payload in listOf(plain, b64(plain), b64(b64(plain)))) {
            val sub = parser.parse(payload)
            assertEquals(payload, sub.rawBase64)
            // Names are percent-decoded and the links keep their order in the payload.
            assertEquals(listOf("DE Berlin", "SS plain", "HY"), sub.nodes.map { it.name })
            assertIs<VlessNode>(sub.nodes[0])
            assertIs<ShadowsocksNode>(sub.nodes[1])
            assertIs<HysteriaNode>(sub.nodes[2])
        }
    }

    @Test
    fun `vless link fills the node with the host header apart from the server host`() {
        val node = assertIs<VlessNode>(parser.parseLink(vless))
        assertEquals("de.example.com", node.host)
        assertEquals(443, node.port)
        assertEquals("11111111-2222-3333-4444-555555555555", node.uuid)
        assertEquals("ws", node.transport)
        assertEquals("tls", node.security)
        assertEquals("/ws", node.path)
        assertEquals("cdn.example.com", node.hostHeader)
        assertEquals("chrome", node.fingerprint)
    }

    @Test
    fun `shadowsocks link is read in its three credential forms`() {
        // In SIP002 form only method:password is encoded, here URL-safe without padding, and the
        // password's "?>" characters must survive unchanged.
        val sip002 = "ss://" + Base64.getUrlEncoder().withoutPadding()
            .encodeToString("chacha20-ietf-poly1305:s3cr3t?>".toByteArray()) + "@ss.example.com:8388#A"
        // In the legacy form the whole method:password@host:port is Base64, and the expected
        // "p@ss" shows the password's own @ stays in the password; the IPv6 host loses its
        // brackets.
        val legacy = "ss://" + b64("aes-128-gcm:p@ss@[2001:db8::1]:8389") + "#B"

        val a = assertIs<ShadowsocksNode>(parser.parseLink(sip002))
        assertEquals(listOf("chacha20-ietf-poly1305", "s3cr3t?>", "ss.example.com", "8388"),
            listOf(a.method, a.password, a.host, a.port.toString()))
        val b = assertIs<ShadowsocksNode>(parser.parseLink(legacy))
        assertEquals(listOf("aes-128-gcm", "p@ss", "2001:db8::1", "8389"),
            listOf(b.method, b.password, b.host, b.port.toString()))
        // The third form has unencoded credentials.
        val c = assertIs<ShadowsocksNode>(parser.parseLink(ss))
        assertEquals(listOf("aes-256-gcm", "secret", "1.2.3.4", "8388"),
            listOf(c.method, c.password, c.host, c.port.toString()))
    }

    @Test
    fun `hysteria2 link reads port hopping, pin, obfs and the final mask`() {
        // The auth is percent-decoded to "p@ss"; the port list "443,5000-6000" gives 443 as the
        // node's port and the whole list as hopPorts; alpn is split on commas and trimmed; fm
        // decodes to raw JSON.
        val link = "hysteria2://p%40ss@hy.example.com:443,5000-6000/?sni=sni.example.com&insecure=1" +
            "&pinSHA256=AB%3ACD&obfs=salamander&obfs-password=ob&alpn=h3,%20h2" +
            "&fm=%7B%22quicParams%22%3A%7B%22maxIdleTimeout%22%3A30%7D%7D#HY%202"
        val node = assertIs<HysteriaNode>(parser.parseLink(link))
        assertEquals("HY 2", node.name)
        assertEquals("p@ss", node.auth)
        assertEquals("hy.example.com", node.host)
        assertEquals(443, node.port)
        assertEquals("443,5000-6000", node.hopPorts)
        assertEquals("sni.example.com", node.sni)
        assertEquals("AB:CD", node.pinSha256)
        assertTrue(node.insecureRequested)
        assertEquals("salamander", node.obfs)
        assertEquals("ob", node.obfsPassword)
        assertEquals(listOf("h3", "h2"), node.alpn)
        assertEquals("""{"quicParams":{"maxIdleTimeout":30}}""", node.finalMaskJson)
    }

    @Test
    fun `hysteria port defaults to 443 and mport gives the hopping range`() {
        // The scheme is matched without regard to case, a missing port becomes 443, mport supplies
        // the hopping range, peer supplies the SNI, and insecure defaults to false.
        val node = assertIs<HysteriaNode>(parser.parseLink("HY2://auth@[2001:db8::2]?mport=20000-30000&peer=p.example"))
        assertEquals("2001:db8::2", node.host)
        assertEquals(443, node.port)
        assertEquals("20000-30000", node.hopPorts)
        assertEquals("p.example", node.sni)
        assertEquals(false, node.insecureRequested)
        assertNull(node.finalMaskJson)
    }

    @Test
    fun `links that cannot make a server are rejected`() {
        // Each link breaks one requirement, and each must give null.
        listOf(
            "hy2://auth@host.example:70000", // port out of range
            "hy2://@host.example:443", // empty auth
            "vless://uuid@[]:443", // empty IPv6 host
            "vless://uuid@host.example:", // no port
            "ss://" + b64("aes-256-gcm:") + "@host.example:1", // no password
            "ss://%%%@host.example:1", // credentials neither plain nor Base64
        ).forEach { assertNull(parser.parseLink(it), it) }
    }

    @Test
    fun `notice entries without a real host are dropped from the list`() {
        // The VLESS entry's host is a bare word with no dot, so it is dropped both by shareLinks,
        // which returns the kept links as written, and by parse.
        val payload = "vless://u@expires-soon:1#Renew\n$ss"
        assertEquals(listOf(ss), parser.shareLinks(payload))
        assertEquals(listOf("SS plain"), parser.parse(payload).nodes.map { it.name })
    }
}

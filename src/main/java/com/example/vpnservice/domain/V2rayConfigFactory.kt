package com.example.vpnservice.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds Xray configuration JSON from proxy node settings.
 *
 * Supports VLESS, Shadowsocks, and Hysteria2 outbounds.
 *
 * Delegates routing rule generation to [RoutingRulesBuilder].
 */
class V2rayConfigFactory(
    private val routingRulesBuilder: RoutingRulesBuilder = RoutingRulesBuilder(),
) {

    companion object {
        const val DEFAULT_SOCKS_PORT = 10808
        const val DEFAULT_SOCKS_HOST = "127.0.0.1"
        const val SOCKS_INBOUND_TAG = "socks-in"

        /** Tag of the built-in DNS module; its lookups are routed through the proxy. */
        const val DNS_TAG = "dns-internal"

        /** Outbound that answers port-53 traffic with the core's built-in `dns` outbound. */
        const val DNS_OUTBOUND_TAG = "dns-out"

        /** Upstream resolver for the dns-out outbound, dialed through the `proxy` outbound. */
        const val NON_IP_DNS_SERVER = "1.1.1.1"

        /** Tag of the proxy outbound. */
        const val PROXY_OUTBOUND_TAG = "proxy"

        // DNS resolution domain strategy for hostname lookups
        private const val SERVER_DOMAIN_STRATEGY = "ForceIPv4v6"

        // Local resolvers for the proxy server hostname.
        private val SERVER_HOST_RESOLVERS = listOf(
            "https+local://1.1.1.1/dns-query",
            "tcp+local://8.8.8.8",
        )

        // DoH resolvers routed through the `proxy` outbound for everything else.
        private val PROXIED_RESOLVERS = listOf("https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query")

        // IPv4 literal matcher.
        private val IPV4_LITERAL = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        // Hysteria protocol version
        private const val HYSTERIA_VERSION = 2

        // QUIC defaults (seconds) applied when the node's `final_mask` quicParams
        // do not set `keepAlivePeriod` / `maxIdleTimeout` themselves.
        const val HYSTERIA_KEEP_ALIVE_S = 5
        const val HYSTERIA_MAX_IDLE_S = 12

        // VLESS
        private const val VISION_FLOW = "xtls-rprx-vision"
        private val SELF_MULTIPLEXED_TRANSPORTS = setOf("xhttp", "splithttp", "grpc")
    }

    /**
     * Builds the full Xray config JSON for a proxy node.
     */
    fun buildConfig(
        node: ProxyNode,
        routingMode: RoutingMode = RoutingMode.ONLY_BLOCKED,
        enabledFilterIds: Set<String> = emptySet(),
        socksPort: Int = DEFAULT_SOCKS_PORT,
        bindInterface: String? = null,
        enableMux: Boolean = true,
        sniffRouteOnly: Boolean = true,
        resolveForIpRules: Boolean = false,
    ): String {
        // Rules are built before the node type is inspected, so every protocol shares the same
        // routing list; an empty result is dropped later in mainConfig.
        val rules = routingRulesBuilder.buildRules(routingMode, enabledFilterIds)
        val options = MainOptions(sniffRouteOnly, resolveForIpRules)

        // The when is exhaustive over the three node types with no else branch; adding a ProxyNode
        // subtype stops this from compiling until a builder is added here and in buildTestConfig.
        return when (node) {
            is VlessNode -> buildVlessConfig(node, rules, socksPort, bindInterface, enableMux, options)
            is ShadowsocksNode -> buildShadowsocksConfig(node, rules, socksPort, bindInterface, options)
            is HysteriaNode -> buildHysteriaConfig(node, rules, socksPort, bindInterface, options)
        }
    }

    /**
     * Builds a minimal test config used for connection quality probes.
     * Tests the actual proxy outbound protocol against the target server.
     *
     * [sniffDestination] turns on sniffing on the SOCKS inbound, with the sniffed
     * destination overriding the requested one.
     */
    fun buildTestConfig(
        node: ProxyNode,
        socksPort: Int = DEFAULT_SOCKS_PORT,
        bindInterface: String? = null,
        enableMux: Boolean = true,
        sniffDestination: Boolean = false,
    ): String {
        return when (node) {
            is VlessNode -> buildTestVlessConfig(node, socksPort, bindInterface, enableMux, sniffDestination)
            is ShadowsocksNode -> buildTestShadowsocksConfig(node, socksPort, bindInterface, sniffDestination)
            is HysteriaNode -> buildTestHysteriaConfig(node, socksPort, bindInterface, sniffDestination)
        }
    }

    /**
     * The SOCKS inbound. With sniffing the core recovers the real hostname for
     * TLS/HTTP/QUIC; `routeOnly=true` exposes it only to routing while leaving the
     * IP intact for dialing, `routeOnly=false` overrides the destination itself.
     */
    private fun socksInbound(port: Int, sniff: Boolean = false, routeOnly: Boolean = true): String {
        // The leading comma is part of the fragment so it can be appended directly after the
        // settings object; with sniffing off it is empty and the object still closes cleanly.
        val sniffing = if (sniff) """,
          "sniffing": {
            "enabled": true,
            "destOverride": ["http", "tls", "quic"],
            "routeOnly": $routeOnly
          }""" else ""
        // The tag literal here must stay equal to SOCKS_INBOUND_TAG, since the string is not built
        // from the constant.
        return """
        {
          "tag": "socks-in",
          "port": $port,
          "listen": "127.0.0.1",
          "protocol": "socks",
          "settings": {
            "auth": "noauth",
            "udp": true
          }$sniffing
        }
    """.trimIndent()
    }

    // ── Test config (quality probes only) ──────────────────────────────────

    private fun buildTestVlessConfig(
        node: VlessNode,
        socksPort: Int,
        bindInterface: String?,
        enableMux: Boolean,
        sniffDestination: Boolean,
    ): String {
        val transport = node.transport ?: "tcp"
        val security = node.security ?: "none"
        val streamSettings = buildStreamSettings(
            security, transport, node.sni, node.fingerprint,
            node.publicKey, node.shortId, node.path, node.hostHeader, node.serviceName,
            node.params["mode"], bindInterface, node.alpn, node.params["pcs"],
        )
        val encryption = node.encryption ?: "none"
        return testConfig(node.host, socksPort, vlessOutbound(node, encryption, transport, streamSettings, enableMux), sniffDestination)
    }

    private fun buildTestShadowsocksConfig(
        node: ShadowsocksNode,
        socksPort: Int,
        bindInterface: String?,
        sniffDestination: Boolean,
    ): String = testConfig(node.host, socksPort, shadowsocksOutbound(node, bindInterface), sniffDestination)

    // ── Main VPN config ────────────────────────────────────────────────────

    private fun buildVlessConfig(
        node: VlessNode,
        routingRules: String,
        socksPort: Int,
        bindInterface: String?,
        enableMux: Boolean,
        options: MainOptions,
    ): String {
        val security = node.security ?: "none"
        val transport = node.transport ?: "tcp"
        val encryption = node.encryption ?: "none"
        val streamSettings = buildStreamSettings(
            security, transport, node.sni, node.fingerprint,
            node.publicKey, node.shortId, node.path, node.hostHeader, node.serviceName,
            node.params["mode"], bindInterface, node.alpn, node.params["pcs"],
        )
        return mainConfig(node.host, socksPort, vlessOutbound(node, encryption, transport, streamSettings, enableMux), routingRules, options)
    }

    private fun buildShadowsocksConfig(
        node: ShadowsocksNode,
        routingRules: String,
        socksPort: Int,
        bindInterface: String?,
        options: MainOptions,
    ): String = mainConfig(node.host, socksPort, shadowsocksOutbound(node, bindInterface), routingRules, options)

    // ── Hysteria2 ──────────────────────────────────────────────────────────

    private fun buildTestHysteriaConfig(
        node: HysteriaNode,
        socksPort: Int,
        bindInterface: String?,
        sniffDestination: Boolean,
    ): String = testConfig(node.host, socksPort, hysteriaOutbound(node, bindInterface), sniffDestination)

    private fun buildHysteriaConfig(
        node: HysteriaNode,
        routingRules: String,
        socksPort: Int,
        bindInterface: String?,
        options: MainOptions,
    ): String = mainConfig(node.host, socksPort, hysteriaOutbound(node, bindInterface), routingRules, options)

    // ── Shared config assembly ─────────────────────────────────────────────

    private fun mainConfig(
        serverHost: String,
        socksPort: Int,
        proxyOutbound: String,
        routingRules: String,
        options: MainOptions,
    ): String {
        // Blank rule strings are filtered out so an empty routing list leaves no stray comma
        // inside the rules array. DNS rules come first, so DNS traffic is matched before any user
        // rule.
        val rules = listOf(dnsRoutingRules(), routingRules)
            .filter { it.isNotBlank() }
            .joinToString(",\n")
        // The proxy outbound is listed first among outbounds, so unmatched traffic falls through
        // to it as the default.
        return """
            {
              "log": { "loglevel": "warning", "access": "none" },
              "stats": {},
              "policy": { "system": { "statsOutboundUplink": true, "statsOutboundDownlink": true } },
              "dns": ${dnsConfig(serverHost, proxied = true)},
              "inbounds": [
                ${socksInbound(socksPort, sniff = true, routeOnly = options.sniffRouteOnly)}
              ],
              "outbounds": [
                $proxyOutbound,
                { "tag": "direct", "protocol": "freedom" },
                { "tag": "block", "protocol": "blackhole" },
                ${dnsOutbound()}
              ],
              "routing": {
                "domainStrategy": "${if (options.resolveForIpRules) "IPOnDemand" else "IPIfNonMatch"}",
                "rules": [$rules]
              }
            }
        """.trimIndent()
    }

    /**
     * The core's built-in DNS outbound. Its upstream connection is dialed through
     * the `proxy` outbound.
     */
    private fun dnsOutbound(): String = buildJsonObject {
        // Port-53 traffic is routed to this tag by dnsRoutingRules; the two must match.
        put("tag", DNS_OUTBOUND_TAG)
        put("protocol", "dns")
        // Queries other than A/AAAA are skipped instead of being forwarded upstream.
        putJsonObject("settings") {
            // Only A/AAAA queries are answered; other types are skipped rather than sent to
            // 1.1.1.1.
            put("nonIPQuery", "skip")
            put("address", NON_IP_DNS_SERVER)
            put("port", 53)
        }
        putJsonObject("streamSettings") {
            putJsonObject("sockopt") {
                // The dialerProxy value must name the proxy outbound's tag, so the upstream DNS
                // connection leaves through the tunnel instead of directly.
                put("dialerProxy", PROXY_OUTBOUND_TAG)
            }
        }
    }.toString()

    /**
     * The first rule sends the DNS module's own lookups (tagged DNS_TAG by dnsConfig with proxied
     * = true) through the proxy; the second catches raw port-53 traffic from the SOCKS inbound.
     */
    private fun dnsRoutingRules(): String = """
{
  "type": "field",
  "inboundTag": ["$DNS_TAG"],
  "outboundTag": "$PROXY_OUTBOUND_TAG"
},
{
  "type": "field",
  "port": "53",
  "outboundTag": "$DNS_OUTBOUND_TAG"
}""".trimIndent()

    // ── Shared config assembly ─────────────────────────────────────────────

    private fun testConfig(
        serverHost: String,
        socksPort: Int,
        proxyOutbound: String,
        sniffDestination: Boolean = false,
    ): String {
        // The test config has no routing block: every connection goes through the
        // proxy outbound. A DNS block is only needed to resolve a hostname server.
        val dns = if (isIpLiteral(serverHost)) "" else """"dns": ${dnsConfig(serverHost, proxied = false)},"""
        // When dns is empty, the JSON stays valid because the fragment carries its own trailing
        // comma only when present.
        return """
            {
              "log": { "loglevel": "warning", "access": "none" },
              $dns
              "inbounds": [
                ${socksInbound(socksPort, sniff = sniffDestination, routeOnly = false)}
              ],
              "outbounds": [
                $proxyOutbound
              ]
            }
        """.trimIndent()
    }

    /**
     * DNS block. A hostname server is resolved by [SERVER_HOST_RESOLVERS] only;
     * when [proxied], all other lookups go to [PROXIED_RESOLVERS] and the block is
     * tagged [DNS_TAG] so routing sends them through the proxy.
     */
    private fun dnsConfig(serverHost: String, proxied: Boolean): JsonObject = buildJsonObject {
        // The tag is only set in the proxied variant; the test config has no routing rules that
        // could refer to it.
        if (proxied) put("tag", DNS_TAG)
        putJsonArray("servers") {
            // An IP-literal server needs no lookup, so only the proxied resolvers remain; with
            // proxied = false the servers array is then empty.
            if (!isIpLiteral(serverHost)) {
                SERVER_HOST_RESOLVERS.forEachIndexed { index, address ->
                    addJsonObject {
                        put("address", address)
                        // The full: prefix limits these resolvers to the exact server hostname,
                        // not its subdomains.
                        putJsonArray("domains") { add("full:$serverHost") }
                        // skipFallback keeps other domains from falling back to these local
                        // resolvers, so only the server hostname is resolved outside the tunnel.
                        put("skipFallback", true)
                        // finalQuery is set only on the last local resolver, so a failure there
                        // ends the lookup instead of falling to the proxied resolvers, which would
                        // need the server address to work.
                        if (index == SERVER_HOST_RESOLVERS.lastIndex) put("finalQuery", true)
                    }
                }
            }
            // Plain strings are added after the per-domain entries and serve all other lookups.
            if (proxied) PROXIED_RESOLVERS.forEach { add(it) }
        }
    }

    private fun isIpLiteral(host: String): Boolean = ':' in host || IPV4_LITERAL.matches(host)

    private fun shadowsocksOutbound(node: ShadowsocksNode, bindInterface: String?): String = """
        {
          "tag": "proxy",
          "protocol": "shadowsocks",
          "settings": {
            "servers": [
              {
                "address": ${jsonOrNull(node.host)},
                "port": ${node.port},
                "method": ${jsonOrNull(node.method)},
                "password": ${jsonOrNull(node.password)},
                "udp": true
              }
            ]
          },
          "streamSettings": { "sockopt": ${serverSockopt(bindInterface)} }
        }
    """.trimIndent()

    /**
     * The tag literal "proxy" must stay equal to PROXY_OUTBOUND_TAG, which dnsOutbound and the DNS
     * routing rule refer to.
     */
    private fun hysteriaOutbound(node: HysteriaNode, bindInterface: String?): String {
        val root = buildJsonObject {
            put("tag", "proxy")
            put("protocol", "hysteria")
            putJsonObject("settings") {
                put("version", HYSTERIA_VERSION)
                put("address", node.host)
                put("port", node.port)
            }
            putJsonObject("streamSettings") {
                put("network", "hysteria")
                put("security", "tls")
                put("tlsSettings", hysteriaTlsSettings(node))
                putJsonObject("hysteriaSettings") {
                    put("version", HYSTERIA_VERSION)
                    put("auth", node.auth)
                }
                put("finalmask", hysteriaFinalMask(node))
                put("sockopt", serverSockopt(bindInterface))
            }
        }
        return root.toString()
    }

    /** Socket options of the Shadowsocks and Hysteria outbounds. */
    private fun serverSockopt(bindInterface: String?): JsonObject = buildJsonObject {
        put("domainStrategy", SERVER_DOMAIN_STRATEGY)
        // The interface key is left out when bindInterface is null, so the socket uses the
        // default route.
        bindInterface?.let { put("interface", it) }
    }

    /** Hysteria2 mandates TLS; SNI, ALPN and the certificate pin are optional. */
    private fun hysteriaTlsSettings(node: HysteriaNode): JsonObject = buildJsonObject {
        node.sni?.let { put("serverName", it) }
        if (node.alpn.isNotEmpty()) {
            putJsonArray("alpn") { node.alpn.forEach { add(it) } }
        }
        node.pinSha256?.let { put("pinnedPeerCertSha256", it) }
    }

    /**
     * Hysteria2 `final_mask` block, built on top of the node's own `finalMaskJson`
     * (an unparsable or missing value starts from `{}`).
     *
     * - `udp[]` gets a salamander layer keyed by the obfs password when
     *   `obfs = salamander`, a password is present and no salamander layer exists yet.
     * - `quicParams.udpHop` is added from the node's hop ports unless already set.
     * - `quicParams.keepAlivePeriod` / `quicParams.maxIdleTimeout` default to
     *   [HYSTERIA_KEEP_ALIVE_S] / [HYSTERIA_MAX_IDLE_S] unless already set.
     *
     * All other entries are carried through unchanged.
     */
    private fun hysteriaFinalMask(node: HysteriaNode): JsonObject {
        // Input that is not valid JSON, or JSON that is not an object (e.g. an array), is silently
        // discarded and the block starts empty.
        val parsed: JsonObject? = node.finalMaskJson
            ?.let { runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull() }
        val out = (parsed ?: JsonObject(emptyMap())).toMutableMap<String, JsonElement>()

        val obfsPassword = node.obfsPassword
        // A salamander node with a null password gets no udp layer at all; an empty password still
        // gets one.
        if (node.obfs.equals("salamander", ignoreCase = true) &&
            obfsPassword != null
        ) {
            val existingUdp = (out["udp"] as? JsonArray).orEmpty()
            // Checking for an existing salamander entry keeps a layer from the node's own JSON
            // from being doubled.
            val hasSalamander = existingUdp.any {
                ((it as? JsonObject)?.get("type") as? JsonPrimitive)?.content == "salamander"
            }
            if (!hasSalamander) {
                out["udp"] = JsonArray(
                    existingUdp + buildJsonObject {
                        put("type", "salamander")
                        putJsonObject("settings") { put("password", obfsPassword) }
                    },
                )
            }
        }

        // A quicParams value that is not an object is replaced, not merged.
        val quicParams = (out["quicParams"] as? JsonObject)?.toMutableMap() ?: mutableMapOf()
        node.hopPorts?.let { ports ->
            if (quicParams["udpHop"] == null) {
                quicParams["udpHop"] = buildJsonObject { put("ports", ports) }
            }
        }
        // Example: parsed {"quicParams":{"maxIdleTimeout":30}} yields keepAlivePeriod 5 and keeps
        // maxIdleTimeout 30.
        if (quicParams["keepAlivePeriod"] == null) {
            quicParams["keepAlivePeriod"] = JsonPrimitive(HYSTERIA_KEEP_ALIVE_S)
        }
        if (quicParams["maxIdleTimeout"] == null) {
            quicParams["maxIdleTimeout"] = JsonPrimitive(HYSTERIA_MAX_IDLE_S)
        }
        out["quicParams"] = JsonObject(quicParams)

        return JsonObject(out)
    }

    private fun vlessOutbound(
        node: VlessNode,
        encryption: String,
        transport: String,
        streamSettings: String,
        enableMux: Boolean,
    ): String {
        // The flow passed to muxBlock must be the same one written into the user entry so Vision
        // detection matches.
        val mux = muxBlock(enableMux, transport, vlessFlow(node, transport))
        return """
            {
              "tag": "proxy",
              "protocol": "vless",
              $mux
              "settings": {
                "vnext": [
                  {
                    "address": ${jsonOrNull(node.host)},
                    "port": ${node.port},
                    "users": [
                      {
                        "id": ${jsonOrNull(node.uuid)},
                        "encryption": ${jsonOrNull(encryption)},
                        "flow": ${jsonOrNull(vlessFlow(node, transport))}
                      }
                    ]
                  }
                ]
              },
              "streamSettings": $streamSettings
            }
        """.trimIndent()
    }

    private fun vlessFlow(node: VlessNode, transport: String): String? {
        // Flow is only emitted for tcp/raw; on other transports it becomes JSON null even if the
        // node sets one.
        if (transport != "tcp" && transport != "raw") return null
        return node.flow?.takeIf { it.isNotBlank() }
    }

    private fun muxBlock(enableMux: Boolean, transport: String, flow: String?): String {
        // With mux off or a transport that multiplexes on its own, the empty string leaves no mux
        // key and no trailing comma.
        if (!enableMux || transport in SELF_MULTIPLEXED_TRANSPORTS) return ""
        // Vision flows get concurrency -1 (no TCP mux); otherwise concurrency 16.
        // xudpConcurrency drives UDP multiplexing in both cases.
        val tcpConcurrency = if (flow?.startsWith(VISION_FLOW) == true) -1 else 16
        // The block ends with a comma because it is spliced before "settings" in vlessOutbound.
        return """
              "mux": {
                "enabled": true,
                "concurrency": $tcpConcurrency,
                "xudpConcurrency": 16,
                "xudpProxyUDP443": "reject"
              },
        """.trimIndent()
    }

    private fun buildStreamSettings(
        security: String,
        transport: String,
        sni: String?,
        fingerprint: String?,
        publicKey: String?,
        shortId: String?,
        path: String?,
        hostHeader: String?,
        serviceName: String?,
        xhttpMode: String?,
        bindInterface: String?,
        alpn: String?,
        pinnedCertSha256: String?,
    ): String {
        // Each security variant ends with a comma so it joins the sockopt tail in the final
        // object.
        val securityBlock = when (security) {
            "reality" -> """
                "security": "reality",
                "realitySettings": {
                  "serverName": ${jsonOrNull(sni)},
                  "fingerprint": ${jsonOrNull(fingerprint)},
                  "publicKey": ${jsonOrNull(publicKey)},
                  "shortId": ${jsonOrNull(shortId)}
                },
            """.trimIndent()
            "tls" -> {
                // Build the tlsSettings object, leaving out blank values.
                val tlsJson = buildJsonObject {
                    if (!sni.isNullOrBlank()) put("serverName", sni)
                    if (!fingerprint.isNullOrBlank()) put("fingerprint", fingerprint)
                    // Example: alpn "h2, ,http/1.1" becomes ["h2","http/1.1"]; an all-blank value
                    // omits the key.
                    val alpnList = alpn?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
                    if (alpnList.isNotEmpty()) {
                        putJsonArray("alpn") { alpnList.forEach { add(it) } }
                    }
                    if (!pinnedCertSha256.isNullOrBlank()) {
                        put("pinnedPeerCertSha256", pinnedCertSha256)
                    }
                }
                """"security": "tls", "tlsSettings": $tlsJson,"""
            }
            else -> """"security": ${jsonOrNull(security)},"""
        }

        val transportBlock = when (transport) {
            "ws" -> """
                "network": "ws",
                "wsSettings": {
                  "path": ${jsonOrNull(path)}${if (hostHeader != null) ",\n                  \"headers\": { \"Host\": ${jsonOrNull(hostHeader)} }" else ""}
                }
                """.trimIndent()
            "grpc" -> """
                "network": "grpc",
                "grpcSettings": {
                  "serviceName": ${jsonOrNull(serviceName)}
                }
            """.trimIndent()
            "xhttp", "splithttp" -> {
                // Both xhttp and splithttp are written as network "xhttp", with mode defaulting to
                // "auto".
                val xhttpMode = xhttpMode ?: "auto"
                """
                "network": "xhttp",
                "xhttpSettings": {
                  "path": ${jsonOrNull(path)},
                  "host": ${jsonOrNull(hostHeader)},
                  "mode": ${jsonOrNull(xhttpMode)}
                }
            """.trimIndent()
            }
            else -> """"network": ${jsonOrNull(transport)}"""
        }

        // Binds the outbound to the given interface; tcpNoDelay is set alongside it.
        val sockoptJson = buildJsonObject {
            // The domain strategy is always set, so a hostname server resolves to IPv4 or IPv6
            // even without an interface binding.
            put("domainStrategy", SERVER_DOMAIN_STRATEGY)
            if (bindInterface != null) {
                put("tcpNoDelay", true)
                put("interface", bindInterface)
            }
        }
        val tail = """"sockopt": $sockoptJson,"""

        // The pieces are joined by plain spaces; the transport block has no trailing comma, so it
        // must stay last.
        return "{ $securityBlock $tail $transportBlock }"
    }

    /**
     * JsonPrimitive escapes quotes and backslashes, so node values can be spliced into the raw
     * JSON templates; null becomes the literal null.
     */
    private fun jsonOrNull(value: String?): String = value?.let { JsonPrimitive(it).toString() } ?: "null"

    private class MainOptions(
        val sniffRouteOnly: Boolean,
        val resolveForIpRules: Boolean,
    )
}

package com.example.vpnservice.domain

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * String-to-string rewrites of an Xray JSON config.
 */
object TunnelConfigRewriter {
    // Prepends a rule that sends every non-DNS port of [address] to the block outbound.
    // A no-op when the config has no routing rules or no block outbound.
    fun withTunDnsGuard(config: String, address: String = TUN_DNS_ADDRESS): String {
        val root = config.parse()
        val routing = root["routing"] as? JsonObject ?: return config
        val rules = routing["rules"] as? JsonArray ?: return config
        val outbounds = root["outbounds"] as? JsonArray ?: JsonArray(emptyList())
        // Without a block outbound the guard rule would name a missing tag, so the config is
        // returned unchanged.
        if (outbounds.none { it.tag == BLOCK_OUTBOUND_TAG }) return config

        val guard = buildJsonObject {
            put("type", "field")
            put("ip", buildJsonArray { add(address) })
            // The range skips port 53 only, so DNS to the guarded address still passes while every
            // other port is blocked.
            put("port", "1-52,54-65535")
            put("outboundTag", BLOCK_OUTBOUND_TAG)
        }
        // Placed first because Xray matches routing rules in order; appended after a broader rule
        // it would never fire.
        val newRouting = routing + ("rules" to JsonArray(listOf(guard) + rules))
        return JsonObject(root + ("routing" to JsonObject(newRouting))).toString()
    }

    /**
     * Rewrites the `socks-in` inbound to listen on [host]:[port] with password auth for
     * [user]/[pass], keeping its other settings.
     */
    fun withSocksAuth(config: String, host: String, port: Int, user: String, pass: String): String {
        val root = config.parse()
        val inbounds = root.array("inbounds")
        val index = inbounds.indexOfFirst {
            it.tag == "socks-in"
        }
        // Unlike the guard and DNS rewrites, a missing socks-in is an error, not a no-op.
        require(index >= 0) { "config has no socks-in inbound" }
        val socksIn = inbounds[index].jsonObject
        // Keys added later win in a map plus, so existing auth and accounts are replaced while
        // other settings stay.
        val settings = (socksIn["settings"] as? JsonObject).orEmpty() + mapOf(
            "auth" to JsonPrimitive("password"),
            "accounts" to buildJsonArray {
                add(buildJsonObject { put("user", user); put("pass", pass) })
            },
        )
        val rewritten = socksIn + mapOf(
            "listen" to JsonPrimitive(host),
            "port" to JsonPrimitive(port),
            "settings" to JsonObject(settings),
        )
        // Replaced in place so the inbound keeps its position in the array.
        val newInbounds = inbounds.toMutableList().also { it[index] = JsonObject(rewritten) }
        return JsonObject(root + ("inbounds" to JsonArray(newInbounds))).toString()
    }

    /**
     * Replaces the `socks-in` inbound with an Xray `tun` inbound tagged [tag], carrying over
     * the sniffing settings of the replaced inbound.
     */
    fun withXrayTun(
        config: String,
        mtu: Int,
        tag: String = XRAY_TUN_INBOUND_TAG,
    ): String {
        val root = config.parse()
        val inbounds = root.array("inbounds")
        val socksIndex = inbounds.indexOfFirst {
            it.tag == "socks-in"
        }
        require(socksIndex >= 0) { "config has no socks-in inbound" }
        val sniffing = inbounds[socksIndex].jsonObject["sniffing"]
        val tun = buildJsonObject {
            put("tag", tag); put("protocol", "tun")
            // The tun inbound listens on no port; the field is set to 0.
            put("port", 0)
            put("settings", buildJsonObject {
                put("name", XRAY_TUN_NAME)
                put("MTU", mtu)
            })
            // Left out entirely when socks-in had no sniffing block, rather than written as null.
            if (sniffing != null) put("sniffing", sniffing)
        }
        // The tun inbound takes the socks-in slot, keeping the order of the other inbounds.
        val newInbounds = inbounds.toMutableList().also { it[socksIndex] = tun }
        return JsonObject(root + ("inbounds" to JsonArray(newInbounds))).toString()
    }

    /**
     * Inserts the given DNS [servers] right after the last `finalQuery` resolver, scoped to that
     * resolver's domains and tagged [NETWORK_DNS_TAG], and prepends a routing rule that sends
     * that tag to the `direct` outbound. The final-query flag moves to the last inserted resolver.
     *
     * A no-op when there are no servers, or when the config has no DNS servers, routing rules,
     * direct outbound, or final-query resolver with domains.
     */
    fun withNetworkDns(config: String, servers: List<String>): String {
        val addresses = servers.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (addresses.isEmpty()) return config
        val root = config.parse()
        val dns = root["dns"] as? JsonObject ?: return config
        val dnsServers = dns["servers"] as? JsonArray ?: return config
        val routing = root["routing"] as? JsonObject ?: return config
        val routingRules = routing["rules"] as? JsonArray ?: return config
        val outbounds = root["outbounds"] as? JsonArray ?: JsonArray(emptyList())
        if (outbounds.none { it.tag == DIRECT_OUTBOUND_TAG }) return config

        // The last final-query resolver anchors the insertion point and supplies the domains
        // the inserted resolvers are scoped to.
        val finalIndex = dnsServers.indexOfLast { it.flag("finalQuery") }
        if (finalIndex < 0) return config
        val localResolver = dnsServers[finalIndex].jsonObject
        val privateDomains = localResolver["domains"] as? JsonArray ?: return config
        val networkServers = addresses.mapIndexed { index, address ->
            buildJsonObject {
                put("address", address)
                // The same domains array is shared by every inserted resolver, limiting them to
                // the anchor's domains.
                put("domains", privateDomains)
                put("skipFallback", true)
                put("tag", NETWORK_DNS_TAG)
                // Only the last inserted resolver carries finalQuery.
                if (index == addresses.lastIndex) put("finalQuery", true)
            }
        }

        val newServers = dnsServers.toMutableList()
        // Cleared here so the flag ends up on exactly one resolver, the last inserted one, after
        // the move.
        newServers[finalIndex] = JsonObject(localResolver - "finalQuery")
        // Inserted after the anchor, so with finalIndex 2 and two servers the new entries land at
        // 3 and 4.
        newServers.addAll(finalIndex + 1, networkServers)

        // Prepended so queries from the inserted resolvers go direct before any other rule matches.
        val directRule = buildJsonObject {
            put("type", "field")
            putJsonArray("inboundTag") { add(NETWORK_DNS_TAG) }
            put("outboundTag", DIRECT_OUTBOUND_TAG)
        }
        val newRules = JsonArray(listOf(directRule) + routingRules)
        val newDns = JsonObject(dns + ("servers" to JsonArray(newServers)))
        val newRouting = JsonObject(routing + ("rules" to newRules))
        return JsonObject(root + mapOf("dns" to newDns, "routing" to newRouting)).toString()
    }

    private fun String.parse(): JsonObject = Json.parseToJsonElement(this).jsonObject
    private fun JsonObject.array(key: String): JsonArray =
        this[key] as? JsonArray ?: throw IllegalArgumentException("config has no $key array")
    private val JsonElement.tag: String?
        get() = ((this as? JsonObject)?.get("tag") as? JsonPrimitive)?.content
    private fun JsonElement.flag(key: String): Boolean =
        ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.booleanOrNull == true

    /** Default address guarded by [withTunDnsGuard]. */
    const val TUN_DNS_ADDRESS = "10.0.0.53"

    /** Tag of the inserted network resolvers; the direct rule matches it as an inbound tag. */
    const val NETWORK_DNS_TAG = "dns-network"

    /** Default tag of the inbound created by [withXrayTun]. */
    const val XRAY_TUN_INBOUND_TAG = "tun-in"

    private const val DIRECT_OUTBOUND_TAG = "direct"
    private const val BLOCK_OUTBOUND_TAG = "block"
    private const val XRAY_TUN_NAME = "xray0"
}

/*
 * Turns a subscription payload into proxy nodes: it unwraps up to three layers of Base64, pulls
 * out every share link by regex, and parses each vless, ss and hysteria2/hy2 link into its node
 * type. Public entry points parse, shareLinks and parseLink all go through the private parseLine
 * dispatcher. Each per-scheme parser splits the link the same way, first on '#' for the name, then
 * on '?' for query parameters, then the authority into credentials and host:port. A link that
 * fails validation or throws is skipped rather than failing the whole payload. The class holds no
 * mutable state; its regexes live in the companion object.
 */
package com.example.vpnservice.domain

import io.ktor.http.Parameters
import io.ktor.http.decodeURLPart
import io.ktor.http.decodeURLQueryComponent
import io.ktor.http.parseQueryString
import kotlin.io.encoding.Base64

@OptIn(kotlin.io.encoding.ExperimentalEncodingApi::class)
class SubscriptionParser {
    fun parse(rawPayload: String): Subscription {
        val decoded = decodeSubscriptionPayload(rawPayload)
        // Each link is parsed twice: once inside extractShareLinks to filter notices and once
        // here. Links that throw or return null (including vmess and trojan, which the regex
        // matches but parseLine does not handle) are dropped.
        val nodes = extractShareLinks(decoded).mapNotNull { line ->
            runCatching { parseLine(line) }.getOrNull()
        }
        return Subscription(
            rawBase64 = rawPayload,
            nodes = nodes
        )
    }

    fun shareLinks(rawPayload: String): List<String> {
        // Unlike parse, this keeps vmess and trojan links, because their parseLink result is null
        // and so never counts as a notice.
        return extractShareLinks(decodeSubscriptionPayload(rawPayload))
    }

    private fun extractShareLinks(text: String): List<String> {
        // The match runs until whitespace, a quote or '>', so links can be found inside HTML or
        // JSON text. Duplicates are removed after trimming, keeping the first occurrence.
        return SHARE_LINK_REGEX.findAll(text)
            .map { it.value.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .filterNot { link -> parseLink(link)?.isNotice() == true }
            .toList()
    }

    fun parseLink(link: String): ProxyNode? {
        return runCatching { parseLine(link.trim()) }.getOrNull()
    }

    /**
     * Schemes are matched case-insensitively. Any scheme not listed yields null.
     */
    private fun parseLine(line: String): ProxyNode? {
        return when {
            line.startsWith("vless://", ignoreCase = true) -> parseVless(line)
            line.startsWith("ss://", ignoreCase = true) -> parseShadowsocks(line)
            line.startsWith("hysteria2://", ignoreCase = true) ||
                line.startsWith("hy2://", ignoreCase = true) -> parseHysteria2(line)
            else -> null
        }
    }

    private fun parseVless(line: String): VlessNode? {
        // Removes the scheme in any case, as parseLine accepts it.
        val withoutScheme = line.substringAfter("://")
        val (mainAndQuery, fragment) = splitOnce(withoutScheme, "#")
        val name = fragment?.decodeURLQueryComponent() ?: "VLESS"
        val (authority, query) = splitOnce(mainAndQuery, "?")
        // The UUID is everything before the last '@'. Returns null when the '@' is missing or
        // leading, or host:port fails to parse.
        val (uuid, host, port) = parseVlessAuthority(authority) ?: return null
        if (uuid.isBlank()) return null
        // Only the first value of each repeated query key is kept; see paramsToMap.
        val params = query?.let { paramsToMap(parseQueryString(it)) } ?: emptyMap()

        return VlessNode(
            name = name,
            uuid = uuid,
            host = host,
            port = port,
            encryption = params["encryption"],
            security = params["security"],
            transport = params["type"],
            flow = params["flow"],
            sni = params["sni"],
            fingerprint = params["fp"],
            publicKey = params["pbk"],
            shortId = params["sid"],
            serviceName = params["serviceName"],
            alpn = params["alpn"],
            path = params["path"],
            hostHeader = params["host"],
            params = params
        )
    }

    private fun parseShadowsocks(line: String): ShadowsocksNode? {
        val withoutScheme = line.substringAfter("://")
        val (mainAndQuery, fragment) = splitOnce(withoutScheme, "#")
        val rawName = fragment?.decodeURLQueryComponent() ?: "Shadowsocks"
        val (body, query) = splitOnce(mainAndQuery, "?")
        val params = query?.let { paramsToMap(parseQueryString(it)) } ?: emptyMap()
        // default = null lets a missing '@' be told apart from an empty host part, which selects
        // the fully Base64-encoded form below.
        val (credentials, hostPort) = splitOnce(body, "@", default = null)
        // Three forms are accepted: no '@', where the whole body is Base64 of
        // method:password@host:port; an '@' with credentials that have no ':' after URL-decoding,
        // where they are Base64 of method:password; and otherwise plain method:password.
        val decoded = when {
            hostPort == null -> decodeBase64ToString(credentials)
            !credentials.decodeURLPart().contains(':') -> {
                runCatching { decodeBase64ToString(credentials.decodeURLPart()) }.getOrNull()
                    ?: return null
            }
            else -> credentials.decodeURLPart()
        }
        val (method, password, endpoint) = parseShadowsocksPayload(decoded, hostPort)
        if (method.isNullOrBlank() || password.isNullOrBlank()) return null
        val (host, port) = parseHostAndPort(endpoint) ?: return null

        return ShadowsocksNode(
            name = rawName,
            host = host,
            port = port,
            method = method,
            password = password,
            plugin = params["plugin"],
            pluginOpts = params["plugin-opts"],
            params = params
        )
    }

    private fun parseHysteria2(line: String): HysteriaNode? {
        val withoutScheme = line.substringAfter("://")
        val (mainAndQuery, fragment) = splitOnce(withoutScheme, "#")
        // A missing fragment comes back from splitOnce as "", so the blank check is what brings in
        // the default name.
        val name = fragment?.takeIf { it.isNotBlank() }?.decodeURLQueryComponent() ?: "Hysteria2"
        val (authority, query) = splitOnce(mainAndQuery, "?")
        val params = query?.let { paramsToMap(parseQueryString(it)) } ?: emptyMap()

        val atIndex = authority.lastIndexOf('@')
        // An index of 0 or -1 means the auth part is empty or absent, which is rejected.
        if (atIndex <= 0) return null

        // Splitting on the last '@' keeps an '@' inside the password.
        val auth = authority.substring(0, atIndex).decodeURLPart()
        val endpoint = authority.substring(atIndex + 1)
        // Drops any path after the host, as in host:443/.
        val hostPath = endpoint.substringBefore('/')
        val (host, portSpecRaw) = splitHostAndPortSpec(hostPath) ?: return null
        val portSpec = portSpecRaw?.takeIf { it.isNotBlank() } ?: DEFAULT_HYSTERIA_PORT
        // A spec like "20000-30000,40000" splits into ["20000","30000","40000"]. Only the first
        // entry, 20000, becomes the node's port and must be within 1..65535.
        val rawPortStrings = portSpec.split(',', '-')
        val firstPort = rawPortStrings.first().trim().toIntOrNull()
        if (firstPort == null || firstPort !in 1..65535) return null

        // A range or list in the authority is kept whole as hop ports. Otherwise the mport query
        // parameter is used if it is not blank.
        val hopPorts = when {
            portSpec.contains(',') || portSpec.contains('-') -> portSpec
            else -> params["mport"]?.takeIf { it.isNotBlank() }
        }

        // sni falls back to peer, and the pin falls back to pcs.
        val sni = params["sni"] ?: params["peer"]
        val pin = params["pinSHA256"] ?: params["pcs"]
        // "h3, ,h2" becomes ["h3","h2"]. A missing alpn gives an empty list.
        val alpn = params["alpn"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val allowInsecure = params["insecure"] == "1" ||
            params["insecure"].equals("true", ignoreCase = true)

        return HysteriaNode(
            name = name,
            host = host,
            port = firstPort,
            auth = auth,
            sni = sni?.takeIf { it.isNotBlank() },
            pinSha256 = pin?.takeIf { it.isNotBlank() },
            alpn = alpn,
            insecureRequested = allowInsecure,
            obfs = params["obfs"]?.takeIf { it.isNotBlank() },
            obfsPassword = params["obfs-password"]?.takeIf { it.isNotBlank() },
            hopPorts = hopPorts,
            finalMaskJson = params["fm"]?.takeIf { it.isNotBlank() },
            params = params
        )
    }

    /**
     * Unlike parseHostAndPort, the port part may be absent or be any text, such as a range.
     * "[::1]:20000-30000" gives ("::1","20000-30000"), and "host" alone gives ("host", null).
     */
    private fun splitHostAndPortSpec(hostPort: String): Pair<String, String?>? {
        val trimmed = hostPort.trim()
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            if (end <= 1) return null
            val host = trimmed.substring(1, end)
            val rest = trimmed.substring(end + 1)
            val portSpec = if (rest.startsWith(":")) rest.removePrefix(":") else null
            return host to portSpec
        }

        val colon = trimmed.lastIndexOf(':')
        if (colon == -1) {
            return if (trimmed.isBlank()) null else trimmed to null
        }

        val host = trimmed.substring(0, colon)
        if (host.isBlank()) return null
        return host to trimmed.substring(colon + 1)
    }

    private fun decodeSubscriptionPayload(value: String): String {
        // Strip a leading byte order mark before inspecting the payload
        var current = value.trim().removePrefix("\ufeff")
        // Decoding stops when share schemes show up, the text stops looking like Base64, decoding
        // fails, or a pass leaves the text unchanged. After three passes the current text is
        // returned as is.
        repeat(MAX_DECODE_PASSES) {
            if (looksLikeShareList(current)) return current
            if (!looksLikeBase64Blob(current)) return current

            val decoded = runCatching { decodeBase64ToString(current) }.getOrNull() ?: return current
            if (decoded == current) return current
            current = decoded.trim().removePrefix("\ufeff")
        }
        return current
    }

    private fun looksLikeShareList(text: String): Boolean {
        return SHARE_SCHEME_REGEX.containsMatchIn(text)
    }

    private fun looksLikeBase64Blob(text: String): Boolean {
        val compact = text.replace("\\s".toRegex(), "")
        // Fewer than 8 non-whitespace characters is never treated as Base64. Both standard and
        // URL-safe alphabets pass this check.
        if (compact.length < 8) return false
        return compact.all { ch ->
            ch.isLetterOrDigit() || ch in "+/=-_"
        }
    }

    private fun parseVlessAuthority(authority: String): Triple<String, String, Int>? {
        val atIndex = authority.lastIndexOf('@')
        // Both an empty UUID part and an empty endpoint after '@' are rejected.
        if (atIndex <= 0 || atIndex >= authority.lastIndex) return null

        val uuid = authority.substring(0, atIndex)
        val endpoint = authority.substring(atIndex + 1)

        val (host, port) = parseHostAndPort(endpoint) ?: return null
        return Triple(uuid, host, port)
    }

    private fun parseHostAndPort(hostPort: String): Pair<String, Int>? {
        val trimmed = hostPort.trim()
        if (trimmed.isEmpty()) return null

        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            // A bracketed host must be non-empty and followed directly by ':' and a port, so
            // "[::1]:443" gives ("::1", 443).
            if (end <= 1 || end + 1 >= trimmed.length || trimmed[end + 1] != ':') return null
            val host = trimmed.substring(1, end)
            val port = trimmed.substring(end + 2).toIntOrNull() ?: return null
            return host to port
        }

        val colon = trimmed.lastIndexOf(':')
        // The last ':' separates the port, so "a:b:80" gives host "a:b".
        if (colon <= 0 || colon >= trimmed.lastIndex) return null
        val host = trimmed.substring(0, colon)
        val port = trimmed.substring(colon + 1).toIntOrNull() ?: return null
        if (host.isBlank()) return null
        return host to port
    }

    private fun decodeBase64ToString(value: String): String {
        val normalized = value.replace("\\s".toRegex(), "")
        return try {
            // The standard alphabet is tried first. On failure, URL-safe '-' and '_' are mapped to
            // '+' and '/' and padding is added. For a 10-character input the padding is (4 - 10 %
            // 4) % 4 = 2. A second failure throws to the caller.
            Base64.Default.decode(normalized).decodeToString()
        } catch (_: Throwable) {
            val padding = (4 - normalized.length % 4) % 4
            val withPadding = normalized
                .replace('-', '+')
                .replace('_', '/') + "=".repeat(padding)
            Base64.Default.decode(withPadding).decodeToString()
        }
    }

    private fun paramsToMap(parameters: Parameters): Map<String, String> {
        // A key that has no values maps to an empty string.
        return parameters.entries().associate { (key, values) ->
            key to values.firstOrNull().orEmpty()
        }
    }

    private fun parseShadowsocksPayload(
        decoded: String,
        hostPort: String?
    ): Triple<String?, String?, String> {
        // Handles the all-in-one form: user info is split from the endpoint at the last '@', and
        // method from password at the first ':'.
        if (hostPort == null && decoded.contains("@")) {
            val auth = splitOnce(decoded.substring(0, decoded.lastIndexOf('@')), ":", null)
            return Triple(auth.first, auth.second, decoded.substring(decoded.lastIndexOf('@') + 1))
        }

        val firstColon = splitOnce(decoded, ":", null)
        return Triple(firstColon.first, firstColon.second, hostPort ?: "")
    }

    /**
     * With the default "", a missing delimiter yields an empty second half rather than null.
     * Callers that must detect absence pass null. The split is at the first occurrence, so "a#b#c"
     * gives ("a","b#c").
     */
    private fun splitOnce(value: String, delimiter: String, default: String? = ""): Pair<String, String?> {
        val index = value.indexOf(delimiter)
        if (index == -1) return value to default
        return value.substring(0, index) to value.substring(index + delimiter.length)
    }

    private companion object {
        const val MAX_DECODE_PASSES = 3
        const val DEFAULT_HYSTERIA_PORT = "443"

        /**
         * Used only to detect whether any share scheme is present, so decoding can stop.
         */
        val SHARE_SCHEME_REGEX = Regex(
            "(?:vless|ss|vmess|trojan|hysteria2|hy2)://",
            RegexOption.IGNORE_CASE
        )
        val SHARE_LINK_REGEX = Regex(
            "(?:vless|ss|vmess|trojan|hysteria2|hy2)://[^\\s'\">]+",
            RegexOption.IGNORE_CASE
        )
    }
}

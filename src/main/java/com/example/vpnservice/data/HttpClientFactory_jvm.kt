/*
 * Builds the shared Ktor client on the OkHttp engine, with default timeouts and a custom resolver
 * that is given both the system DNS and a public DNS-over-HTTPS resolver. The API override is read
 * once, while the engine is configured. When the override is present, an interceptor moves every
 * request whose URL starts with MobileApiConfig.BASE_URL onto that override and keeps the rest of
 * the URL.
 */
package com.example.vpnservice.data

import com.example.vpnservice.data.mobile.MobileApiConfig
import com.example.vpnservice.platform.NetworkTimeouts
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

fun createHttpClient(): HttpClient = HttpClient(OkHttp) {
    install(HttpTimeout) {
        connectTimeoutMillis = NetworkTimeouts.CONNECT_MS
        socketTimeoutMillis = NetworkTimeouts.SOCKET_MS
        requestTimeoutMillis = NetworkTimeouts.REQUEST_MS
    }
    engine {
        config {
            // The DoH lookups use their own client, which resolves the resolver's host with
            // OkHttp's default system DNS instead of the resolver being built here.
            val bootstrapClient = OkHttpClient.Builder().build()
            val dohDns = DnsOverHttps.Builder()
                .client(bootstrapClient)
                .url("https://dns.google/dns-query".toHttpUrl())
                .build()
            dns(FallbackDns(Dns.SYSTEM, dohDns))
            // Rewrites requests aimed at the default API base onto the configured override.
            apiOverride()?.let { (from, to) ->
                addInterceptor { chain ->
                    val current = chain.request().url.toString()
                    val request = if (current.startsWith(from)) {
                        val suffix = current.removePrefix(from)
                        chain.request().newBuilder()
                            .url("$to$suffix")
                            .build()
                    } else {
                        chain.request()
                    }
                    chain.proceed(request)
                }
            }
        }
    }
}

private fun apiOverride(): Pair<String, String>? {
    // Trailing slashes are dropped, and an unset, empty or slash-only value such as "/" gives
    // null, so no interceptor is added.
    val target = System.getenv("SPEEDFIX_API_URL")?.trimEnd('/')?.takeIf { it.isNotEmpty() }
        ?: return null
    return MobileApiConfig.BASE_URL to target
}

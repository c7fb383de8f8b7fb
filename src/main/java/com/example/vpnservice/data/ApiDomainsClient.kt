package com.example.vpnservice.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.takeFrom
import io.ktor.http.Url
import io.ktor.http.takeFrom
import java.io.IOException

/**
 * Joins [ApiDomains] to [client]: attaches the shared settings, sends every request aimed at
 * [ApiDomains.PRIMARY] to [ApiDomains.current], and when such a request cannot reach its host,
 * asks [ApiDomains.recover] and sends a copy once more if a domain to try is given. Other
 * requests pass untouched.
 */
fun installApiDomains(client: HttpClient): HttpClient {
    // The stored domain is attached before the interceptor goes in, so the first request already
    // uses it.
    ApiDomains.attach(createSettings())
    client.plugin(HttpSend).intercept { request ->
        val original = request.url.buildString()
        // This is judged on the URL as built, before any rewrite. Requests to other hosts are
        // never rewritten or retried.
        val isApi = request.url.host == ApiDomains.PRIMARY
        // On PRIMARY, rewrite is an identity: the request is then left as built.
        if (isApi && ApiDomains.current != ApiDomains.PRIMARY) {
            request.url.takeFrom(Url(ApiDomains.rewrite(original)))
        }
        try {
            execute(request)
        } catch (e: IOException) {
            // Only I/O failures are retried, and only once. When recover declines, the original
            // error is thrown.
            if (!isApi || !ApiDomains.recover(request.url.host)) throw e
            // The retry is rebuilt from the original URL, so it goes to the domain recover just
            // chose.
            val retry = HttpRequestBuilder().takeFrom(request)
            retry.url.takeFrom(Url(ApiDomains.rewrite(original)))
            execute(retry)
        }
    }
    return client
}

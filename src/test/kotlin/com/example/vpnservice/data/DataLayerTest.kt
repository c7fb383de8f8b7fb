/*
 * Tests two parts of the data layer without the real network. The first drives installApiDomains
 * through a replacement ApiDomains.net and a local HTTP server. The second checks how
 * QualityReportStore sorts latencies into buckets and builds a report. ApiDomains is process-wide,
 * so the first test swaps net and resets the domain before it builds the client, then restores
 * both in finally.
 */
package com.example.vpnservice.data

import com.example.vpnservice.data.mobile.MobileApiConfig
import com.example.vpnservice.data.mobile.QualityCell
import com.example.vpnservice.data.mobile.QualityNode
import com.example.vpnservice.data.mobile.QualityReportBody
import com.example.vpnservice.data.mobile.QualityReportStore
import com.example.vpnservice.data.mobile.QualitySample
import com.example.vpnservice.data.mobile.mobileJson
import com.russhwolf.settings.PropertiesSettings
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class DataLayerTest {

    @Test
    fun deadApiDomainIsReplacedFromTheReserveLinkAndTheRequestRetried() = runTest {
        // When APPDATA is unset, FileSettings keeps its files under user.home, so a fresh temp
        // folder keeps the settings written during this test out of the real home.
        if (System.getenv("APPDATA") == null) {
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
        }
        // The replacement domain is served on this machine: its requests are pointed here.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The body echoes the request's path and query, so each assertion shows which path the
            // final request reached and that its query was sent only once.
            createContext("/") { ex ->
                val body = ex.requestURI.toString().encodeToByteArray()
                // The exact length is declared first; closing the body then ends the exchange.
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            // The server was bound to port 0 so the system picks a free port, which is read back
            // later as server.address.port.
            start()
        }
        // Kept so finally can put it back, because net is shared by every test in the process.
        val realNet = ApiDomains.net
        // Cleared before the run and again in finally, so a domain chosen by another test neither
        // carries in nor leaks out.
        ApiDomains.reset()
        ApiDomains.net = object : ApiDomains.Net {
            // Every URL that names PRIMARY counts as dead and any other as alive.
            override suspend fun reachable(url: String) = ApiDomains.PRIMARY !in url
            // The reserve list holds one usable host and one entry that is not a URL, and the
            // assertions expect mirror.example to be picked.
            override suspend fun text(url: String) = """["https://mirror.example/", "no domain"]"""
        }
        try {
            val client = installApiDomains(HttpClient(OkHttp) {
                engine {
                    config {
                        // OkHttp sees each request after installApiDomains has rewritten it:
                        // requests for mirror.example go to the local server over plain http with
                        // their path and query kept, and all others pass as built.
                        addInterceptor { chain ->
                            val url = chain.request().url
                            chain.proceed(
                                if (url.host != "mirror.example") chain.request()
                                else chain.request().newBuilder()
                                    .url(url.newBuilder().scheme("http").host("127.0.0.1").port(server.address.port).build())
                                    .build()
                            )
                        }
                    }
                }
            })
            // PRIMARY does not resolve here, so the first attempt fails to connect.
            assertEquals("/api/mobile/v1/me?a=1", client.get(MobileApiConfig.BASE_URL + "/me?a=1").bodyAsText())
            // Recovery switched the shared current domain.
            assertEquals("mirror.example", ApiDomains.current)
            // It also saved the domain under api_domain in the shared settings.
            assertEquals("mirror.example", createSettings().getStringOrNull("api_domain"))
            // Later API requests go to the new domain at once, their query sent once.
            assertEquals("/api/mobile/v1/x?b=2", client.get(MobileApiConfig.BASE_URL + "/x?b=2").bodyAsText())
        } finally {
            ApiDomains.net = realNet
            ApiDomains.reset()
            server.stop(0)
        }
    }

    @Test
    fun qualityLatenciesAreCountedIntoBucketsOfTheReport() = runTest {
        // The clock is fixed at 7,300,000 ms with session "s1", and every sample is stamped
        // 7,265,000 ms.
        val store = QualityReportStore(PropertiesSettings(Properties()), { "s1" }, nowMs = { 7_300_000L })
        val node = QualityNode("vless", "203.0.113.5", 443, "A")
        // Bounds are inclusive: 100 goes to b[0], 101 to b[1], 1500 to b[4], 1501 lands above the
        // last bound in b[5], and null is a failure.
        for (latency in listOf(100L, 101L, 1500L, 1501L, null)) {
            store.record(QualitySample("wifi-1", "wifi", "", "", "", node, latency, 7_265_000L), store.epoch)
        }
        val report = store.nextReport(client = "1.0", model = "PC", os = "Windows")!!
        val hour = mobileJson.decodeFromString(QualityReportBody.serializer(), report.json)
            .networks.getValue("wifi-1").hours.single()
        // 7,265,000 ms is 7,265 s, and its hour starts at 7,265 − 65 = 7,200 s.
        assertEquals(7_200L, hour.h)
        // Up to 100 ms, up to 200, 400, 800, 1500, above; a null latency is a failure.
        assertEquals(QualityCell(n = 5, fail = 1, b = listOf(1, 1, 0, 0, 1, 1)), hour.ping.values.single())
        // tests counts all five attempts, including the failed one.
        assertEquals(5, report.tests)
        // With nothing new recorded, a second call hands back the very same report object.
        assertTrue(store.nextReport("1.0", "PC", "Windows") === report)
    }
}

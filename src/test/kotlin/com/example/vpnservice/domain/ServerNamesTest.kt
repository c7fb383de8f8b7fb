/*
 * Checks the helpers that read meaning from server display names: the country or route group taken
 * from flag emoji, the Russian route kind, the status markers at the end of a name, the saved key
 * that finds a server again after a refresh, and the per-server connection history. Most cases
 * build nodes through hy(), so only the name changes between them, and the refresh case then
 * alters host or port with copy().
 */
package com.example.vpnservice.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ServerNamesTest {
    /**
     * Every field but the name is fixed (host hy.example.com, port 443, the rest empty, null or
     * false), so each result depends on the name alone.
     */
    private fun hy(name: String) = HysteriaNode(
        name, "hy.example.com", 443, "a", null, null, emptyList(), false, null, null, null, null, emptyMap(),
    )

    @Test
    fun `country groups and route flags come from the name's flags`() {
        assertEquals("DE", ServerCountry.groupOf("🇩🇪 Berlin"))
        assertEquals("RU", ServerCountry.groupOf("🇷🇺 Moscow"))
        // A flag, arrow, flag name gives the route group "RU>DE", which countries() splits back
        // into its two codes below.
        assertEquals("RU>DE", ServerCountry.groupOf("🇷🇺→🇩🇪 Bridge"))
        // Two flags with no arrow between them are not a route: the group is the first flag's
        // country.
        assertEquals("DE", ServerCountry.groupOf("🇩🇪🇷🇺 Reverse"))
        // "БС" as a separate word gives WHITELIST, while the longer word "БСК" leaves the flag's
        // country as the group.
        assertEquals(ServerCountry.WHITELIST, ServerCountry.groupOf("🇷🇺 БС Moscow"))
        assertEquals("RU", ServerCountry.groupOf("🇷🇺 БСК"))
        assertEquals(ServerCountry.NONE, ServerCountry.groupOf("Plain"))
        assertEquals(listOf("RU", "DE"), ServerCountry.countries("RU>DE"))
        assertEquals(emptyList(), ServerCountry.countries(ServerCountry.DISCORD))

        // One name can put a node in several groups: this TikTok name belongs to DISCORD and
        // TIKTOK as well as to its flag's country.
        assertTrue(ServerCountry.belongsTo(hy("🇩🇪 TikTok"), ServerCountry.DISCORD))
        assertTrue(ServerCountry.belongsTo(hy("🇩🇪 TikTok"), ServerCountry.TIKTOK))
        assertTrue(ServerCountry.belongsTo(hy("🇩🇪 TikTok"), "DE"))
        // belongsTo also takes a bare name string instead of a node.
        assertFalse(ServerCountry.belongsTo("🇩🇪 Berlin", ServerCountry.DISCORD))

        // Only RU flags give Russian, RU before another flag gives Bridge, and the reverse order
        // or an empty name gives None.
        assertEquals(RussianRoute.Russian, RussianRoute.of("🇷🇺 Moscow 🇷🇺"))
        assertEquals(RussianRoute.Bridge, RussianRoute.of("🇷🇺 → 🇳🇱"))
        assertEquals(RussianRoute.None, RussianRoute.of("🇳🇱 → 🇷🇺"))
        assertEquals(RussianRoute.None, RussianRoute.of(""))
    }

    @Test
    fun `flags pair only adjacent regional indicators`() {
        // A lone indicator is skipped; three in a row give one flag.
        assertEquals(listOf("DE"), RussianRoute.flags("\uD83C\uDDF7 x 🇩🇪"))
        assertEquals(listOf("RU"), RussianRoute.flags("🇷🇺\uD83C\uDDE9"))
        // A low surrogate before a high surrogate forms no regional indicator, so no flag is read.
        assertEquals(emptyList(), RussianRoute.flags("\uDDF7\uD83C"))
    }

    @Test
    fun `markers are read from the end of the name only`() {
        // Trailing spaces are skipped and several markers are read in one pass; with two load
        // circles the result is High.
        val (m, base) = ServerMarkers.parse("Berlin 🔥 🟢🔴 ❗️ ")
        assertEquals(ServerMarkers(ServerLoad.High, maybeBlocked = true, recommended = true), m)
        assertEquals("Berlin", base)
        // A marker at the start of the name stays part of the name.
        assertEquals(ServerMarkers() to "🔥 Paris", ServerMarkers.parse("🔥 Paris"))
        // When the whole name is a marker, the marker is read but the base name keeps it, so the
        // name is never emptied.
        assertEquals(ServerMarkers(recommended = true) to "🔥", ServerMarkers.parse("🔥"))
        // A marker joined into an emoji sequence belongs to the name.
        val fireHeart = "Love \u2764\uFE0F\u200D\uD83D\uDD25"
        assertEquals(ServerMarkers() to fireHeart, ServerMarkers.parse(fireHeart))
        // The node's markers property gives the same result as parse.
        assertEquals(ServerLoad.Medium, hy("A 🟡").markers.load)
    }

    @Test
    fun `a saved server is found again after the list is refreshed`() {
        val old = listOf(hy("DE: Berlin 🟢"), hy("Paris"))
        val saved = ServerKey.from(old[0])
        val refreshed = listOf(hy("Paris").copy(host = "new.example.com"), hy("DE: Berlin 🔴").copy(port = 8443))
        val keys = refreshed.map(ServerKey::from)
        val names = refreshed.map { it.name }

        // The port changed, so the saved key no longer matches exactly; the match falls back to
        // the name, which still finds index 1 though its load marker changed from 🟢 to 🔴.
        assertEquals(1, ServerKey.resolveIndex(keys, saved, names))
        assertEquals(0, ServerKey.resolveIndex(keys, ServerKey.from(refreshed[0]), emptyList()))
        // A plain string in host:port:name form resolves by its name even when its host is gone.
        assertEquals(0, ServerKey.resolveIndex(keys, "old.example.com:443:Paris", names))
        // Without the names list there is no fallback, so a key that no longer matches gives null.
        assertNull(ServerKey.resolveIndex(keys, saved, emptyList()))
        assertNull(ServerKey.resolveIndex(keys, null, names))
        // The name is only taken after a numeric port with a host in front of it.
        assertNull(ServerKey.resolveIndex(keys, ":443:Paris", names))
        assertNull(ServerKey.resolveIndex(keys, "host:web:Paris", names))
    }

    @Test
    fun `connection history adds session time per server and keeps the most recent`() {
        val history = ConnectionHistory(maxServers = 2)
        // onServer returns false only when nothing changed, as for a second report of the server
        // already open.
        assertTrue(history.onServer("a", 1_000))
        assertFalse(history.onServer("a", 1_500))
        assertTrue(history.onServer("b", 5_000))
        // b opened at 5,000 and closed at 4,000; the negative span adds 0, so b's total stays 0.
        assertTrue(history.onServer(null, 4_000)) // clock went back: nothing added
        assertTrue(history.onServer("a", 6_000))
        assertTrue(history.onServer(null, 7_000))
        // a's total is 4,000 (1,000 to 5,000) plus 1,000 (6,000 to 7,000), giving 5,000 over 2
        // sessions.
        assertEquals(
            listOf(ServerConnections("a", 2, 1_000, 6_000, 5_000), ServerConnections("b", 1, 5_000, 5_000, 0)),
            history.entries,
        )
        // With maxServers 2, adding c drops b, the least recently used; entries run most recent
        // first.
        history.onServer("c", 8_000)
        assertEquals(listOf("c", "a"), history.entries.map { it.key })

        val restored = ConnectionHistory(history.entries)
        assertTrue(restored.onServer("c", 9_000)) // an entry restored from storage has no open interval
        restored.onServer(null, 10_000)
        // c had 1 session at 8,000; the restored run adds only 9,000 to 10,000, so the count is 2
        // and the total 1,000.
        assertEquals(ServerConnections("c", 2, 8_000, 9_000, 1_000), restored.entries.first())
    }
}

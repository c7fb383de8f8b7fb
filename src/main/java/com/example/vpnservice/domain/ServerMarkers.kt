package com.example.vpnservice.domain

/**
 * Unicode markers at the end of server names, parsed into fields.
 */
data class ServerMarkers(
    val load: ServerLoad? = null,
    /** ❗, ❕ — the server may be blocked. */
    val maybeBlocked: Boolean = false,
    /** 🔥 — recommended server. */
    val recommended: Boolean = false,
) {
    companion object {
        private const val GREEN = 0x1F7E2             // 🟢
        private const val YELLOW = 0x1F7E1            // 🟡
        private const val ORANGE = 0x1F7E0            // 🟠
        private const val RED = 0x1F534               // 🔴
        private const val EXCLAMATION = 0x2757        // ❗
        private const val WHITE_EXCLAMATION = 0x2755  // ❕
        private const val FIRE = 0x1F525              // 🔥
        private const val VARIATION_SELECTOR = 0xFE0F // in "❗️", not part of the name
        private const val ZERO_WIDTH_JOINER = 0x200D // emoji sequence (🏳️‍🌈) — not a trailing marker
        private const val NBSP = 0xA0

        /**
         * Parses trailing markers from [name].
         *
         * Returns them and the name without the tail. Only the tail is cut — the
         * same marker in the middle of a name stays in place. Steps back as long
         * as the tail, minus spaces, is made of marker code points; a ZWJ joiner
         * right before a code point means it belongs to an emoji sequence, so the
         * scan stops there. If nothing is left after cutting, the whole name is kept.
         */
        fun parse(name: String): Pair<ServerMarkers, String> {
            var maybeBlocked = false
            var recommended = false
            var load: ServerLoad? = null
            var end = name.length      // where the tail starts
            var i = name.length        // scanning position
            scan@ while (i > 0) {
                var (cp, before) = codePointBefore(name, i)
                // Spaces and NBSP inside or before the tail are skipped, but only a marker moves
                // [end], so trailing spaces alone are trimmed, not counted as markers.
                if (cp == ' '.code || cp == NBSP) {
                    i = before
                    continue@scan
                }
                // on "❗️" the variation selector goes first — skip it
                if (cp == VARIATION_SELECTOR && before > 0) {
                    val (base, beforeBase) = codePointBefore(name, before)
                    cp = base
                    before = beforeBase
                }
                // A ZWJ before the code point marks it as part of a joined emoji sequence, so the
                // scan stops and the sequence stays in the name.
                if (before > 0 && codePointBefore(name, before).first == ZERO_WIDTH_JOINER) break@scan
                when (cp) {
                    EXCLAMATION, WHITE_EXCLAMATION -> maybeBlocked = true
                    FIRE -> recommended = true
                    // The first marker seen while scanning backwards wins, so in "A 🟢🔴" the
                    // rightmost 🔴 sets High.
                    RED -> load = load ?: ServerLoad.High
                    ORANGE, YELLOW -> load = load ?: ServerLoad.Medium
                    GREEN -> load = load ?: ServerLoad.Low
                    else -> break@scan
                }
                i = before
                end = before
            }
            // A name made only of markers keeps the full original text instead of becoming empty.
            return ServerMarkers(load, maybeBlocked, recommended) to
                name.substring(0, end).trimEnd().ifEmpty { name }
        }

        /** Code point before [end] and the scan position before it. */
        private fun codePointBefore(text: String, end: Int): Pair<Int, Int> {
            val last = text[end - 1]
            // An unpaired surrogate is returned as its own code unit, which no marker matches, so
            // the scan ends there.
            return if (last.isLowSurrogate() && end >= 2 && text[end - 2].isHighSurrogate()) {
                // Standard UTF-16 surrogate decoding: D83D DFE2 gives 0x10000 + (0x3D shl 10) +
                // 0x3E2 = 0x1F7E2.
                val cp = 0x10000 + ((text[end - 2].code - 0xD800) shl 10) + (last.code - 0xDC00)
                cp to (end - 2)
            } else {
                last.code to (end - 1)
            }
        }
    }
}

package com.example.vpnservice.domain

/**
 * Классификация bridge-ноды по флагам в её имени:
 *  - первый флаг RU и все флаги RU → [Russian];
 *  - первый флаг RU, но есть и другие флаги → [Bridge];
 *  - флагов нет или первый флаг не RU → [None].
 */
enum class RussianRoute {
    Bridge,
    Russian,
    None;

    companion object {
        const val RU = "RU"
        private const val REGIONAL_A = 0x1F1E6
        private const val REGIONAL_Z = 0x1F1FF

        /** Dispatch по первому флагу в bridge name. Пустой/без-флага → None. */
        fun of(name: String): RussianRoute {
            // Only complete indicator pairs count, so a lone indicator letter does not make a
            // flag.
            val flags = flags(name)
            // The first flag decides the result, so a name that starts with a non-RU flag is None
            // even if it contains RU later.
            if (flags.isEmpty() || flags.first() != RU) return None
            return if (flags.any { it != RU }) Bridge else Russian
        }

        /**
         * Parse regional-indicator flag pairs ("\uD83C\uDDF7\uD83C\uDDFA" = RU) из
         * bridge.name. Surrogate-pair walk: regional-indicator codepoints
         * U+1F1E6..U+1F1FF лежат в UTF-16 как (HIGH D83C, LOW DDE6..DDFF).
         */
        internal fun flags(text: String): List<String> {
            // Extract ISO-letter per indicator character (null если не
            // regional-indicator). Потом собираем pairs.
            val letters: MutableList<Char?> = mutableListOf()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                val next = text.getOrNull(i + 1)
                if (c.isHighSurrogate() && next != null && next.isLowSurrogate()) {
                    // Standard UTF-16 decode. For example D83C plus DDF7 gives 0x1F1F7, which maps
                    // to 'R'.
                    val cp = ((c.code - 0xD800) shl 10) + (next.code - 0xDC00) + 0x10000
                    // A supplementary character that is not a regional indicator adds null, which
                    // breaks the pairing just as a BMP character does.
                    letters += if (cp in REGIONAL_A..REGIONAL_Z) ('A' + (cp - REGIONAL_A)) else null
                    i += 2
                } else {
                    // A lone or unpaired surrogate also lands here and advances by one.
                    letters += null
                    i += 1
                }
            }
            // Pair up consecutive non-null indicators → flags; одиночные буквы пропускаются.
            val result = mutableListOf<String>()
            var j = 0
            // Greedy left-to-right pairing. Three consecutive indicators yield one flag, and the
            // third letter is dropped because no partner follows it.
            while (j < letters.size - 1) {
                val a = letters[j]
                val b = letters[j + 1]
                if (a != null && b != null) {
                    result += "$a$b"
                    j += 2
                } else {
                    j += 1
                }
            }
            return result
        }
    }
}

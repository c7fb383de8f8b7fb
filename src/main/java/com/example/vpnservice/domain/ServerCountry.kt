package com.example.vpnservice.domain

/**
 * Extracts the server country (or country group) from a raw subscription name.
 *
 * Detection delegates to [RussianRoute.flags]; this only adds the whitelist
 * marker on top. The result is a group key: a single country code like "DE",
 * plain "RU", a "RU>XX" bridge for a Russian name that also names another
 * country, [WHITELIST], or [NONE].
 */
object ServerCountry {

    /** No group detected — the server stays in the unsorted list, no section header. */
    const val NONE = ""

    /** Whitelist servers — names carrying the "БС" mark. */
    const val WHITELIST = "WL"

    /** Extra chip groups — assigned on top of the country group. */
    const val TIKTOK = "@tiktok"
    const val GEMINI = "@gemini"
    /** Group of Hysteria/Hysteria2 nodes. */
    const val DISCORD = "@discord"

    /** Extra groups order. */
    val EXTRA_GROUPS = listOf(TIKTOK, GEMINI, DISCORD)

    /** Separator between the countries of a bridge group key ("RU>DE"). */
    const val BRIDGE = '>'

    /** The bare Cyrillic БС as its own word, not glued to other letters/digits. */
    private val whitelistMark = Regex("""(?<![\p{L}\d])БС(?![\p{L}\d])""")

    /**
     * Extra group membership by name alone: tiktok/gemini are matched in the name; [hysteria]
     * adds [DISCORD] for Hysteria/Hysteria2 nodes.
     */
    fun extraGroupsOf(name: String, hysteria: Boolean = false): List<String> = buildList {
        // Extra groups are independent of the country group and of each other; one name can yield
        // several, always in EXTRA_GROUPS order.
        if (name.contains("tiktok", ignoreCase = true)) add(TIKTOK)
        if (name.contains("gemini", ignoreCase = true)) add(GEMINI)
        if (hysteria) add(DISCORD)
    }

    /**
     * Pure predicate "does this name belong to the [group] section" for filters and counts:
     * the main country group OR an extra group.
     */
    fun belongsTo(name: String, group: String, hysteria: Boolean = false): Boolean =
        groupOf(name) == group || group in extraGroupsOf(name, hysteria)

    /** [belongsTo] for a node: a Hysteria node also belongs to [DISCORD]. */
    fun belongsTo(node: ProxyNode, group: String): Boolean =
        belongsTo(node.name, group, node is HysteriaNode)

    /** Group key for [name], or [NONE]. */
    fun groupOf(name: String): String {
        // The whitelist mark wins over any country flags, so a "БС" server never appears under a
        // country section.
        if (name.contains(whitelistMark)) return WHITELIST
        val codes = RussianRoute.flags(name)
        val first = codes.firstOrNull() ?: return NONE
        // A Russian name with another country yields the combined group "RU>..." with the
        // first non-Russian country, otherwise plain "RU".
        if (first == "RU") codes.firstOrNull { it != "RU" }?.let { return "RU>$it" }
        // Anything else is the first detected code as is, so a name led by a foreign flag stays in
        // that country's group even if it also names RU.
        return first
    }

    /** Country codes of a group key: "RU>DE" → ["RU","DE"], "DE" → ["DE"], "WL" → []. */
    fun countries(group: String): List<String> =
        if (group == NONE || group == WHITELIST || group in EXTRA_GROUPS) emptyList()
        else group.split(BRIDGE)
}

/*
 * Holds the fixed set of routing filters a user can turn on, plus the ids enabled by default.
 * RoutingRulesBuilder.buildRules keeps only the entries whose id is in the enabled set. It then
 * splits them by type into geoip matchers for an "ip" rule and geosite matchers for a "domain"
 * rule. Ids that are not in this list are dropped without error.
 */
package com.example.vpnservice.domain

/**
 * A singleton, so every caller sees the same list. Its entry order is the order in which matchers
 * appear inside each generated rule array.
 */
object RoutingFilterCatalog {
    /**
     * Ids must be unique and distinct from each other. Matchers are put between double quotes with
     * no escaping, so they must not contain quotes. The id and matcher do not always match:
     * geosite-ru-blocked-community maps to geosite:antifilter-download-community. The builder
     * finds the ads entry by a matcher containing "category-ads-all". That entry goes into a block
     * rule instead of the proxy rule, so renaming its matcher changes routing.
     */
    val filters: List<RoutingFilter> = listOf(
        RoutingFilter(
            id = "ru-blocked",
            labelKey = "filter_ru_blocked",
            descriptionKey = "filter_ru_blocked_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:ru-blocked"
        ),
        RoutingFilter(
            id = "ru-blocked-community",
            labelKey = "filter_ru_blocked_community",
            descriptionKey = "filter_ru_blocked_community_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:ru-blocked-community"
        ),
        RoutingFilter(
            id = "re-filter",
            labelKey = "filter_re_filter",
            descriptionKey = "filter_re_filter_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:re-filter"
        ),
        RoutingFilter(
            id = "geoip-telegram",
            labelKey = "filter_geoip_telegram",
            descriptionKey = "filter_geoip_telegram_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:telegram"
        ),
        RoutingFilter(
            id = "geoip-google",
            labelKey = "filter_geoip_google",
            descriptionKey = "filter_geoip_google_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:google"
        ),
        RoutingFilter(
            id = "geoip-cloudflare",
            labelKey = "filter_geoip_cloudflare",
            descriptionKey = "filter_geoip_cloudflare_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:cloudflare"
        ),
        RoutingFilter(
            id = "geoip-yandex",
            labelKey = "filter_geoip_yandex",
            descriptionKey = "filter_geoip_yandex_desc",
            type = RoutingFilterType.GEOIP,
            matcher = "geoip:yandex"
        ),
        RoutingFilter(
            id = "geosite-ru-blocked",
            labelKey = "filter_geosite_ru_blocked",
            descriptionKey = "filter_geosite_ru_blocked_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:ru-blocked"
        ),
        RoutingFilter(
            id = "geosite-ru-blocked-community",
            labelKey = "filter_geosite_ru_blocked_community",
            descriptionKey = "filter_geosite_ru_blocked_community_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:antifilter-download-community"
        ),
        RoutingFilter(
            id = "geosite-refilter",
            labelKey = "filter_geosite_refilter",
            descriptionKey = "filter_geosite_refilter_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:refilter"
        ),
        RoutingFilter(
            id = "geosite-google",
            labelKey = "filter_geosite_google",
            descriptionKey = "filter_geosite_google_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:google"
        ),
        RoutingFilter(
            id = "geosite-youtube",
            labelKey = "filter_geosite_youtube",
            descriptionKey = "filter_geosite_youtube_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:youtube"
        ),
        RoutingFilter(
            id = "geosite-discord",
            labelKey = "filter_geosite_discord",
            descriptionKey = "filter_geosite_discord_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:discord"
        ),
        RoutingFilter(
            id = "geosite-telegram",
            labelKey = "filter_geosite_telegram",
            descriptionKey = "filter_geosite_telegram_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:telegram"
        ),
        RoutingFilter(
            id = "geosite-category-ads",
            labelKey = "filter_geosite_ads",
            descriptionKey = "filter_geosite_ads_desc",
            type = RoutingFilterType.GEOSITE,
            matcher = "geosite:category-ads-all"
        )
    )

    /**
     * Both ids exist in filters above. In ONLY_BLOCKED mode this set yields, in order: app-domain
     * proxy, bittorrent direct, and private direct. These are followed by proxy for ip
     * "geoip:ru-blocked", proxy for domain "geosite:ru-blocked", and then a direct fallback.
     */
    fun defaultEnabledIds(): Set<String> = setOf("ru-blocked", "geosite-ru-blocked")
}

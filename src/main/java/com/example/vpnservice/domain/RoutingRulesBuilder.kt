package com.example.vpnservice.domain

/**
 * Строит секцию "routing.rules" для Xray config.json из текущих настроек маршрутизации.
 *
 * Порядок правил важен: первое совпавшее правило побеждает.
 *
 * Порядок правил:
 *   1. proxy для доменов приложения и хостов мониторинга
 *   2. direct для BitTorrent
 *   3. block для geosite:category-ads-all (если выбран этот фильтр)
 *   4. direct для private IP/доменов
 *   5. direct для geoip:ru / geosite:ru-available-only-inside (только [RoutingMode.ALL_EXCEPT_RU])
 *   6. proxy для выбранных geoip/geosite
 *   7. fallback для port 0-65535: direct в [RoutingMode.ONLY_BLOCKED], proxy в [RoutingMode.ALL_EXCEPT_RU]
 *
 * В [RoutingMode.ONLY_BLOCKED] без выбранных фильтров возвращается только правило 1.
 */
class RoutingRulesBuilder {

    /**
     * Returns comma-joined rule objects without the enclosing array brackets, so the caller must
     * wrap them. Unknown ids are ignored; ALL_EXCEPT_RU with no filters still emits direct,
     * private, RU and proxy fallback rules.
     */
    fun buildRules(mode: RoutingMode, enabledFilterIds: Set<String>): String {
        // Early exit keeps the output to a single proxy rule for app and monitor hosts. No
        // BitTorrent, private or fallback rules are emitted in this case.
        if (enabledFilterIds.isEmpty() && mode == RoutingMode.ONLY_BLOCKED) {
            return APP_DOMAINS_RULE
        }

        val enabledFilters = RoutingFilterCatalog.filters
            .filter { enabledFilterIds.contains(it.id) }

        val geoipMatchers = enabledFilters
            .filter { it.type == RoutingFilterType.GEOIP }
            .map { "\"${it.matcher}\"" }

        val geositeMatchers = enabledFilters
            .filter { it.type == RoutingFilterType.GEOSITE }
            .map { "\"${it.matcher}\"" }

        val rules = mutableListOf<String>()

        // Правило 0: всегда proxy для доменов нашего приложения.
        // Даже если RU-фильтр отключён, эти хосты должны ходить через VPN.
        rules += APP_DOMAINS_RULE

        // Правило 1: всегда direct для BitTorrent.
        rules += """
            {
              "type": "field",
              "outboundTag": "direct",
              "protocol": ["bittorrent"]
            }
        """.trimIndent()

        // Правило 2: блокируем рекламные домены, если выбран фильтр category-ads-all.
        if (geositeMatchers.any { it.contains("category-ads-all") }) {
            // The block rule must precede the proxy rules; otherwise an ads domain also listed
            // elsewhere would be proxied first.
            rules += """
                {
                  "type": "field",
                  "outboundTag": "block",
                  "domain": ["geosite:category-ads-all"]
                }
            """.trimIndent()
        }

        // Правило 3: всегда direct для приватных IP/доменов — localhost и LAN
        // не должны ходить через VPN.
        rules += """
            {
              "type": "field",
              "outboundTag": "direct",
              "ip": ["geoip:private"]
            },
            {
              "type": "field",
              "outboundTag": "direct",
              "domain": ["geosite:private"]
            }
        """.trimIndent()

        // Правило 4 (только для ALL_EXCEPT_RU): РФ-домены/IP идут direct
        // до выбранных фильтров и fallback в proxy.
        if (mode == RoutingMode.ALL_EXCEPT_RU) {
            // Placed before the selected filters, so an RU IP that also matches a selected geoip
            // filter still goes direct in this mode.
            rules += """
                {
                  "type": "field",
                  "outboundTag": "direct",
                  "ip": ["geoip:ru"]
                },
                {
                  "type": "field",
                  "outboundTag": "direct",
                  "domain": ["geosite:ru-available-only-inside"]
                }
            """.trimIndent()
        }

        // Правило 5: выбранные пользователем фильтры идут через proxy
        // (category-ads-all обрабатывается правилом 2 и сюда не попадает).
        if (geoipMatchers.isNotEmpty()) {
            // Matchers are already quoted, so joining them with ", " gives a valid JSON array, for
            // example ["geoip:ru-blocked", "geoip:telegram"].
            rules += """
                {
                  "type": "field",
                  "outboundTag": "proxy",
                  "ip": [${geoipMatchers.joinToString(", ")}]
                }
            """.trimIndent()
        }

        if (geositeMatchers.isNotEmpty()) {
            // The ads matcher is removed here because the block rule already handles it. If ads is
            // the only geosite filter, no domain proxy rule is added.
            val domainMatchers = geositeMatchers.filterNot { it.contains("category-ads-all") }
            if (domainMatchers.isNotEmpty()) {
                rules += """
                    {
                      "type": "field",
                      "outboundTag": "proxy",
                      "domain": [${domainMatchers.joinToString(", ")}]
                    }
                """.trimIndent()
            }
        }

        // Фоллбэк: в ONLY_BLOCKED всё остальное идёт direct, в ALL_EXCEPT_RU — через proxy.
        if (mode == RoutingMode.ONLY_BLOCKED) {
            // This rule matches every port, so any rule appended after it can never match.
            rules += """
                {
                  "type": "field",
                  "outboundTag": "direct",
                  "port": "0-65535"
                }
            """.trimIndent()
        } else {
            rules += """
                {
                  "type": "field",
                  "outboundTag": "proxy",
                  "port": "0-65535"
                }
            """.trimIndent()
        }

        // Each element may itself hold two objects joined by a comma, which is why elements are
        // joined with ",\n" rather than wrapped individually.
        return rules.joinToString(",\n")
    }

    companion object {
        /** Список доменов нашего приложения, которые всегда идут через proxy. */
        val APP_DOMAINS = listOf(
            "domain:vpn-app.example",
            "domain:vpn-app-alt.example",
            "domain:vpn-app-short.example"
        )

        /**
         * Внешние хосты для мониторинга доступности VPN — всегда идут
         * через proxy (точное совпадение "full:").
         */
        val MONITOR_HOSTS = listOf(
            "www.gstatic.com",
            "speed.cloudflare.com"
        )

        private val APP_DOMAINS_RULE: String = run {
            val all = APP_DOMAINS + MONITOR_HOSTS.map { "full:$it" }
            val formatted = all.joinToString(", ") { "\"$it\"" }
            """
            {
              "type": "field",
              "outboundTag": "proxy",
              "domain": [$formatted]
            }
        """.trimIndent()
        }
    }
}

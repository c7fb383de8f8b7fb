package com.example.vpnservice.domain

/**
 * Режимы маршрутизации Xray geo-rule.
 *
 * - [ONLY_BLOCKED] — РФ-согласно: только выбранные geoip/geosite идут через proxy,
 *   локальная сеть и приватные адреса идут direct, остальной трафик (включая всё РФ) идёт direct.
 * - [ALL_EXCEPT_RU] — весь international трафик через proxy; РФ-домены/IP — direct.
 */
enum class RoutingMode {
    /**
     * With no enabled filters this mode yields only the app-domain rule.
     */
    ONLY_BLOCKED,
    ALL_EXCEPT_RU
}

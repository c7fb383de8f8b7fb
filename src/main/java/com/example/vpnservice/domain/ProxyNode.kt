package com.example.vpnservice.domain

/**
 * Сервер прокси из подписки.
 */
sealed interface ProxyNode {
    /** Отображаемое имя сервера. */
    val name: String
    /** Хост сервера. */
    val host: String
    /** Порт сервера. */
    val port: Int
}

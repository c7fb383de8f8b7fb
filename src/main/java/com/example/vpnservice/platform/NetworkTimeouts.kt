package com.example.vpnservice.platform

/**
 * Таймауты сетевых вызовов (мс). Единый источник значений для HTTP —
 * connect/socket/request и загрузки подписки.
 */
object NetworkTimeouts {
    /** Установление соединения HTTP (мс). */
    const val CONNECT_MS: Long = 10_000

    /** Таймаут чтения сокета HTTP (мс). */
    const val SOCKET_MS: Long = 10_000

    /** Полный таймаут HTTP-запроса (мс). */
    const val REQUEST_MS: Long = 10_000

    /** Таймаут загрузки подписки (мс); больше [REQUEST_MS]. */
    const val SUBSCRIPTION_LOAD_MS: Long = 30_000
}

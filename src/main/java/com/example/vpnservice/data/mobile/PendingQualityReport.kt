package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Отчёт о качестве соединения, ожидающий отправки.
 *
 * [id] — идентификатор отчёта.
 */
@Serializable
data class PendingQualityReport(
    val id: String,
    /** Уже собранное JSON-тело отчёта. */
    val json: String,
    val tests: Int,
    /** Время разрыва в миллисекундах; 0, если не задано. */
    val cutAtMs: Long = 0L,
    /** Число отказов при отправке этого отчёта. */
    val refusals: Int = 0
)

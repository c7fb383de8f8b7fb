package com.example.vpnservice.presentation

import com.example.vpnservice.data.mobile.SubscriptionInfo
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Counts from the fetch moment, not from now, so a stale fetch is not extended. Null when
 * secondsLeft is null. Example: fetchedAtMs 1_000 with secondsLeft 60 gives 61_000.
 */
internal fun SubscriptionInfo.expiresAtMs(fetchedAtMs: Long): Long? =
    secondsLeft?.let { fetchedAtMs + it * 1000 }

/**
 * Изменилась ли подписка по сравнению с [before]: статус активности, срок
 * или признак пробного периода. Без предыдущей — изменилась, если активна.
 */
internal fun SubscriptionInfo.differsFrom(before: SubscriptionInfo?): Boolean =
    if (before == null) active
    else active != before.active || expiresAt != before.expiresAt || isTrial != before.isTrial

/** Текущие миллисекунды Unix-эпохи. */
@OptIn(ExperimentalTime::class)
fun systemNowMs(): Long = Clock.System.now().toEpochMilliseconds()

/** Случайный UUID в виде строки. */
@OptIn(ExperimentalUuidApi::class)
fun randomUuid(): String = Uuid.random().toString()

package com.example.vpnservice.data.mobile

import kotlin.time.Clock

/**
 * Wall-clock time in epoch milliseconds, the unit used for stored expiry times.
 */
fun systemNowMs(): Long = Clock.System.now().toEpochMilliseconds()

/*
 * Wraps a Flow or StateFlow in CommonFlow or CommonStateFlow; Java sees these as static methods of
 * CommonFlowKt.
 */
@file:JvmName("CommonFlowKt")

package com.example.vpnservice.presentation.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

fun <T> Flow<T>.asCommonFlow() = CommonFlow(this)

fun<T> StateFlow<T>.asCommonStateFlow() = CommonStateFlow(this)

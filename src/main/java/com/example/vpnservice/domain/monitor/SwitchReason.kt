/*
 * Gives the reason a SwitchEvent carries: ServerDown, ServerSlow or UserRequest.
 */
package com.example.vpnservice.domain.monitor

enum class SwitchReason { ServerDown, ServerSlow, UserRequest }

/*
 * Tells whether a switch was started by the user or the monitor.
 */
package com.example.vpnservice.domain.monitor

enum class SwitchOrigin { User, Monitor }

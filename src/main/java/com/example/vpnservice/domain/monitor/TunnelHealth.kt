/*
 * Five tunnel health states: Unknown, Healthy, Slow, Suspect and Down.
 */
package com.example.vpnservice.domain.monitor

enum class TunnelHealth { Unknown, Healthy, Slow, Suspect, Down }

/*
 * Lists the stages that a server latency test can be in.
 */
package com.example.vpnservice.presentation

enum class ServerTestStatus {
    Pending,
    Testing,
    Success,
    Failed,
    Cancelled,
}

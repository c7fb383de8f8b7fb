package com.example.vpnservice.data

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * Resolves with [primary] and asks [fallback] only when [primary] finds nothing; when both
 * fail, the primary's error is thrown with the fallback's attached.
 */
class FallbackDns(
    private val primary: Dns,
    private val fallback: Dns,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = try {
        // Only UnknownHostException moves on to the fallback; any other error from primary is
        // thrown as is.
        primary.lookup(hostname)
    } catch (primaryError: UnknownHostException) {
        try {
            fallback.lookup(hostname)
        } catch (fallbackError: Exception) {
            // Any failure of the fallback rides along as suppressed; callers see the primary's
            // error.
            primaryError.addSuppressed(fallbackError)
            throw primaryError
        }
    }
}

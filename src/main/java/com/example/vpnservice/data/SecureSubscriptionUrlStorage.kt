/*
 * Defines how a single subscription URL is saved, read back and cleared.
 */
package com.example.vpnservice.data

interface SecureSubscriptionUrlStorage {
    fun saveUrl(url: String)
    fun getUrl(): String?
    fun clear()
}

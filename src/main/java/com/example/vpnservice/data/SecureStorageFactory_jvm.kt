/*
 * Connects the subscription URL store to the Settings instance from createSettings.
 */
package com.example.vpnservice.data

fun createSecureSubscriptionUrlStorage(): SecureSubscriptionUrlStorage {
    return SettingsSubscriptionUrlStorage(createSettings())
}

/*
 * Keeps the subscription URL as one string entry in Settings and trims it both when writing and
 * when reading.
 */
package com.example.vpnservice.data

import com.russhwolf.settings.Settings

class SettingsSubscriptionUrlStorage(
    private val settings: Settings
) : SecureSubscriptionUrlStorage {

    override fun saveUrl(url: String) {
        settings.putString(KEY_SUBSCRIPTION_URL, url.trim())
    }

    /**
     * A blank value reads back as null, so saving only whitespace behaves as if no URL were
     * stored.
     */
    override fun getUrl(): String? {
        return settings.getStringOrNull(KEY_SUBSCRIPTION_URL)
            ?.trim()
            ?.takeIf(String::isNotBlank)
    }

    override fun clear() {
        settings.remove(KEY_SUBSCRIPTION_URL)
    }

    private companion object {
        const val KEY_SUBSCRIPTION_URL = "subscription_url"
    }
}

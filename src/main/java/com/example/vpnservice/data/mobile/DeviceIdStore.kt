package com.example.vpnservice.data.mobile

import com.russhwolf.settings.Settings
import kotlin.uuid.Uuid

/**
 * Stable random identifier for this installation. Generated once and kept in
 * [Settings] so later calls return the same value.
 */
class DeviceIdStore(
    private val settings: Settings
) {
    /**
     * Computed once per instance. A stored id wins; otherwise a new UUID is saved, so restarts
     * reuse it.
     */
    private val deviceId: String by lazy {
        settings.getStringOrNull(KEY_DEVICE_ID) ?: Uuid.random().toString().also {
            settings.putString(KEY_DEVICE_ID, it)
        }
    }

    fun getOrCreate(): String = deviceId

    private companion object {
        const val KEY_DEVICE_ID = "mobile_device_id"
    }
}

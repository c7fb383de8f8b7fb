package com.example.vpnservice.data

import com.russhwolf.settings.Settings

actual fun createSettings(): Settings {
    // Every caller shares the single store named "shared".
    return FileSettings.Factory.create("shared")
}

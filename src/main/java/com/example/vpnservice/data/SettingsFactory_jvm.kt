/*
 * Supplies the Settings instance that FileSettings.Factory creates under the name "shared".
 */
package com.example.vpnservice.data

import com.russhwolf.settings.Settings

fun createSettings(): Settings {
    return FileSettings.Factory.create("shared")
}

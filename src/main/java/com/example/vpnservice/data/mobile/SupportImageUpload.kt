/*
 * Serializable wrapper around one path string, which is read from and written to the key
 * image_path.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportImageUpload(
    @SerialName("image_path")
    val imagePath: String,
)

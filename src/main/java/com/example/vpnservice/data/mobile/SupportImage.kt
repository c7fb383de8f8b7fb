/*
 * Plain, non-serializable holder for an image's raw bytes together with its MIME type and file
 * name.
 */
package com.example.vpnservice.data.mobile

class SupportImage(
    val bytes: ByteArray,
    val mimeType: String,
    val fileName: String,
)

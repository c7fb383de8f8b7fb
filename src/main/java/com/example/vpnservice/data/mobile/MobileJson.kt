package com.example.vpnservice.data.mobile

import kotlinx.serialization.json.Json

/**
 * JSON format of the mobile API and of the stores that keep its models. Unknown keys are
 * skipped, so a newer server can add fields; defaults are written, so a null such as
 * ExchangeRequest's days still goes out in the body.
 */
val mobileJson: Json = Json {
    // This also applies to stored copies, so extra keys in a stored value do not stop it loading.
    ignoreUnknownKeys = true
    encodeDefaults = true
}

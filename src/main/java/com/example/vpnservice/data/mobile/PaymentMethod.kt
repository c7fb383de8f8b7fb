package com.example.vpnservice.data.mobile

/** Payment methods of the payment endpoints; [wire] is the value sent as `method`. */
enum class PaymentMethod(val wire: String) {
    /** Faster Payments System, the default method. */
    Sbp("sbp"),
}

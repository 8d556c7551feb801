package com.example.myvpn

/** A created order: its id for the status poll and the page where it is paid. */
data class CheckoutResponse(val orderId: String, val paymentUrl: String)

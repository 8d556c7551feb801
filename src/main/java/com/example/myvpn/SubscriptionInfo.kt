package com.example.myvpn

/** The device's subscription as the server last sent it; [expiresAt] is in epoch milliseconds. */
data class SubscriptionInfo(val planId: String, val planName: String, val deviceLimit: Int, val expiresAt: Long)

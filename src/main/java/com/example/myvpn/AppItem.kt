package com.example.myvpn

/** One installed app offered by the app picker. */
data class AppItem(val label: String, val packageName: String)

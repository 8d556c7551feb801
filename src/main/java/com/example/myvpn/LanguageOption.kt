package com.example.myvpn

/** One language of the picker: its code, English and native names, flag and writing direction. */
data class LanguageOption(val code: String, val name: String, val nativeName: String, val flag: String, val isRtl: Boolean)

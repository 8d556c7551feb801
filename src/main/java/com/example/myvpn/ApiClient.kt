package com.example.myvpn

import android.content.Context
import androidx.annotation.StringRes

/**
 * Resolves a user-facing message for this throwable. [LocalizedException]
 * carries a resource id that is looked up here so the string follows the
 * in-app language picker; any other throwable surfaces its own message with
 * [fallback] as the last resort.
 */
fun Throwable.userMessage(context: Context, @StringRes fallback: Int): String = when (this) {
    is LocalizedException -> context.getString(resId)
    else -> message?.takeIf { it.isNotBlank() } ?: context.getString(fallback)
}

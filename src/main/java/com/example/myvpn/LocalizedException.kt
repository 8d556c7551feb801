package com.example.myvpn

import androidx.annotation.StringRes

/**
 * An error that carries a string-resource id instead of hardcoded text, so the
 * message follows the in-app language picker ([AppLocale]). Convert it to
 * display text at the UI boundary with [userMessage], which resolves the
 * resource through the given context.
 */
class LocalizedException(@StringRes val resId: Int) : Exception("string resource $resId")

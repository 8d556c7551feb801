/*
 * Decides which UI language the app shows and applies it to resource lookups. current reads the
 * vpn_prefs store and runs resolve, which takes its decision from the pure choose and writes back
 * any first-run result, so later calls return the saved value unchanged. set and wrap both push
 * the chosen code into AppStrings, and wrap also replaces the process-wide default Locale.
 */
package com.example.myvpn

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import java.util.Locale

/**
 * In-app language selection. The choice is persisted in the app's own
 * SharedPreferences under `ui_language`.
 */
object AppLocale {

    const val PREFS_NAME = "vpn_prefs"
    const val KEY_UI_LANGUAGE = "ui_language"

    /**
     * Two-letter language codes compared against Locale.language; choose and set accept only codes
     * listed in enabledLanguages.
     */
    const val EN = "en"
    const val RU = "ru"
    const val AR = "ar"
    const val FA = "fa"
    const val UK = "uk"
    const val TR = "tr"
    const val ES = "es"
    const val FR = "fr"
    const val UR = "ur"
    const val HI = "hi"

    /** Languages offered by the picker. */
    val enabledLanguages: List<String> = listOf(AR, EN, ES, FA, FR, HI, RU, TR, UK, UR)

    /**
     * Result of the first-run language decision. [language] is what the UI
     * should render; [persist] says whether it should be written to prefs so
     * later launches skip the resolution.
     */
    data class Choice(val language: String, val persist: Boolean)

    /**
     * First-run language resolution. A saved preference always wins. Only
     * when nothing is saved: existing users (other prefs present) keep the
     * Russian default; fresh installs get Russian on a Russian system locale
     * and English otherwise.
     *
     * Pure and context-free.
     */
    internal fun choose(saved: String?, hasLegacyPrefs: Boolean, systemLanguage: String): Choice = when {
        // A saved code that is not in enabledLanguages, such as "de", falls through to the
        // first-run rules below.
        saved != null && saved in enabledLanguages -> Choice(saved, persist = false)
        hasLegacyPrefs -> Choice(RU, persist = true)
        else -> Choice(if (systemLanguage.lowercase() == RU) RU else EN, persist = true)
    }

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal fun resolve(
        prefs: SharedPreferences,
        systemLanguage: String,
    ): String {
        val saved = prefs.getString(KEY_UI_LANGUAGE, null)
        // Any key other than the language itself means an existing install.
        val legacy = prefs.all.keys.any { it != KEY_UI_LANGUAGE }
        // Example: prefs holding only some other key give legacy = true and yield ru whatever the
        // system locale; empty prefs with system language "fr" yield en.
        val choice = choose(saved, legacy, systemLanguage)
        if (choice.persist) {
            // apply() writes to disk in the background but updates the in-memory prefs at once, so
            // the next current call already finds the saved value.
            prefs.edit().putString(KEY_UI_LANGUAGE, choice.language).apply()
        }
        return choice.language
    }

    /** Language of the system configuration's primary locale, or of the default locale. */
    private fun systemLanguage(context: Context): String =
        context.resources.configuration.locales.get(0)?.language ?: Locale.getDefault().language

    /** Current UI language. Unknown or absent saved values fall back via [choose]. */
    fun current(context: Context): String {
        return resolve(prefs(context), systemLanguage(context))
    }

    fun set(context: Context, language: String) {
        // Unknown codes are ignored, so the stored value stays one that choose accepts.
        if (language !in enabledLanguages) return
        prefs(context).edit().putString(KEY_UI_LANGUAGE, language).apply()
        AppStrings.currentLanguage = language
    }

    /** The [Locale] used when [language] is active, with Latin digits forced
     *  through the `nu` Unicode extension. */
    fun localeFor(language: String): Locale =
        Locale.Builder().setLanguage(language).setUnicodeLocaleKeyword("nu", "latn").build()

    /**
     * Wrap [context] in a [Configuration] pinned to [current] so resource lookups
     * return the chosen language even when the system locale differs. Also syncs
     * the [AppStrings] current language and sets the default [Locale].
     */
    fun wrap(context: Context): Context {
        val lang = current(context)
        AppStrings.currentLanguage = lang
        // Example: "ar" gives the tag ar-u-nu-latn, so numbers format with 0-9 rather than
        // Arabic-Indic digits.
        val locale = localeFor(lang)
        Locale.setDefault(locale)
        // Copies the current configuration so that density, screen size and other fields survive
        // and only the locale changes.
        val config = Configuration(context.resources.configuration).apply { setLocale(locale) }
        return context.createConfigurationContext(config)
    }
}

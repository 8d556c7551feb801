/*
 * Holds the app's user-facing text in ten languages and resolves it by language code. The mutable
 * currentLanguage is the default code for every lookup, so changing it changes what isRtl, t and
 * getPaymentOptions return. The t function reads from the per-language dictionaries, and
 * getPaymentOptions builds on t for the one payment label that is translated.
 */
package com.example.myvpn

object AppStrings {
    /**
     * The fifth argument is true for exactly ar, fa and ur, the same codes isRtl checks, so adding
     * a right-to-left language means updating both places.
     */
    val supportedLanguages = listOf(
        LanguageOption("ar", "Arabic", "العربية", "🇸🇦", true),
        LanguageOption("en", "English", "English", "🇬🇧", false),
        LanguageOption("fr", "French", "Français", "🇫🇷", false),
        LanguageOption("hi", "Hindi", "हिन्दी", "🇮🇳", false),
        LanguageOption("fa", "Persian", "فارسی", "🇮🇷", true),
        LanguageOption("ru", "Russian", "Русский", "🇷🇺", false),
        LanguageOption("es", "Spanish", "Español", "🇪🇸", false),
        LanguageOption("tr", "Turkish", "Türkçe", "🇹🇷", false),
        LanguageOption("uk", "Ukrainian", "Українська", "🇺🇦", false),
        LanguageOption("ur", "Urdu", "اردو", "🇵🇰", true)
    )

    /**
     * No check keeps this among the supported codes; an unknown value still works in t, which
     * falls back to Russian, and isRtl returns false for it.
     */
    var currentLanguage: String = "ru"

    /**
     * Every language map holds the same six keys; a key missing from one language would show the
     * Russian text rather than fail.
     */
    private val dictionaries = mapOf(
        "ar" to mapOf(
            "app_title" to "مسرع وموجه الاتصالات",
            "tab_accelerator" to "⚡ الموجه",
            "tab_subscription" to "💎 الاشتراك والباقات",
            "payment_method_title" to "طريقة الدفع",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "دفع"
        ),
        "en" to mapOf(
            "app_title" to "Connection Accelerator & Router",
            "tab_accelerator" to "⚡ Accelerator",
            "tab_subscription" to "💎 Subscription & Plans",
            "payment_method_title" to "Payment Method",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Pay Now"
        ),
        "fr" to mapOf(
            "app_title" to "Accélérateur et Routeur de Connexions",
            "tab_accelerator" to "⚡ Routeur",
            "tab_subscription" to "💎 Abonnement & Tarifs",
            "payment_method_title" to "Moyen de paiement",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Payer"
        ),
        "hi" to mapOf(
            "app_title" to "कनेक्शन एक्सेलरेटर और राउटर",
            "tab_accelerator" to "⚡ राउटर",
            "tab_subscription" to "💎 सदस्यता और प्लान",
            "payment_method_title" to "भुगतान विधि",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "भुगतान करें"
        ),
        "fa" to mapOf(
            "app_title" to "شتاب\u200cدهنده و مسیریاب اتصال",
            "tab_accelerator" to "⚡ مسیریاب",
            "tab_subscription" to "💎 اشتراک و تعرفه\u200cها",
            "payment_method_title" to "روش پرداخت",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "پرداخت"
        ),
        "ru" to mapOf(
            "app_title" to "Ускоритель и маршрутизатор соединений",
            "tab_accelerator" to "⚡ Ускоритель",
            "tab_subscription" to "💎 Подписка и тарифы",
            "payment_method_title" to "Способ оплаты",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Оплатить"
        ),
        "es" to mapOf(
            "app_title" to "Acelerador y Enrutador de Conexiones",
            "tab_accelerator" to "⚡ Enrutador",
            "tab_subscription" to "💎 Suscripción y Planes",
            "payment_method_title" to "Método de pago",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Pagar"
        ),
        "tr" to mapOf(
            "app_title" to "Bağlantı Hızlandırıcı ve Yönlendirici",
            "tab_accelerator" to "⚡ Yönlendirici",
            "tab_subscription" to "💎 Abonelik ve Paketler",
            "payment_method_title" to "Ödeme Yöntemi",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Öde"
        ),
        "uk" to mapOf(
            "app_title" to "Прискорювач і маршрутизатор з'єднань",
            "tab_accelerator" to "⚡ Прискорювач",
            "tab_subscription" to "💎 Підписка і тарифи",
            "payment_method_title" to "Спосіб оплати",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "Сплатити"
        ),
        "ur" to mapOf(
            "app_title" to "کنکشن ایکسلریٹر اور راؤٹر",
            "tab_accelerator" to "⚡ راؤٹر",
            "tab_subscription" to "💎 سبسکرپشن اور پیکجز",
            "payment_method_title" to "ادائیگی کا طریقہ",
            "pay_method_card" to "💳 Bank Card / Google Pay / Crypto",
            "btn_pay" to "ادائیگی کریں"
        )
    )

    /**
     * The set is fixed here and is not read from supportedLanguages; lowercasing makes "FA" return
     * true just like "fa".
     */
    fun isRtl(langCode: String = currentLanguage): Boolean {
        return langCode.lowercase() in setOf("fa", "ar", "ur")
    }

    // Falls back to the Russian dictionary, then to the key itself
    fun t(key: String, langCode: String = currentLanguage): String {
        // Lowercasing lets a code such as "EN" match the "en" map, but a regional code such as
        // "en-US" matches no map and falls back.
        val normalizedCode = langCode.lowercase()
        // For example, t("btn_pay", "de") finds no "de" map and returns "Оплатить", while
        // t("no_such_key") misses in both maps and returns "no_such_key".
        return dictionaries[normalizedCode]?.get(key) ?: dictionaries["ru"]?.get(key) ?: key
    }

    /**
     * Matches the pay_method_card text in every dictionary, so t("pay_method_card") returns this
     * same string whatever the language.
     */
    const val PAY_METHOD_CARD = "💳 Bank Card / Google Pay / Crypto"

    /**
     * Each pair holds a fixed id first and its label second; the ids never change with language.
     */
    fun getPaymentOptions(langCode: String = currentLanguage): List<Pair<String /* id */, String /* display name */>> {
        // A new list is built on each call, in a fixed order with freekassa first; only that
        // entry's label comes from t, and the five crypto labels stay the same in every language.
        return listOf(
            "freekassa" to t("pay_method_card", langCode),
            "usdt" to "USDT",
            "btc" to "BTC",
            "eth" to "ETH",
            "ltc" to "LTC",
            "xaut" to "XAUT"
        )
    }
}

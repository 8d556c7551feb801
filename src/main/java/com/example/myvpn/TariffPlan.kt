package com.example.myvpn

/**
 * A plan as the tariffs call gives it. [priceUsd] and [priceRub] are the monthly base prices;
 * [periodPrices] maps a period in days to its price, one month at the base price when the server
 * sends none.
 */
data class TariffPlan(
    val id: String,
    val name: String,
    val deviceLimit: Int,
    val priceUsd: Double,
    val priceRub: Int,
    val isDedicatedIp: Boolean = false,
    val periodPrices: Map<Int, PeriodPrice> = mapOf(30 to PeriodPrice(priceUsd, priceRub.toDouble(), null, "")),
    val basePriceUsdt: Double = priceUsd,
    val basePriceRub: Double = priceRub.toDouble(),
)

/**
 * This plan with the server's period prices, keyed by days:
 * `{"90": {"amount_usdt": 5.4, "amount_rub": 510, "discount_percent": 10, "price_formatted": "…"}}`.
 * Without any, the plan keeps its one-month default.
 */
fun TariffPlan.withPeriodPrices(json: org.json.JSONObject?): TariffPlan {
    val prices = json?.keys()?.asSequence()?.mapNotNull { key ->
        val p = json.optJSONObject(key) ?: return@mapNotNull null
        val days = key.toIntOrNull() ?: return@mapNotNull null
        days to PeriodPrice(
            p.optDouble("amount_usdt", 0.0),
            p.optDouble("amount_rub", 0.0),
            if (p.has("discount_percent")) p.optInt("discount_percent") else null,
            p.optString("price_formatted", ""),
        )
    }?.toMap().orEmpty()
    return if (prices.isEmpty()) this else copy(periodPrices = prices)
}

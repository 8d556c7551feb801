/*
 * Picks billing periods (in days) and their discount for a tariff plan. available keeps only
 * positive day counts that have a usable formatted, USDT or rouble price. resolve and defaultPlan
 * fall back to the first available period or plan. discountPercent derives a discount by comparing
 * a period price with the monthly base price times the month count.
 */
package com.example.myvpn

import kotlin.math.roundToInt
import kotlin.math.roundToLong

object TariffPeriods {

    /** Периоды тарифа, для которых есть рабочая цена, по возрастанию дней. */
    fun available(plan: TariffPlan): List<Int> = plan.periodPrices
        .filter { (days, price) ->
            days > 0 && (price.priceFormatted.isNotBlank() || price.amountUsdt > 0 || price.amountRub > 0)
        }
        .keys
        .sorted()

    /**
     * Период для [current]: он сам, если под него задана цена, иначе
     * минимальный доступный.
     */
    fun resolve(plan: TariffPlan?, current: Int): Int? {
        val available = plan?.let { available(it) }.orEmpty()
        // Example: with available periods [30, 90], a current value of 60 gives 30, and an empty
        // list gives null.
        return if (current in available) current else available.firstOrNull()
    }

    fun defaultPlan(plans: List<TariffPlan>, selectedId: String): TariffPlan? =
        plans.firstOrNull { it.id == selectedId } ?: plans.firstOrNull()

    /**
     * Скидка выбранного периода. Сначала берём серверный discount_percent.
     * Иначе сравниваем цену периода с базовой месячной ценой, умноженной на
     * число месяцев (от месяца и больше — округлённое). От USDT-цен считаем
     * по USDT, от рублёвых — по рублям.
     */
    fun discountPercent(plan: TariffPlan, days: Int): Int {
        val price = plan.periodPrices[days] ?: return 0
        // A server-provided percentage always wins, and a negative value is clamped to 0.
        price.discountPercent?.let { return it.coerceAtLeast(0) }
        val (amount, base) = when {
            price.amountUsdt > 0 && plan.basePriceUsdt > 0 -> price.amountUsdt to plan.basePriceUsdt
            price.amountRub > 0 && plan.basePriceRub > 0 -> price.amountRub to plan.basePriceRub
            else -> return 0
        }
        val months = days / 30.0
        // Examples: 90 days gives 3.0 months, 45 days gives 1.5 and rounds to 2, and 15 days stays
        // 0.5.
        val equivalentMonths = if (months >= 1.0) months.roundToLong().toDouble() else months
        // Example: with a base of 5 and a 90-day amount of 12, the result is 1 − 12/15 = 0.2, so
        // 20. A price above the base product clamps to 0.
        return ((1.0 - amount / (base * equivalentMonths)) * 100.0)
            .roundToInt()
            .coerceAtLeast(0)
    }
}

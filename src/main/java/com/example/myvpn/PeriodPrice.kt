package com.example.myvpn

/**
 * Цена периода: сумма в USDt и в рублях, скидка в процентах (если есть)
 * и готовая строка для показа [priceFormatted].
 */
data class PeriodPrice(val amountUsdt: Double, val amountRub: Double, val discountPercent: Int?, val priceFormatted: String)

/*
 * Loads tariff plans from the server and falls back to a fixed local list when the request fails
 * or yields no plans. Both return paths give a success Result, so callers never see a request
 * failure here.
 */
package com.example.myvpn

import android.content.Context

suspend fun getTariffsBody(context: Context): Result<List<TariffPlan>> {
    val fallback = listOf(
        TariffPlan("plan_1", "1 устройство", 1, 2.0, 190),
        TariffPlan("plan_3", "3 устройства", 3, 3.5, 330),
        TariffPlan("plan_5", "5 устройств", 5, 5.0, 470),
        TariffPlan("plan_10", "10 устройств", 10, 8.0, 750),
        TariffPlan("plan_dedicated", "3 устройства + Выделенный канал (IP)", 3, 12.0, 1100, isDedicatedIp = true)
    )
    val result = ApiClient.requestWithMirrorFallback(context, "/api/v1/client/tariffs", "GET")
    if (result.isSuccess) {
        val resp = result.getOrThrow()
        val list = mutableListOf<TariffPlan>()
        // Either a tariffs or a plans array is accepted; tariffs is used when it is present as an
        // array.
        val arr = resp.optJSONArray("tariffs") ?: resp.optJSONArray("plans")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // Missing fields take defaults: the id comes from the index (the third entry
                // becomes plan_2), and device_limit falls back to devices, then to 1.
                list.add(TariffPlan(
                    id = obj.optString("id", "plan_$i"),
                    name = obj.optString("name", "Тариф"),
                    deviceLimit = obj.optInt("device_limit", obj.optInt("devices", 1)),
                    priceUsd = obj.optDouble("price_usd", 2.0),
                    priceRub = obj.optInt("price_rub", 190),
                    isDedicatedIp = obj.optBoolean("is_dedicated_ip", false)
                ).withPeriodPrices(obj.optJSONObject("period_prices")))
            }
        }
        // An empty array or a missing array still yields the fallback list.
        return Result.success(if (list.isNotEmpty()) list else fallback)
    }
    return Result.success(fallback)
}

/*
 * Posts the chosen plan, duration, payment method and hardware ID to the checkout endpoint and
 * maps the reply into a CheckoutResponse, failing when no payment link comes back.
 */
package com.example.myvpn

import android.content.Context
import org.json.JSONObject

suspend fun createCheckoutBody(
    context: Context,
    planId: String,
    durationDays: Int,
    paymentMethod: String,
): Result<CheckoutResponse> {
    val body =
        JSONObject().apply {
            put("plan_id", planId)
            put("duration_days", durationDays)
            put("payment_method", paymentMethod)
            put("hardware_id", ApiClient.getHardwareId(context))
        }
    val response = ApiClient.requestWithMirrorFallback(context, "/api/v1/client/checkout", "POST", body)
    return runCatching {
        val json = response.getOrThrow()
        val orderId = json.optString("order_id", json.optString("id", ""))
        // Tries payment_url, then checkout_url, then url; order_id falls back to id and may stay
        // empty.
        val paymentUrl = json.optString("payment_url", json.optString("checkout_url", json.optString("url", "")))
        if (paymentUrl.isBlank()) throw Exception("Ссылка на оплату не получена")
        CheckoutResponse(orderId, paymentUrl)
    }
}

/*
 * Turns a payment status response into its status string, defaulting to pending; failures pass
 * through unchanged.
 */
package com.example.myvpn

import android.content.Context

suspend fun getPaymentStatusBody(context: Context, orderId: String): Result<String> {
    return ApiClient.requestWithMirrorFallback(context, "/api/v1/client/payments/$orderId/status", "GET")
        .map { it.optString("status", "pending") }
}

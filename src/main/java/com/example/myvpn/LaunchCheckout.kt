/*
 * Creates a checkout order for the chosen plan, day count and payment method, then opens the
 * returned payment URL and keeps the order id, or shows a long toast if the request fails.
 */
package com.example.myvpn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Создаёт заказ на выбранный тариф и способ оплаты и открывает страницу оплаты.
 * Непустой номер заказа запоминается в [activeOrderId]; при ошибке показывается тост.
 */
suspend fun launchCheckout(
    context: Context,
    effectiveDays: Int,
    selectedPlanId: MutableState<String>,
    selectedPaymentMethod: MutableState<String>,
    isCheckingOut: MutableState<Boolean>,
    activeOrderId: MutableState<String?>
) {
    // Both branches clear isCheckingOut first, so the flag is reset on success and on failure
    // alike. An orderId made only of spaces is stored as null.
    ApiClient.createCheckout(context, selectedPlanId.value, effectiveDays, selectedPaymentMethod.value).fold(
        onSuccess = { r ->
            isCheckingOut.value = false
            activeOrderId.value = r.orderId.takeIf { it.isNotBlank() }
            openPaymentPage(context, r.paymentUrl)
        },
        onFailure = { e ->
            isCheckingOut.value = false
            Toast.makeText(context, e.userMessage(context, R.string.order_failed), Toast.LENGTH_LONG).show()
        },
    )
}

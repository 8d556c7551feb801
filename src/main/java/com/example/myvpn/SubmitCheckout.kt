/*
 * Creates a checkout order from the currently selected plan, duration and payment method, reading
 * each state's value at call time.
 */
package com.example.myvpn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun submitCheckout(context: Context, selectedPlanId: MutableState<String>, selectedDurationDays: MutableIntState, selectedPaymentMethod: MutableState<String>, isCheckingOut: MutableState<Boolean>, activeOrderId: MutableState<String?>) {
    val result = ApiClient.createCheckout(context = context, planId = selectedPlanId.value, durationDays = selectedDurationDays.intValue, paymentMethod = selectedPaymentMethod.value)
    // Cleared before handling the result so the checking-out flag resets on both success and
    // failure.
    isCheckingOut.value = false
    // On success a blank order ID is stored as null and the payment URL is opened; on failure a
    // long toast shows the error message or fixed fallback text.
    result.fold(
        onSuccess = { order ->
            activeOrderId.value = order.orderId.ifBlank { null }
            openPaymentPage(context, order.paymentUrl)
        },
        onFailure = { e -> Toast.makeText(context, e.message ?: "Ошибка создания заказа", Toast.LENGTH_LONG).show() },
    )
}

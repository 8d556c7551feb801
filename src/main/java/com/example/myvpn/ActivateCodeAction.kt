/*
 * Reports the result of a code activation with a toast, after first clearing the activating flag
 * so the UI stops waiting on either outcome.
 */
package com.example.myvpn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun activateCodeAndReport(context: Context, code: String, isActivating: MutableState<Boolean>, onActivated: () -> Unit) {
    val result = ApiClient.activateCode(context, code)
    isActivating.value = false
    // Only success calls onActivated; a failure shows the exception message, or fixed fallback
    // text when it has none.
    result.fold(
        onSuccess = {
            Toast.makeText(context, "Код успешно активирован!", Toast.LENGTH_SHORT).show()
            onActivated()
        },
        onFailure = { e -> Toast.makeText(context, e.message ?: "Ошибка активации кода", Toast.LENGTH_LONG).show() }
    )
}

/*
 * Runs startup network steps in order on the calling coroutine.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun runMainAppStartup(context: Context, deviceToken: MutableState<String?>, subscriptionInfo: MutableState<SubscriptionInfo?>) {
    val token = deviceToken.value
    // Config and subscription are fetched only with a non-blank token; the update check below runs
    // regardless of token or config outcome.
    if (!token.isNullOrBlank()) {
        val config = ApiClient.getClientConfig(context, forceRefresh = false)
        config.onSuccess { subscriptionInfo.value = ApiClient.getSavedSubscription(context) }
    }
    ApiClient.checkAndInstallUpdate(context)
}

/*
 * Runs the app's startup checks against the API and writes the results into the shared Compose
 * state.
 */
package com.example.myvpn

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun mainAppStartup(
    context: Context,
    deviceToken: MutableState<String?>,
    subscriptionInfo: MutableState<SubscriptionInfo?>,
    updateInfo: MutableState<UpdateInfo?>
) {
    // The client config is refreshed only for a stored, non-blank device token.
    if (!deviceToken.value.isNullOrBlank()) {
        val configResult = ApiClient.getClientConfig(context, false)
        configResult.onSuccess { subscriptionInfo.value = ApiClient.getSavedSubscription(context) }
        // On a deactivation error, the VPN is stopped, the session is logged out and cached state
        // is cleared.
        if (MyVpnService.isDeactivationError(configResult.exceptionOrNull())) {
            MyVpnService.stop(context)
            ApiClient.logout(context)
            deviceToken.value = null
            subscriptionInfo.value = null
            Toast.makeText(context, context.getString(R.string.access_disabled), Toast.LENGTH_LONG).show()
        }
    }
    // The update check runs regardless of the token. It offers an update only when the prompt
    // policy allows.
    ApiClient.checkForUpdate(context).onSuccess { info ->
        if (info != null && UpdatePrompt.policy.shouldAsk()) updateInfo.value = info
    }
}

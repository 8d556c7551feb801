/*
 * Sends a trimmed activation code with device identifiers through the mirror-fallback request. On
 * success it stores the returned token, config and subscription, then returns the response
 * unchanged.
 */
package com.example.myvpn

import android.content.Context
import org.json.JSONObject

suspend fun activateCodeBody(
    context: Context,
    code: String,
): Result<JSONObject> {
    val body =
        JSONObject().apply {
            put("code", code.trim())
            put("hardware_id", ApiClient.getHardwareId(context))
            put("platform", ApiClient.getPlatformName(context))
            put("device_model", ApiClient.getDeviceModel(context))
        }
    val response = ApiClient.requestWithMirrorFallback(context, "/api/v1/auth/activate-code", "POST", body)
    if (response.isSuccess) {
        val json = response.getOrThrow()
        // Prefers "token" and falls back to "device_token"; a blank result leaves any stored token
        // untouched.
        val token = json.optString("token", json.optString("device_token", ""))
        if (token.isNotBlank()) {
            ApiClient.saveDeviceToken(context, token)
        }
        // A "vless_config" key wins over "config", so only one of them is saved.
        if (json.has("vless_config")) ApiClient.saveCachedVlessConfig(context, json.getJSONObject("vless_config"))
        else if (json.has("config")) ApiClient.saveCachedVlessConfig(context, json.getJSONObject("config"))
        if (json.has("subscription")) ApiClient.saveSubscription(context, json.getJSONObject("subscription"))
    }
    return response
}

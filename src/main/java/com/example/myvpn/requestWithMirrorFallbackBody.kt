/*
 * Builds identifying headers and an optional bearer token, then runs the request across the stored
 * mirror list. On success, any api_mirrors list in the response replaces the stored mirrors. The
 * mirror run's result is returned as is.
 */
package com.example.myvpn

import android.content.Context
import org.json.JSONObject

suspend fun requestWithMirrorFallbackBody(context: Context, endpoint: String, method: String = "GET", jsonBody: JSONObject? = null, authToken: String? = null): Result<JSONObject> {
    val headers = mutableMapOf(
        "User-Agent" to "NetMosquit/${ApiClient.appVersionName(context)} (${ApiClient.getPlatformName(context)})",
        "X-Hardware-Id" to ApiClient.getHardwareId(context),
        "X-Platform" to ApiClient.getPlatformName(context),
        "X-Device-Model" to ApiClient.getDeviceModel(context)
    )
    // An explicit token overrides the stored device token; a null or blank token means no
    // Authorization header is sent.
    val currentToken = authToken ?: ApiClient.getDeviceToken(context)
    if (!currentToken.isNullOrBlank()) {
        headers["Authorization"] = "Bearer $currentToken"
    }

    val result = ApiClient.executeWithMirrors(ApiClient.getMirrors(context), endpoint, method, jsonBody, headers)
    if (result.isSuccess) {
        val resp = result.getOrThrow()
        if (resp.has("api_mirrors")) {
            // Any JSON error while reading the list skips the update, so no partial list is saved
            // and the returned result is unaffected.
            try {
                val arr = resp.getJSONArray("api_mirrors")
                val newMirrors = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    // Trailing slashes are removed so that a value ending in / and the same value
                    // without it count as one mirror.
                    val m = arr.getString(i).trimEnd('/')
                    if (m.isNotBlank() && !newMirrors.contains(m)) {
                        newMirrors.add(m)
                    }
                }
                // An empty or all-blank list leaves the saved mirrors untouched.
                if (newMirrors.isNotEmpty()) {
                    ApiClient.saveMirrors(context, newMirrors)
                }
            } catch (_: Exception) {}
        }
    }
    return result
}

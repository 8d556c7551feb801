/*
 * Fetches the client config through the mirror-fallback request and, on success, caches the config
 * part and subscription before returning the result unchanged.
 */
package com.example.myvpn

import android.content.Context
import org.json.JSONObject

suspend fun getClientConfigBody(context: Context, forceRotate: Boolean = false): Result<JSONObject> {
    val path = "/api/v1/client/config?force_rotate=$forceRotate"
    val result = ApiClient.requestWithMirrorFallback(context, path, "GET")
    if (result.isSuccess) {
        val resp = result.getOrThrow()
        // Извлекаем vless_config или config
        if (resp.has("vless_config")) {
            ApiClient.saveCachedVlessConfig(context, resp.getJSONObject("vless_config"))
        } else if (resp.has("config")) {
            ApiClient.saveCachedVlessConfig(context, resp.getJSONObject("config"))
        } else if (resp.has("uuid") || resp.has("host")) {
            // A top-level object with uuid or host is treated as the config itself; if none of
            // these keys is present, no config is cached.
            ApiClient.saveCachedVlessConfig(context, resp)
        }
        
        // Сохраняем данные подписки
        if (resp.has("subscription")) {
            ApiClient.saveSubscription(context, resp.getJSONObject("subscription"))
        }
    }
    return result
}

package com.example.myvpn

import org.json.JSONObject

/** The node the core connects to, as the config call sends it. */
data class VlessConfig(
    val uuid: String,
    val host: String,
    val port: Int,
    val security: String = "tls",
    val sni: String = "",
    val flow: String = "",
    val network: String = "tcp",
) {
    companion object {
        /** null when the JSON names no host or uuid. */
        fun fromJson(json: JSONObject): VlessConfig? {
            val host = json.optString("host", json.optString("address", ""))
            val uuid = json.optString("uuid", json.optString("id", ""))
            if (host.isBlank() || uuid.isBlank()) return null
            return VlessConfig(
                uuid = uuid,
                host = host,
                port = json.optInt("port", 443),
                security = json.optString("security", "tls"),
                sni = json.optString("sni", ""),
                flow = json.optString("flow", ""),
                network = json.optString("network", "tcp"),
            )
        }
    }
}

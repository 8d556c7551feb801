/*
 * Stand-in for the libv2ray native core, which is not rebuilt here. It moves no traffic: it checks
 * the JSON config it is given the way a core must before it can run it (a TUN inbound with a
 * descriptor, known outbound protocols, a complete node, routing rules that name existing
 * outbounds), fails on one it can't run, and otherwise keeps that config and runs until
 * [stopLoop].
 */
package libv2ray

import java.util.concurrent.CountDownLatch
import org.json.JSONObject

class CoreController {
    private val stopped = CountDownLatch(1)

    /** The config last started, as given. */
    @Volatile var config: String? = null
        private set

    @Volatile var isRunning = false
        private set

    /**
     * Runs [config] on the calling thread until [stopLoop]; returns at once when stopped before.
     * Throws when the config can't be run.
     */
    fun startLoop(config: String) {
        check(JSONObject(config))
        this.config = config
        isRunning = true
        try {
            stopped.await()
        } finally {
            isRunning = false
        }
    }

    fun stopLoop() {
        stopped.countDown()
    }

    private fun check(json: JSONObject) {
        val inbounds = json.getJSONArray("inbounds")
        require(inbounds.length() > 0) { "no inbound" }
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            require(inbound.getString("protocol") == "tun") { "unsupported inbound ${inbound.getString("protocol")}" }
            require(inbound.getJSONObject("settings").getInt("fd") >= 0) { "no TUN descriptor" }
        }
        val outbounds = json.getJSONArray("outbounds")
        val tags = mutableSetOf<String>()
        for (i in 0 until outbounds.length()) {
            val outbound = outbounds.getJSONObject(i)
            require(tags.add(outbound.getString("tag"))) { "duplicate outbound ${outbound.getString("tag")}" }
            when (val protocol = outbound.getString("protocol")) {
                "freedom", "blackhole" -> {}
                "vless" -> {
                    val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                    require(server.getString("address").isNotBlank()) { "no node address" }
                    require(server.getInt("port") in 1..65535) { "bad node port ${server.getInt("port")}" }
                    val id = server.getJSONArray("users").getJSONObject(0).getString("id")
                    require(UUID_REGEX.matches(id)) { "bad user id $id" }
                }
                else -> throw IllegalArgumentException("unsupported outbound $protocol")
            }
        }
        require(tags.isNotEmpty()) { "no outbound" }
        val rules = json.getJSONObject("routing").getJSONArray("rules")
        for (i in 0 until rules.length()) {
            val tag = rules.getJSONObject(i).getString("outboundTag")
            require(tag in tags) { "rule names unknown outbound $tag" }
        }
    }

    private companion object {
        val UUID_REGEX = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    }
}

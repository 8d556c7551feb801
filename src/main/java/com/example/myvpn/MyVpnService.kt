package com.example.myvpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.CoreController
import org.json.JSONArray
import org.json.JSONObject

/**
 * The VPN: a TUN for the picked apps, read by the core (libv2ray) on its own thread. While the node
 * answers, the core sends traffic through it (CONNECTED_PROXY); while it doesn't, the TUN stays up
 * and the core runs a fallback config (FALLBACK_DIRECT or FALLBACK_BLOCKED, see [switchToFallback]).
 */
class MyVpnService : VpnService() {
    companion object {
        private const val TAG = "MyVpnService"
        private const val ACTION_START = "com.example.myvpn.action.START"
        private const val ACTION_STOP = "com.example.myvpn.action.STOP"

        /** Package names picked in the app picker, a string set in the "vpn_prefs" store. */
        const val KEY_SELECTED_APPS = "selected_apps"

        val _vpnStatus = MutableStateFlow(VpnStatus.DISCONNECTED)

        /** The service while it is created, so that [stop] reaches only a running one. */
        @Volatile private var running: MyVpnService? = null

        fun isDeactivationError(t: Throwable?): Boolean = (t as? ApiClient.ApiException)?.status == 403

        /** Starts the VPN; call once VpnService.prepare has the user's consent. */
        fun start(context: Context) {
            context.startService(Intent(context, MyVpnService::class.java).setAction(ACTION_START))
        }

        /** Stops the running service; with none running there is nothing to stop. */
        fun stop(context: Context) {
            if (running == null) return
            context.startService(Intent(context, MyVpnService::class.java).setAction(ACTION_STOP))
        }
    }

    var currentConfig: VlessConfig? = null
    var currentDomains: List<String> = emptyList()
    val serviceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    var networkCheckJob: Job? = null
    val stopping = AtomicBoolean(false)

    /** Guards the core, its thread and the TUN, which the start, the switches and the stop replace. */
    private val coreLock = Any()
    @Volatile var coreController: CoreController? = null
        private set
    private var coreThread: Thread? = null
    private var tunInterface: ParcelFileDescriptor? = null
    private var connectJob: Job? = null
    private var networkCallback: NetworkChangeCallback? = null
    private val connectivity get() = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startVpn()
            ACTION_STOP -> stopVpn()
        }
        return START_NOT_STICKY
    }

    /** The user revoked the VPN or another one took over. */
    override fun onRevoke() {
        stopVpn()
    }

    override fun onDestroy() {
        stopVpn()
        serviceScope.cancel()
        running = null
        super.onDestroy()
    }

    fun debugLog(tag: String, message: String) {
        if (BuildConfig.DEBUG) Log.d(tag, message)
    }

    /** A TCP connect to the node; this app is kept out of the TUN, so it goes over the network itself. */
    suspend fun checkServerReachable(host: String, port: Int, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            // IOException for a node that doesn't answer, IllegalArgumentException for a bad port.
            debugLog(TAG, "Узел $host:$port недоступен: ${e.message}")
            false
        }
    }

    /** Asks the server for the next node; the new cached config, or null when the call fails. */
    suspend fun tryRotateConfig(): VlessConfig? {
        val result = ApiClient.getClientConfig(this, forceRefresh = true)
        if (result.isFailure) {
            Log.w(TAG, "Ротация конфига не удалась", result.exceptionOrNull())
            return null
        }
        val json = ApiClient.getCachedVlessConfig(this) ?: return null
        return VlessConfig.fromJson(json)?.also { currentDomains = domainsOf(json) }
    }

    /**
     * Fallback while the node is unreachable; the TUN stays up. With domains only those go through
     * the node, so they go direct meanwhile (FALLBACK_DIRECT); without domains all traffic of the
     * picked apps goes through the node, so it is held rather than leaked (FALLBACK_BLOCKED).
     */
    suspend fun switchToFallback(config: VlessConfig, domains: List<String>) {
        val status = if (domains.isNotEmpty()) VpnStatus.FALLBACK_DIRECT else VpnStatus.FALLBACK_BLOCKED
        Log.w(TAG, "Узел ${config.host}:${config.port} недоступен, режим $status")
        synchronized(coreLock) { startOrRestartCoreLocked(null, domains, status) }
    }

    /** The core through the node; while the debug switch forces fallback, fallback instead. */
    suspend fun switchToConnectedProxy(config: VlessConfig, domains: List<String>) {
        if (DebugTools.forceFallback(this)) return switchToFallback(config, domains)
        synchronized(coreLock) { startOrRestartCoreLocked(config, domains, VpnStatus.CONNECTED_PROXY) }
    }

    fun closeTun(descriptor: ParcelFileDescriptor) {
        try {
            descriptor.close()
        } catch (e: IOException) {
            Log.w(TAG, "Ошибка при закрытии TUN", e)
        }
    }

    private fun startVpn() {
        if (_vpnStatus.value != VpnStatus.DISCONNECTED) return
        stopping.set(false)
        _vpnStatus.value = VpnStatus.CONNECTING
        connectJob = serviceScope.launch { connect() }
    }

    /** The cached node, the TUN, the network callback, then proxy, a rotated node or fallback. */
    private suspend fun connect() {
        val json = ApiClient.getCachedVlessConfig(this)
        val config = json?.let { VlessConfig.fromJson(it) }
        if (config == null) {
            Log.e(TAG, "Нет конфига узла")
            return stopVpn()
        }
        currentConfig = config
        currentDomains = domainsOf(json)
        val tun = establishTun()
        if (tun == null) {
            Log.e(TAG, "TUN не создан")
            return stopVpn()
        }
        synchronized(coreLock) {
            if (stopping.get()) return closeTun(tun)
            tunInterface = tun
            val callback = NetworkChangeCallback(AtomicBoolean(), SystemClock.elapsedRealtime(), this)
            connectivity.registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }
        var node = config
        var reachable = checkServerReachable(node.host, node.port, 2500)
        if (!reachable) {
            val rotated = tryRotateConfig()
            if (rotated != null && checkServerReachable(rotated.host, rotated.port, 2500)) {
                node = rotated
                currentConfig = rotated
                reachable = true
            }
        }
        if (reachable) switchToConnectedProxy(node, currentDomains) else switchToFallback(node, currentDomains)
    }

    /**
     * The TUN for the picked apps. With none picked (or none of them installed) it takes all apps but
     * this one, whose API calls and probes must not go through it.
     */
    private fun establishTun(): ParcelFileDescriptor? {
        val builder = Builder().setSession(getString(R.string.app_name)).setMtu(1500)
            .addAddress("10.10.0.2", 32).addRoute("0.0.0.0", 0)
            .addAddress("fd10::2", 128).addRoute("::", 0)
            .addDnsServer("1.1.1.1")
        val picked = getSharedPreferences(AppLocale.PREFS_NAME, MODE_PRIVATE).getStringSet(KEY_SELECTED_APPS, null).orEmpty()
        // addAllowedApplication throws for a package that is no longer installed.
        val allowed = (picked - packageName).count { runCatching { builder.addAllowedApplication(it) }.isSuccess }
        if (allowed == 0) builder.addDisallowedApplication(packageName)
        return builder.establish()
    }

    /**
     * Replaces the running core with one for [node] (null: fallback) and sets [status]; does nothing
     * once stopping. The caller holds [coreLock].
     */
    private fun startOrRestartCoreLocked(node: VlessConfig?, domains: List<String>, status: VpnStatus) {
        val tun = tunInterface
        if (stopping.get() || tun == null) return
        stopVpnResources(coreController, coreThread, null)
        val config = coreConfig(tun.fd, node, domains).toString()
        val controller = CoreController()
        coreController = controller
        coreThread = thread(name = "core") {
            try {
                controller.startLoop(config)
            } catch (e: Exception) {
                Log.e(TAG, "Ядро не запустилось", e)
                // A failed proxy run falls back; a failed fallback run has nothing to fall back to.
                if (node != null && coreController === controller && !stopping.get()) {
                    serviceScope.launch { switchToFallbackFromCore(node) }
                }
            }
        }
        _vpnStatus.value = status
    }

    /**
     * The core's config: the TUN as inbound; through the node [domains] (all traffic without
     * domains); with no node, everything direct (with domains) or blocked (without).
     */
    private fun coreConfig(tunFd: Int, node: VlessConfig?, domains: List<String>): JSONObject {
        val outbounds = JSONArray()
        val rules = JSONArray()
        val everything = JSONObject().put("type", "field").put("network", "tcp,udp")
        if (node != null) {
            val user = JSONObject().put("id", node.uuid).put("encryption", "none").put("flow", node.flow)
            val server = JSONObject().put("address", node.host).put("port", node.port).put("users", JSONArray().put(user))
            val stream = JSONObject().put("network", node.network).put("security", node.security)
                .put("tlsSettings", JSONObject().put("serverName", node.sni.ifBlank { node.host }))
            outbounds.put(JSONObject().put("tag", "proxy").put("protocol", "vless")
                .put("settings", JSONObject().put("vnext", JSONArray().put(server))).put("streamSettings", stream))
            if (domains.isNotEmpty()) {
                outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                rules.put(JSONObject().put("type", "field").put("domain", JSONArray(domains.map { "domain:$it" })).put("outboundTag", "proxy"))
                rules.put(everything.put("outboundTag", "direct"))
            } else {
                rules.put(everything.put("outboundTag", "proxy"))
            }
        } else if (domains.isNotEmpty()) {
            outbounds.put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
            rules.put(everything.put("outboundTag", "direct"))
        } else {
            outbounds.put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            rules.put(everything.put("outboundTag", "block"))
        }
        val inbound = JSONObject().put("tag", "tun").put("protocol", "tun")
            .put("settings", JSONObject().put("fd", tunFd).put("mtu", 1500))
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray(listOf("http", "tls"))))
        return JSONObject().put("inbounds", JSONArray().put(inbound)).put("outbounds", outbounds)
            .put("routing", JSONObject().put("rules", rules))
    }

    private fun domainsOf(json: JSONObject): List<String> {
        val array = json.optJSONArray("domains") ?: return emptyList()
        return List(array.length()) { array.optString(it) }.filter { it.isNotBlank() }
    }

    /** Stops the check, the callback, the core and the TUN; the status goes back to DISCONNECTED. */
    private fun stopVpn() {
        stopping.set(true)
        connectJob?.cancel()
        networkCheckJob?.cancel()
        networkCallback?.let { connectivity.unregisterNetworkCallback(it) }
        networkCallback = null
        synchronized(coreLock) {
            stopVpnResources(coreController, coreThread, tunInterface)
            coreController = null
            coreThread = null
            tunInterface = null
        }
        currentConfig = null
        _vpnStatus.value = VpnStatus.DISCONNECTED
        stopSelf()
    }
}

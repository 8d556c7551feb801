package com.example.myvpn

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

// SKELETON: replaced by the full service (issue 4).
class MyVpnService : VpnService() {
    companion object {
        const val KEY_SELECTED_APPS = "selected_apps"
        val _vpnStatus = MutableStateFlow(VpnStatus.DISCONNECTED)
        fun isDeactivationError(t: Throwable?): Boolean = (t as? ApiClient.ApiException)?.status == 403
        fun start(context: Context) { TODO() }
        fun stop(context: Context) { TODO() }
    }
    var currentConfig: VlessConfig? = null
    var currentDomains: List<String> = emptyList()
    val serviceScope: CoroutineScope get() = TODO()
    var networkCheckJob: Job? = null
    val stopping = AtomicBoolean(false)
    fun debugLog(tag: String, message: String) {}
    suspend fun checkServerReachable(host: String, port: Int, timeoutMs: Int): Boolean = TODO()
    suspend fun tryRotateConfig(): VlessConfig? = TODO()
    suspend fun switchToFallback(config: VlessConfig, domains: List<String>) { TODO() }
    suspend fun switchToConnectedProxy(config: VlessConfig, domains: List<String>) { TODO() }
    fun closeTun(descriptor: ParcelFileDescriptor) { TODO() }
}

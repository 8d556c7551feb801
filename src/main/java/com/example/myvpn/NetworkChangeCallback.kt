/*
 * Watches network changes and re-checks whether the VPN server is reachable on the new network,
 * then switches the service between proxied and fallback modes. It ignores the first onAvailable
 * if it arrives within one second of registration. After that it waits 1.5 seconds and probes the
 * current config, rotating to another config if the probe fails. Only one check runs at a time,
 * because each onAvailable or onLost cancels the job stored in networkCheckJob.
 */
package com.example.myvpn

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * NetworkCallback для отслеживания смены сети с учётом `initialCallbackHandled` и
 * проверки доступности VPN-сервера на новой сети с ротацией конфигов.
 */
class NetworkChangeCallback(
    private val initialCallbackHandled: AtomicBoolean,
    private val registeredAt: Long,
    private val service: MyVpnService,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        // Игнорируем начальный onAvailable при регистрации callback (только если прошло < 1 сек)
        val timeSinceRegistered = SystemClock.elapsedRealtime() - registeredAt
        // The skip happens at most once, since the flag ends up set on both paths. For example,
        // registered at 5000 ms and called at 5400 ms gives 400 < 1000, so the call is ignored.
        if (!initialCallbackHandled.get() && timeSinceRegistered < 1000L) {
            initialCallbackHandled.set(true)
            return
        }
        initialCallbackHandled.set(true)

        // With no active config there is nothing to probe.
        val config = service.currentConfig ?: return

        // Отменяем предыдущую проверку сети, если она ещё выполняется
        service.networkCheckJob?.cancel()

        service.networkCheckJob = service.serviceScope.launch {
            // If this job is cancelled during the delay, the check never runs.
            delay(1500L)

            service.debugLog("MyVpnService", "Смена основной сети, проверка доступности узла...")
            var configToCheck = config
            var reachable = service.checkServerReachable(
                configToCheck.host, configToCheck.port, 2500
            )

            // Если текущий конфиг недоступен - пробуем ротировать
            if (!reachable) {
                val rotated = service.tryRotateConfig()
                if (rotated != null) {
                    reachable = service.checkServerReachable(
                        rotated.host, rotated.port, 2500
                    )
                    // The rotated config becomes current only if it also answers within 2500 ms.
                    if (reachable) {
                        configToCheck = rotated
                        service.currentConfig = rotated
                    }
                }
            }

            // Checked after the probes, so a stop that began while they ran prevents any mode
            // switch.
            if (service.stopping.get()) return@launch

            val status = MyVpnService._vpnStatus.value
            val isFallback = status == VpnStatus.FALLBACK_DIRECT || status == VpnStatus.FALLBACK_BLOCKED

            // Only FALLBACK_* to proxy, or CONNECTED_PROXY to fallback, triggers a switch. Any
            // other status is left unchanged.
            if (reachable) {
                if (isFallback) {
                    Log.i("MyVpnService", "Сеть изменилась и узел доступен! Переключаем на ускоренное соединение")
                    service.switchToConnectedProxy(configToCheck, service.currentDomains)
                }
            } else {
                if (status == VpnStatus.CONNECTED_PROXY) {
                    Log.w("MyVpnService", "В новой сети узел недоступен! Переключаем в fallback")
                    service.switchToFallback(config, service.currentDomains)
                }
            }
        }
    }

    override fun onLost(network: Network) {
        // Отменяем проверку сети при потере сети
        service.networkCheckJob?.cancel()
    }
}

package com.example.myvpn

/**
 * Переключение в fallback-режим из потока ядра (startOrRestartCoreLocked).
 */
suspend fun MyVpnService.switchToFallbackFromCore(config: VlessConfig) {
    // Domains come from service state; only the config is passed in by the core.
    val domains = currentDomains
    switchToFallback(config, domains)
}

/*
 * Shuts down the core loop, waits up to 500 ms for its thread, then closes the TUN descriptor. An
 * exception from stopLoop is logged, so the remaining steps still run.
 */
package com.example.myvpn

import android.os.ParcelFileDescriptor
import android.util.Log
import libv2ray.CoreController

/**
 * Остановка ядра и закрытие TUN fd.
 */
fun MyVpnService.stopVpnResources(
    controller: CoreController?,
    thread: Thread?,
    descriptor: ParcelFileDescriptor?,
) {
    try {
        controller?.stopLoop()
    } catch (e: Exception) {
        Log.e("MyVpnService", "Ошибка при остановке ядра", e)
    }
    if (thread != null && thread.isAlive) {
        joinThreadBriefly(thread)
    }
    if (descriptor != null) {
        closeTun(descriptor)
    }
}

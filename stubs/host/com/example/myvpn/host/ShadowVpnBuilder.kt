/*
 * Stand-in for the TUN device, which Robolectric lacks: there `VpnService.Builder.establish()`
 * returns null and `addAddress(String, Int)` throws. This shadow records the builder calls that
 * the service makes and establishes a ParcelFileDescriptor of a temp file. Registered in
 * robolectric.properties; its state is static, so tests clear it with [reset].
 */
package com.example.myvpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var realBuilder: VpnService.Builder

    @Implementation fun setSession(session: String): VpnService.Builder = record("session $session")
    @Implementation fun setMtu(mtu: Int): VpnService.Builder = record("mtu $mtu")
    @Implementation fun addAddress(address: String, prefixLength: Int): VpnService.Builder = record("address $address/$prefixLength")
    @Implementation fun addRoute(address: String, prefixLength: Int): VpnService.Builder = record("route $address/$prefixLength")
    @Implementation fun addDnsServer(address: String): VpnService.Builder = record("dns $address")
    @Implementation fun addAllowedApplication(packageName: String): VpnService.Builder = record("allow $packageName")
    @Implementation fun addDisallowedApplication(packageName: String): VpnService.Builder = record("disallow $packageName")

    @Implementation fun establish(): ParcelFileDescriptor {
        calls += "establish"
        val file = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE).also { established += it }
    }

    private fun record(call: String): VpnService.Builder {
        calls += call
        return realBuilder
    }

    companion object {
        /** Every builder call, in order. */
        val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        /** Every device established, in order. */
        val established: MutableList<ParcelFileDescriptor> = java.util.Collections.synchronizedList(mutableListOf())

        fun reset() {
            calls.clear()
            established.clear()
        }
    }
}

/*
 * Starts and stops MyVpnService through its static start and stop, then hands the intent to a
 * Robolectric service controller. Results are read by polling the shared MyVpnService._vpnStatus
 * value and the service's coreController. ShadowVpnBuilder records builder calls and established
 * interfaces; it is reset before each test, and any live controller is destroyed after it. Every
 * test first pays an order so a node config is cached, then closes or reopens the server's nodes
 * to drive which outbound the core gets.
 */
package com.example.myvpn

import android.app.Application
import android.net.ConnectivityManager
import androidx.compose.runtime.mutableStateOf
import com.example.myvpn.host.ApiServer
import com.example.myvpn.host.ShadowVpnBuilder
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

/** The VPN service jobs (on/off, network change) against the server replacement's nodes. */
@RunWith(RobolectricTestRunner::class)
class MyVpnServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept across deliver calls, so a stop intent reaches the instance the start created; stop
     * clears it.
     */
    private var controller: ServiceController<MyVpnService>? = null
    private val status get() = MyVpnService._vpnStatus.value

    @Before
    fun clearTun() = ShadowVpnBuilder.reset()

    @After
    fun destroyService() {
        controller?.destroy()
    }

    /** Pays an order, so the config call caches a node for this device. */
    private fun subscribe(s: ApiServer) = runBlocking {
        s.pointApp(app)
        // plan_1 for 30 days in usdt; the order is marked paid on the server before the config
        // call.
        val order = ApiClient.createCheckout(app, "plan_1", 30, "usdt").getOrThrow()
        s.orders[order.orderId]!!.paid = true
        ApiClient.getClientConfig(app).getOrThrow()
    }

    /** Hands the intent that the app sent to the service, as the system does. */
    private fun deliver(): MyVpnService {
        val intent = shadowOf(app).nextStartedService
        // Builds and creates the service only when no controller is live; otherwise the intent
        // goes to the running instance.
        val service = (controller ?: Robolectric.buildService(MyVpnService::class.java, intent).create().also { controller = it }).get()
        // onStartCommand is called directly with start id 1, flags 0.
        service.onStartCommand(intent, 0, 1)
        return service
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // Fails after 15 seconds, naming the current status in the message.
            check(System.currentTimeMillis() < end) { "timed out, status $status" }
            Thread.sleep(20)
        }
    }

    private fun start(expected: VpnStatus): MyVpnService {
        MyVpnService.start(app)
        val service = deliver()
        // Also waits for the core to be running, not only for the status.
        waitFor { status == expected && service.coreController?.isRunning == true }
        return service
    }

    private fun stop() {
        MyVpnService.stop(app)
        deliver()
        // Destroyed and cleared, so the next start builds a new service.
        controller!!.destroy()
        controller = null
    }

    private fun coreConfig(service: MyVpnService) = service.coreController!!.config!!

    @Test
    fun startProxiesThePickedAppsAndStopEndsIt() = ApiServer().use { s ->
        subscribe(s)
        // commit writes synchronously, so the service reads the picked app when it starts.
        app.getSharedPreferences(AppLocale.PREFS_NAME, 0).edit()
            .putStringSet(MyVpnService.KEY_SELECTED_APPS, setOf("org.example.browser")).commit()
        val service = start(VpnStatus.CONNECTED_PROXY)
        assertTrue("allow org.example.browser" in ShadowVpnBuilder.calls)
        // With an app picked, only that app is allowed and nothing is disallowed.
        assertFalse(ShadowVpnBuilder.calls.any { it.startsWith("disallow") })
        assertTrue("\"port\":${s.nodes[0].port}" in coreConfig(service))
        val core = service.coreController!!
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // One network callback is registered while connected; after the stop none is left.
        assertEquals(1, connectivity.networkCallbacks.size)

        MyVpnService.stop(app)
        deliver()
        assertFalse(core.isRunning)
        // The established tunnel's file descriptor is closed on stop.
        assertFalse(ShadowVpnBuilder.established.single().fileDescriptor.valid())
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertEquals(VpnStatus.DISCONNECTED, status)
    }

    @Test
    fun unreachableNodeRotatesElseFallsBackDirectWithDomainsAndBlockedWithout() = ApiServer().use { s ->
        subscribe(s)
        // With the first node closed, the service moves to the second node's port.
        s.nodes[0].close()
        var service = start(VpnStatus.CONNECTED_PROXY)
        assertEquals(s.nodes[1].port, service.currentConfig!!.port)
        assertTrue("\"port\":${s.nodes[1].port}" in coreConfig(service))
        // With no apps picked, the app's own package is disallowed.
        assertTrue(ShadowVpnBuilder.calls.contains("disallow ${app.packageName}"))
        stop()

        s.nodes[1].close()
        // Both nodes closed and no domains from the server: the core gets a blackhole config and
        // no vless outbound.
        service = start(VpnStatus.FALLBACK_BLOCKED)
        assertTrue("blackhole" in coreConfig(service) && "vless" !in coreConfig(service))
        stop()

        // Once the server sends a domain list, the fallback is direct (freedom) for those domains
        // instead.
        s.domains = listOf("example.org")
        service = start(VpnStatus.FALLBACK_DIRECT)
        assertTrue("freedom" in coreConfig(service) && "vless" !in coreConfig(service))
        assertEquals(listOf("example.org"), service.currentDomains)
    }

    @Test
    fun coreFailingOnTheNodeConfigFallsBack() = ApiServer().use { s ->
        subscribe(s)
        // The cached node now has a malformed uuid, so the core fails on the node config and the
        // service falls back to blocked.
        ApiClient.saveCachedVlessConfig(app, ApiClient.getCachedVlessConfig(app)!!.put("uuid", "not-a-uuid"))
        val service = start(VpnStatus.FALLBACK_BLOCKED)
        assertTrue("blackhole" in coreConfig(service))
    }

    @Test
    fun networkChangeSwitchesByNodeReachabilityAndOnLostCancelsTheCheck() = ApiServer().use { s ->
        subscribe(s)
        val service = start(VpnStatus.CONNECTED_PROXY)
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        val network = ShadowNetwork.newInstance(1)
        // The first onAvailable after registration starts no check.
        callback.onAvailable(network) // the system's first callback on registration: dropped
        assertNull(service.networkCheckJob)
        // All nodes are closed, so a check that completed would switch to the fallback.
        s.nodes.forEach { it.close() }

        callback.onAvailable(network)
        val check = service.networkCheckJob!!
        // onLost cancels the running check before it completes, so the status is still
        // CONNECTED_PROXY.
        callback.onLost(network)
        runBlocking { withTimeout(5_000) { check.join() } }
        assertTrue(check.isCancelled)
        assertEquals(VpnStatus.CONNECTED_PROXY, status)

        callback.onAvailable(network)
        waitFor { status == VpnStatus.FALLBACK_BLOCKED }
        // Once the nodes are reopened, the next network change goes back to the proxy with a vless
        // outbound.
        s.nodes.forEach { it.reopen() }
        callback.onAvailable(network)
        waitFor { status == VpnStatus.CONNECTED_PROXY && service.coreController?.isRunning == true }
        assertTrue("vless" in coreConfig(service))
    }

    @Test
    fun deactivationAtStartupStopsTheVpnAndLogsOut() = ApiServer().use { s ->
        subscribe(s)
        val core = start(VpnStatus.CONNECTED_PROXY).coreController!!
        // The server now reports the device as deactivated, which startup acts on.
        s.devices.values.single().deactivated = true
        val token = mutableStateOf<String?>("token")
        runBlocking { mainAppStartup(app, token, mutableStateOf(null), mutableStateOf(null)) }
        // Delivers the stop intent that startup sent to the service.
        deliver()
        assertEquals(VpnStatus.DISCONNECTED, status)
        assertFalse(core.isRunning)
        assertNull(token.value)
        assertEquals(app.getString(R.string.access_disabled), ShadowToast.getTextOfLatestToast())

        // Logged out: no node to start with.
        MyVpnService.start(app)
        deliver()
        waitFor { status == VpnStatus.DISCONNECTED }
        assertEquals(1, ShadowVpnBuilder.established.size)
    }
}

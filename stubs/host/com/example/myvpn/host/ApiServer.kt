/*
 * Stand-in for the project's backend API server, which can't be had here. HTTPS on 127.0.0.1 with
 * the self-signed key that the test JVM trusts (javax.net.ssl.trustStore); all state in memory.
 * It serves the endpoints that the app calls, in the JSON shapes that the app's parsers read:
 * - activation codes are licence keys: none is made, so every code is refused with a message;
 * - Google login accepts an unexpired ID token from accounts.google.com that names an email and
 *   registers the device, with no subscription;
 * - the payment provider answers unpaid: orders stay pending. Only test code may set an order's
 *   `paid`; the next status or config call then gives the device a subscription and a node;
 * - nodes are TCP listeners on this machine; `force_rotate` moves the device to the next one;
 * - a deactivated device's config call fails with 403;
 * - started with an update file, it offers it (newer version code, SHA-256, https link) and
 *   serves it.
 * [pointApp] writes its address into the app's saved mirror list.
 */
package com.example.myvpn.host

import android.content.Context
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(
    private val update: Update? = null,
    nodeCount: Int = 2,
) : AutoCloseable {

    /** An update file offered to apps older than [versionCode]. */
    class Update(val apk: File, val versionCode: Long, val versionName: String)

    class Device(val hardwareId: String) {
        @Volatile var token: String? = null
        @Volatile var deactivated = false
        @Volatile var subscription: JSONObject? = null
        @Volatile var nodeIndex = 0
        val uuid: String = UUID.randomUUID().toString()
    }

    class Order(val id: String, val device: Device, val planId: String, val days: Int, val paymentMethod: String) {
        /** Set by tests alone: the stand-in for the payment provider never pays. */
        @Volatile var paid = false
        @Volatile var applied = false
    }

    /** A node: a TCP listener on this machine that accepts and closes connections. */
    class Node {
        @Volatile private var socket: ServerSocket? = null
        /** While the node is down its port stays taken by a socket that doesn't listen, so nothing answers there. */
        @Volatile private var hold: Socket? = null
        @Volatile private var acceptor: Thread? = null
        val port: Int

        init {
            open(0)
            port = socket!!.localPort
        }

        private fun open(port: Int) {
            val listener = ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            }
            socket = listener
            acceptor = Thread {
                while (!listener.isClosed) runCatching { listener.accept().close() }
            }.apply { isDaemon = true; start() }
        }

        fun reopen() {
            if (socket?.isClosed != false) {
                hold?.close()
                hold = null
                open(port)
            }
        }

        /** Returns once the accept thread has ended: only then has the JDK finished closing the listener. */
        fun close() {
            socket?.close()
            acceptor?.join()
            if (hold == null) hold = Socket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
            }
        }

        internal fun release() {
            socket?.close()
            hold?.close()
        }
    }

    val devices = ConcurrentHashMap<String, Device>()
    val orders = ConcurrentHashMap<String, Order>()
    val nodes = List(nodeCount) { Node() }

    /** Domains sent with each node config. */
    @Volatile var domains: List<String> = emptyList()

    /** When set, every successful answer carries it as `api_mirrors`. */
    @Volatile var apiMirrors: List<Any?>? = null

    /** Every request as "METHOD path", in order. */
    val requests: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    private val paymentMethods = setOf("freekassa", "usdt", "btc", "eth", "ltc", "xaut")

    val tariffs = JSONArray().apply {
        for ((devices, usd, rub) in listOf(Triple(1, 2.0, 190), Triple(3, 3.5, 330), Triple(5, 5.0, 470))) {
            val periods = JSONObject()
            for ((days, months, discount) in listOf(Triple(30, 1, 0), Triple(90, 3, 10), Triple(365, 12, 25))) {
                val amountUsdt = usd * months * (100 - discount) / 100
                val amountRub = rub * months * (100 - discount) / 100
                periods.put(days.toString(), JSONObject()
                    .put("amount_usdt", amountUsdt)
                    .put("amount_rub", amountRub)
                    .put("price_formatted", "%.2f USDT / %d ₽".format(java.util.Locale.ROOT, amountUsdt, amountRub)))
            }
            put(JSONObject().put("id", "plan_$devices").put("name", "$devices devices").put("device_limit", devices)
                .put("price_usd", usd).put("price_rub", rub).put("period_prices", periods))
        }
    }

    private val executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        executor = this@ApiServer.executor
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String = "https://127.0.0.1:${server.address.port}"

    /** Makes the app send its requests here. */
    fun pointApp(context: Context) {
        context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).edit()
            .putString("api_mirrors", JSONArray(listOf(url)).toString()).commit()
    }

    fun deviceByToken(token: String?): Device? = devices.values.firstOrNull { token != null && it.token == token }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
        nodes.forEach { it.release() }
    }

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private class Reply(val status: Int, val json: JSONObject)

    private fun error(status: Int, detail: String) = Reply(status, JSONObject().put("detail", detail))

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests += "${exchange.requestMethod} $path"
        val query = exchange.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        if (exchange.requestMethod == "GET" && update != null && path == "/updates/${update.apk.name}") {
            exchange.sendResponseHeaders(200, update.apk.length())
            exchange.responseBody.use { out -> update.apk.inputStream().use { it.copyTo(out) } }
            return
        }
        if (path.startsWith("/pay/")) {
            val page = "<html><body>Order ${path.removePrefix("/pay/")}: waiting for the payment provider.</body></html>".toByteArray()
            exchange.sendResponseHeaders(200, page.size.toLong())
            exchange.responseBody.use { it.write(page) }
            return
        }
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val hardwareId = exchange.requestHeaders.getFirst("X-Hardware-Id") ?: body.optString("hardware_id", "")
        val reply = when {
            exchange.requestMethod == "POST" && path == "/api/v1/auth/activate-code" ->
                if (body.optString("code").isBlank()) error(422, "Enter an activation code")
                else error(400, "Activation code not found or already used")
            exchange.requestMethod == "POST" && path == "/api/v1/auth/google" -> googleLogin(body)
            exchange.requestMethod == "GET" && path == "/api/v1/client/config" ->
                config(deviceByToken(token) ?: devices[hardwareId], query["force_rotate"] == "true")
            exchange.requestMethod == "GET" && path == "/api/v1/client/tariffs" -> Reply(200, JSONObject().put("tariffs", tariffs))
            exchange.requestMethod == "POST" && path == "/api/v1/client/checkout" ->
                checkout(deviceByToken(token) ?: devices.getOrPut(hardwareId) { Device(hardwareId) }, body)
            exchange.requestMethod == "GET" && path.matches(Regex("/api/v1/client/payments/[^/]+/status")) -> {
                val order = orders[path.split('/')[5]]
                if (order == null) error(404, "Order not found")
                else Reply(200, JSONObject().put("status", if (order.paid) "paid" else "pending").also { applyPaidOrders() })
            }
            exchange.requestMethod == "GET" && path == "/api/v1/updates/check" -> updateCheck(query["version_code"]?.toLongOrNull() ?: 0L)
            else -> error(404, "Not found")
        }
        if (reply.status in 200..299) apiMirrors?.let { reply.json.put("api_mirrors", JSONArray(it)) }
        val bytes = reply.json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun googleLogin(body: JSONObject): Reply {
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.getString("id_token").split('.')[1])))
        }.getOrNull()
        val valid = claims != null && claims.optString("iss") == "https://accounts.google.com" &&
            claims.optString("email").isNotBlank() && claims.optLong("exp") > System.currentTimeMillis() / 1000
        val hardwareId = body.optString("hardware_id")
        if (!valid || hardwareId.isBlank()) return error(401, "Google sign-in was not accepted")
        val device = devices.getOrPut(hardwareId) { Device(hardwareId) }
        val token = UUID.randomUUID().toString().also { device.token = it }
        return Reply(200, JSONObject().put("token", token))
    }

    private fun config(device: Device?, forceRotate: Boolean): Reply {
        if (device == null) return error(401, "Unknown device")
        if (device.deactivated) return error(403, "Device deactivated")
        applyPaidOrders()
        val subscription = device.subscription
        if (subscription == null || subscription.getLong("expires_at") <= System.currentTimeMillis() / 1000) {
            return error(402, "No active subscription")
        }
        if (forceRotate) device.nodeIndex = (device.nodeIndex + 1) % nodes.size
        val node = nodes[device.nodeIndex]
        val config = JSONObject().put("uuid", device.uuid).put("host", "127.0.0.1").put("port", node.port)
            .put("security", "tls").put("sni", "node${device.nodeIndex + 1}.myvpn.example.com").put("network", "tcp")
            .put("domains", JSONArray(domains))
        return Reply(200, JSONObject().put("vless_config", config).put("subscription", subscription))
    }

    private fun checkout(device: Device, body: JSONObject): Reply {
        val plan = plan(body.optString("plan_id")) ?: return error(400, "Unknown plan")
        val days = body.optInt("duration_days")
        if (!plan.getJSONObject("period_prices").has(days.toString())) return error(400, "Unknown period")
        val method = body.optString("payment_method")
        if (method !in paymentMethods) return error(400, "Unknown payment method")
        val order = Order(UUID.randomUUID().toString(), device, plan.getString("id"), days, method)
        orders[order.id] = order
        return Reply(200, JSONObject().put("order_id", order.id).put("payment_url", "$url/pay/${order.id}"))
    }

    private fun plan(id: String): JSONObject? =
        (0 until tariffs.length()).map { tariffs.getJSONObject(it) }.firstOrNull { it.getString("id") == id }

    /** A paid order gives its device the plan for the order's days, from now or from its current end. */
    private fun applyPaidOrders() {
        for (order in orders.values) synchronized(order) {
            if (!order.paid || order.applied) return@synchronized
            order.applied = true
            val plan = plan(order.planId)!!
            val now = System.currentTimeMillis() / 1000
            val start = maxOf(now, order.device.subscription?.optLong("expires_at") ?: 0L)
            order.device.subscription = JSONObject().put("plan_id", plan.getString("id")).put("plan_name", plan.getString("name"))
                .put("device_limit", plan.getInt("device_limit")).put("expires_at", start + order.days * 86_400L)
        }
    }

    private fun updateCheck(versionCode: Long): Reply {
        if (update == null || update.versionCode <= versionCode) return Reply(200, JSONObject().put("update_available", false))
        val sha256 = MessageDigest.getInstance("SHA-256").digest(update.apk.readBytes()).joinToString("") { "%02x".format(it) }
        return Reply(200, JSONObject().put("update_available", true).put("version_code", update.versionCode)
            .put("version_name", update.versionName).put("sha256", sha256).put("size_bytes", update.apk.length())
            .put("download_urls", JSONArray(listOf("$url/updates/${update.apk.name}"))))
    }
}

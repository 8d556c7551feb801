/*
 * Drives each API job through the app's own functions against a local ApiServer. Each test opens
 * the server with use and points the app at it, so the server is closed when the block ends.
 * Outcomes are read from three places: values ApiClient stores, Robolectric shadows for toasts and
 * started activities, and the server's own devices and orders maps. Busy flags are Compose states
 * that start true, so each test can assert the function cleared them. The update tests first give
 * the installed package a certificate from a PKCS12 file in the update.dir directory, so the
 * signer comparison has a known key.
 */
package com.example.myvpn

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.example.myvpn.host.ApiServer
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.X509Certificate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The API jobs, each through the app's own functions against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Idles the main looper before reading, so a toast posted from the code under test is shown
     * first; returns null when no toast appeared.
     */
    private fun toast(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun activationCodeIsRefusedWithTheServersMessage() = ApiServer().use { s ->
        s.pointApp(app)
        val busy = mutableStateOf(true)
        // The success callback throws if it is called, so reaching the assertions shows the
        // refused code never counted as activated.
        runBlocking { activateCodeAndReport(app, "ABCD-1234", busy) { error("activated") } }
        assertEquals("Activation code not found or already used", toast())
        assertFalse(busy.value)
        // A refused code must not leave a device token behind.
        assertNull(ApiClient.getDeviceToken(app))
    }

    @Test
    fun googleLoginStoresTokenAndCancelledPickerIsSilent() = ApiServer().use { s ->
        s.pointApp(app)
        val busy = mutableStateOf(true)
        var activated = 0
        // With no Google account on the device, sign-in ends quietly: no toast, no activation and
        // busy cleared.
        runBlocking { googleSignInAction(app, busy) { activated++ } }
        assertNull(toast())
        assertEquals(0, activated)
        assertFalse(busy.value)

        // Once a com.google account exists, the second attempt activates once and stores the same
        // token the server issued for this hardware id.
        shadowOf(AccountManager.get(app)).addAccount(Account("user@gmail.com", "com.google"))
        runBlocking { googleSignInAction(app, busy) { activated++ } }
        assertEquals(1, activated)
        assertEquals(s.devices[ApiClient.getHardwareId(app)]!!.token, ApiClient.getDeviceToken(app))
    }

    @Test
    fun tariffsComeFromServerAndFallBackWhenItIsDown() {
        // The server is closed when use ends, so the second fetch below runs with no server to
        // reach.
        val served = ApiServer().use { s ->
            s.pointApp(app)
            runBlocking { ApiClient.getTariffs(app) }.getOrThrow()
        }
        assertEquals(listOf("plan_1", "plan_3", "plan_5"), served.map { it.id })
        // plan_3 as served has prices for 30, 90 and 365 days.
        assertEquals(listOf(30, 90, 365), TariffPeriods.available(served[1]))
        // The server is closed now: the saved mirror can't be reached.
        val fallback = runBlocking { ApiClient.getTariffs(app) }.getOrThrow()
        // With the server down, getTariffs still succeeds and returns a longer built-in list that
        // includes plan_10 and plan_dedicated.
        assertEquals(listOf("plan_1", "plan_3", "plan_5", "plan_10", "plan_dedicated"), fallback.map { it.id })
    }

    @Test
    fun checkoutOpensPaymentPageAndKeepsOrderOrToasts() = ApiServer().use { s ->
        s.pointApp(app)
        val busy = mutableStateOf(true)
        val order = mutableStateOf<String?>(null)
        // Buys plan_3 for 90 days in usdt; on success the order state holds the server's order id
        // and the page at /pay/<id> is opened with ACTION_VIEW.
        runBlocking { launchCheckout(app, 90, mutableStateOf("plan_3"), mutableStateOf("usdt"), busy, order) }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("${s.url}/pay/${order.value}", opened.dataString)
        // Exactly one order exists on the server, and it is the one kept in the order state.
        assertEquals(setOf(order.value), s.orders.keys)
        assertFalse(busy.value)

        // A plan of the built-in list that the server does not sell.
        busy.value = true
        // plan_10 is not sold by the server: the refusal is toasted, no page is opened and busy is
        // still cleared.
        runBlocking { launchCheckout(app, 30, mutableStateOf("plan_10"), mutableStateOf("usdt"), busy, order) }
        assertEquals("Unknown plan", toast())
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(busy.value)
    }

    @Test
    fun paymentIsPendingUntilPaid() = ApiServer().use { s ->
        s.pointApp(app)
        val orderId = runBlocking { ApiClient.createCheckout(app, "plan_1", 30, "btc") }.getOrThrow().orderId
        assertEquals("pending", runBlocking { ApiClient.getPaymentStatus(app, orderId) }.getOrThrow())
        // Only the server-side paid flag changes between the two calls, which moves the status
        // from pending to paid.
        s.orders[orderId]!!.paid = true
        assertEquals("paid", runBlocking { ApiClient.getPaymentStatus(app, orderId) }.getOrThrow())
    }

    @Test
    fun startupRefreshesConfigAndSubscription() = ApiServer().use { s ->
        s.pointApp(app)
        val hardwareId = ApiClient.getHardwareId(app)
        // expires_at is sent in epoch seconds, five days ahead; the SubscriptionInfo check below
        // expects it times 1000, in milliseconds.
        val expiresAt = System.currentTimeMillis() / 1000 + 5 * 86_400
        s.devices[hardwareId] = ApiServer.Device(hardwareId).apply {
            token = "device-token"
            subscription = JSONObject().put("plan_id", "plan_3").put("plan_name", "3 devices")
                .put("device_limit", 3).put("expires_at", expiresAt)
        }
        ApiClient.saveDeviceToken(app, "device-token")
        val subscription = mutableStateOf<SubscriptionInfo?>(null)
        val update = mutableStateOf<UpdateInfo?>(null)
        runBlocking { mainAppStartup(app, mutableStateOf("device-token"), subscription, update) }
        assertEquals(SubscriptionInfo("plan_3", "3 devices", 3, expiresAt * 1000), subscription.value)
        // Startup also caches the node config; its port is that of the server's first node.
        assertEquals(s.nodes[0].port, ApiClient.getCachedVlessConfig(app)!!.getInt("port"))
        // This server offers no update, so the update state stays null.
        assertNull(update.value)
    }

    /** Gives the installed app the signer of [key] (`signer.p12` or `other.p12` in update.dir). */
    private fun signInstalledAppWith(key: String) {
        // Loads the PKCS12 file named after key; its entry alias is the same name.
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(File(System.getProperty("update.dir"), "$key.p12")).use { load(it, "changeit".toCharArray()) }
        }
        val certificate = store.getCertificate(key) as X509Certificate
        val signature = Signature(certificate.encoded)
        // Sets both the signatures array and signingInfo on the installed package, so the signer
        // comparison finds this certificate whichever field it reads.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signatures = arrayOf(signature)
            signingInfo = SigningInfo(3, listOf(signature), listOf(certificate.publicKey), null)
        }
    }

    /**
     * The server offers the named APK from update.dir as version code 120, version name 1.1.8.
     */
    private fun updateServer(apk: String) =
        ApiServer(ApiServer.Update(File(System.getProperty("update.dir"), apk), 120, "1.1.8"))

    @Test
    fun updateIsCheckedDownloadedVerifiedAndInstalled() = updateServer("update-signer.apk").use { s ->
        s.pointApp(app)
        signInstalledAppWith("signer")
        // checkForUpdate gives null when nothing is offered, so !! asserts that an offer arrived.
        val info = runBlocking { ApiClient.checkForUpdate(app) }.getOrThrow()!!
        assertEquals(120L, info.versionCode)
        var progress = 0f
        val apk = runBlocking { ApiClient.downloadAndVerifyUpdate(app, info) { progress = it } }.getOrThrow()
        // After a full download the progress callback's last value is 1f.
        assertEquals(1f, progress)
        ApiClient.launchInstaller(app, apk)
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer is handed a content: URI rather than a file path.
        assertEquals("content", installer.data!!.scheme)

        // An expected digest that differs from the served file's makes the same download fail with
        // the SHA message; afterwards the file returned by the first download no longer exists.
        val damaged = runBlocking { ApiClient.downloadAndVerifyUpdate(app, info.copy(sha256 = "0".repeat(64))) {} }
        assertEquals(app.getString(R.string.update_err_sha), damaged.exceptionOrNull()!!.userMessage(app, 0))
        assertFalse(apk.exists())
    }

    @Test
    fun updateSignedByAnotherKeyIsRefused() = updateServer("update-other.apk").use { s ->
        s.pointApp(app)
        signInstalledAppWith("signer")
        val info = runBlocking { ApiClient.checkForUpdate(app) }.getOrThrow()!!
        val result = runBlocking { ApiClient.downloadAndVerifyUpdate(app, info) {} }
        assertEquals(app.getString(R.string.update_err_signer), result.exceptionOrNull()!!.userMessage(app, 0))
        // A refused download leaves no update.apk in the cache directory.
        assertFalse(File(app.cacheDir, "update.apk").exists())
    }

    @Test
    fun olderStartupFormInstallsOnlyTrustedUpdates() {
        signInstalledAppWith("signer")
        // The APK signed by the other key must not reach the installer; the one signed by the
        // installed signer must.
        for ((apk, installs) in listOf("update-other.apk" to false, "update-signer.apk" to true)) updateServer(apk).use { s ->
            s.pointApp(app)
            runBlocking { runMainAppStartup(app, mutableStateOf(null), mutableStateOf(null)) }
            // Only an activity with the package-archive MIME type counts as an install; the APK
            // name is the assertion message.
            assertEquals(apk, installs, shadowOf(app).nextStartedActivity?.type == "application/vnd.android.package-archive")
        }
    }

    @Test
    fun answeredMirrorsAreSavedThroughMirrorPolicy() = ApiServer().use { s ->
        s.pointApp(app)
        // Served mirrors: a mixed-case entry with a trailing slash, a plain-http entry, a
        // lowercase duplicate of the first, and a .local name.
        s.apiMirrors = listOf("https://Mirror1.example.org/", "http://plain.example.org", "https://mirror1.example.org", "https://mirror.local")
        assertTrue(runBlocking { ApiClient.requestWithMirrorFallback(app, "/api/v1/client/tariffs") }.isSuccess)
        // Only the first entry, lower-cased and without its slash, is saved; MirrorPolicy rejects
        // the other three.
        assertEquals(listOf("https://mirror1.example.org"), ApiClient.getMirrors(app))
    }
}

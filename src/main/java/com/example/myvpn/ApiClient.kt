package com.example.myvpn

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The backend API: every call goes through the saved mirror list; device facts, the device token,
 * the cached node config and the subscription live in the app's "vpn_prefs" store.
 */
object ApiClient {
    /** Used while no mirror list is saved; a placeholder to be replaced by the real API domain. */
    const val DEFAULT_MIRROR = "https://api.myvpn.example.com"

    private const val KEY_MIRRORS = "api_mirrors"
    private const val KEY_TOKEN = "device_token"
    private const val KEY_CONFIG = "vless_config"
    private const val KEY_SUBSCRIPTION = "subscription"
    private const val KEY_HARDWARE_ID = "hardware_id"

    val SHA256_REGEX = Regex("^[0-9a-fA-F]{64}$")

    /** The server answered [status] with [message] (its `detail` or `message` field). */
    class ApiException(val status: Int, message: String) : Exception(message)

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context).getSharedPreferences(AppLocale.PREFS_NAME, Context.MODE_PRIVATE)

    // --- Requests ---

    suspend fun requestWithMirrorFallback(
        context: Context,
        endpoint: String,
        method: String = "GET",
        jsonBody: JSONObject? = null,
        authToken: String? = null,
    ): Result<JSONObject> = requestWithMirrorFallbackBody(context, endpoint, method, jsonBody, authToken)

    /**
     * Sends the request to each mirror in turn and returns the first JSON answer: a 2xx answer as
     * success, any other as an [ApiException]. A mirror that can't be reached or answers without
     * JSON passes the request to the next one.
     */
    suspend fun executeWithMirrors(
        mirrors: List<String>,
        endpoint: String,
        method: String,
        jsonBody: JSONObject?,
        headers: Map<String, String>,
    ): Result<JSONObject> = withContext(Dispatchers.IO) {
        var lastError: Exception = IOException("No API mirror")
        for (mirror in mirrors) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(mirror.trimEnd('/') + endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 10_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    headers.forEach { (name, value) -> setRequestProperty(name, value) }
                }
                if (jsonBody != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(jsonBody.toString().toByteArray()) }
                }
                val status = connection.responseCode
                val text = (if (status < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                val json = try {
                    JSONObject(text)
                } catch (e: JSONException) {
                    lastError = IOException("HTTP $status without JSON from $mirror")
                    continue
                }
                return@withContext if (status in 200..299) Result.success(json)
                else Result.failure(ApiException(status, json.optString("detail", json.optString("message", "HTTP $status"))))
            } catch (e: IOException) {
                lastError = e
            } catch (e: IllegalArgumentException) {
                lastError = e
            } finally {
                connection?.disconnect()
            }
        }
        Result.failure(lastError)
    }

    /** The saved mirrors, or the built-in one while none is saved. */
    fun getMirrors(context: Context): List<String> {
        val saved = prefs(context).getString(KEY_MIRRORS, null)?.let { raw ->
            runCatching { JSONArray(raw).let { arr -> List(arr.length()) { arr.getString(it) } } }.getOrNull()
        }.orEmpty()
        return saved.ifEmpty { listOf(DEFAULT_MIRROR) }
    }

    /** Saves what [MirrorPolicy.validate] accepts of [mirrors]; nothing accepted keeps the saved list. */
    fun saveMirrors(context: Context, mirrors: List<String>) {
        val accepted = MirrorPolicy.validate(mirrors).accepted
        if (accepted.isNotEmpty()) prefs(context).edit().putString(KEY_MIRRORS, JSONArray(accepted).toString()).apply()
    }

    // --- Device and app facts ---

    /** ANDROID_ID, or a random id made once and kept in the store where the system gives none. */
    @SuppressLint("HardwareIds")
    fun getHardwareId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val prefs = prefs(context)
        return prefs.getString(KEY_HARDWARE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_HARDWARE_ID, it).apply()
        }
    }

    fun isTvDevice(context: Context): Boolean =
        (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    fun getPlatformName(context: Context): String = if (isTvDevice(context)) "android_tv" else "android"

    fun getDeviceModel(context: Context): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    private fun ownPackageInfo(context: Context, flags: Int = 0): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, flags)

    fun appVersionName(context: Context): String = ownPackageInfo(context).versionName ?: BuildConfig.VERSION_NAME

    fun appVersionCode(context: Context): Long = ownPackageInfo(context).longVersionCode

    // --- Stored state ---

    fun getDeviceToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)

    fun saveDeviceToken(context: Context, token: String) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply()
    }

    /** Forgets the token, the node config and the subscription. */
    fun logout(context: Context) {
        prefs(context).edit().remove(KEY_TOKEN).remove(KEY_CONFIG).remove(KEY_SUBSCRIPTION).apply()
    }

    fun saveCachedVlessConfig(context: Context, config: JSONObject) {
        prefs(context).edit().putString(KEY_CONFIG, config.toString()).apply()
    }

    fun getCachedVlessConfig(context: Context): JSONObject? =
        prefs(context).getString(KEY_CONFIG, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun saveSubscription(context: Context, subscription: JSONObject) {
        prefs(context).edit().putString(KEY_SUBSCRIPTION, subscription.toString()).apply()
    }

    /** The saved subscription; `expires_at` is in epoch seconds. null without one. */
    fun getSavedSubscription(context: Context): SubscriptionInfo? {
        val json = prefs(context).getString(KEY_SUBSCRIPTION, null)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
        val expiresAt = json.optLong("expires_at", 0L)
        if (expiresAt <= 0L) return null
        return SubscriptionInfo(
            planId = json.optString("plan_id", ""),
            planName = json.optString("plan_name", ""),
            deviceLimit = json.optInt("device_limit", 0),
            expiresAt = expiresAt * 1000,
        )
    }

    // --- Calls ---

    suspend fun getClientConfig(context: Context, forceRefresh: Boolean = false): Result<JSONObject> =
        getClientConfigBody(context, forceRefresh)

    suspend fun getTariffs(context: Context): Result<List<TariffPlan>> = getTariffsBody(context)

    suspend fun getPaymentStatus(context: Context, orderId: String): Result<String> = getPaymentStatusBody(context, orderId)

    suspend fun createCheckout(context: Context, planId: String, durationDays: Int, paymentMethod: String): Result<CheckoutResponse> =
        createCheckoutBody(context, planId, durationDays, paymentMethod)

    suspend fun activateCode(context: Context, code: String): Result<JSONObject> = activateCodeBody(context, code)

    suspend fun checkAndInstallUpdate(context: Context): Result<Boolean> = checkAndInstallUpdateBody(context)

    /** Exchanges a Google ID token for a device token and saves what comes back. */
    suspend fun googleLogin(context: Context, idToken: String): Result<JSONObject> {
        val body = JSONObject()
            .put("id_token", idToken)
            .put("hardware_id", getHardwareId(context))
            .put("platform", getPlatformName(context))
            .put("device_model", getDeviceModel(context))
        return requestWithMirrorFallback(context, "/api/v1/auth/google", "POST", body).onSuccess { json ->
            val token = json.optString("token", json.optString("device_token", ""))
            if (token.isNotBlank()) saveDeviceToken(context, token)
            (json.optJSONObject("vless_config") ?: json.optJSONObject("config"))?.let { saveCachedVlessConfig(context, it) }
            json.optJSONObject("subscription")?.let { saveSubscription(context, it) }
        }
    }

    // --- Update ---

    /**
     * The offered update, or null when there is none. When the server can't be asked, the debug
     * override answers in its place.
     */
    suspend fun checkForUpdate(context: Context): Result<UpdateInfo?> {
        val response = requestWithMirrorFallback(
            context,
            "/api/v1/updates/check?platform=${getPlatformName(context)}&version_code=${appVersionCode(context)}",
            "GET",
        )
        val json = response.getOrNull() ?: DebugTools.updateOverride(context)
            ?: return Result.failure(response.exceptionOrNull()!!)
        return Result.success(UpdateLogic.parseCheck(json, appVersionCode(context)))
    }

    fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        DigestInputStream(file.inputStream(), digest).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (input.read(buffer) >= 0) Unit
        }
        return digest.digest().toHex()
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    /**
     * Downloads [info] from its links in order, reporting the fraction done, then checks the file
     * (SHA-256, package, version, signers). A refused file is deleted and the failure names why.
     */
    suspend fun downloadAndVerifyUpdate(context: Context, info: UpdateInfo, onProgress: (Float) -> Unit): Result<File> =
        withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "update.apk")
            val downloaded = info.urls.any { url ->
                file.delete()
                runCatching { download(url, file, info.sizeBytes, onProgress) }.isSuccess
            }
            if (!downloaded) {
                file.delete()
                return@withContext Result.failure(LocalizedException(R.string.update_err_download))
            }
            val verdict = archiveVerdict(context, file, info.sha256)
            if (UpdateLogic.settle(file, verdict)) Result.success(file)
            else Result.failure(LocalizedException(refusalMessage(verdict)))
        }

    private fun download(url: String, file: File, expectedSize: Long?, onProgress: (Float) -> Unit) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 30_000
            if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode} from $url")
            val total = connection.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            var done = 0L
            connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total != null) onProgress((done.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /** The archive's package, version code and signers against the installed app's, and its SHA-256. */
    private fun archiveVerdict(context: Context, file: File, expectedSha256: String): UpdateVerdict {
        val flags = PackageManager.GET_SIGNING_CERTIFICATES
        val archive = context.packageManager.getPackageArchiveInfo(file.path, flags)
        val installed = ownPackageInfo(context, flags)
        return UpdateLogic.verify(
            expectedSha256 = expectedSha256,
            actualSha256 = sha256File(file),
            ownPackage = context.packageName,
            archivePackage = archive?.packageName,
            currentVersionCode = installed.longVersionCode,
            archiveVersionCode = archive?.longVersionCode ?: -1L,
            installedSigners = signers(installed),
            archiveSigners = signers(archive),
        )
    }

    /** SHA-256 of each signing certificate, hex. */
    private fun signers(info: PackageInfo?): Set<String> {
        val signing = info?.signingInfo ?: return emptySet()
        val certificates = if (signing.hasMultipleSigners()) signing.apkContentsSigners else signing.signingCertificateHistory
        return certificates.orEmpty().map { cert ->
            MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).toHex()
        }.toSet()
    }

    @StringRes
    private fun refusalMessage(verdict: UpdateVerdict): Int = when (verdict) {
        UpdateVerdict.SHA_MISMATCH -> R.string.update_err_sha
        UpdateVerdict.PACKAGE_MISMATCH -> R.string.update_err_package
        UpdateVerdict.NOT_NEWER -> R.string.update_err_version
        else -> R.string.update_err_signer
    }

    /** Same package, newer version and the installed app's signers. */
    fun isTrustedUpdateApk(context: Context, file: File): Boolean =
        archiveVerdict(context, file, sha256File(file)) == UpdateVerdict.OK

    /** Hands [apk] to the system installer. */
    fun launchInstaller(context: Context, apk: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apk)
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        })
    }
}

/** Opens the payment page in the browser. */
fun openPaymentPage(context: Context, url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Resolves a user-facing message for this throwable. [LocalizedException]
 * carries a resource id that is looked up here so the string follows the
 * in-app language picker; any other throwable surfaces its own message with
 * [fallback] as the last resort.
 */
fun Throwable.userMessage(context: Context, @StringRes fallback: Int): String = when (this) {
    is LocalizedException -> context.getString(resId)
    else -> message?.takeIf { it.isNotBlank() } ?: context.getString(fallback)
}

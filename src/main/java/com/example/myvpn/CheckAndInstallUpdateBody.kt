/*
 * Asks the update endpoint whether a newer build exists for this platform and version code, then
 * tries each listed HTTPS URL in order, downloading to update.apk in the cache directory.
 * downloadUpdate streams one response under a size cap and checks the SHA-256 and
 * ApiClient.isTrustedUpdateApk. The first file that passes is handed to the package installer
 * through a FileProvider URI.
 */
package com.example.myvpn

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Upper bound for the downloaded update APK (200 MiB).
private const val MAX_UPDATE_APK_BYTES = 200L * 1024 * 1024

suspend fun checkAndInstallUpdateBody(context: Context): Result<Boolean> {
    val platform = ApiClient.getPlatformName(context)
    val response =
        ApiClient.requestWithMirrorFallback(context, "/api/v1/updates/check?platform=${platform}&version_code=${ApiClient.appVersionCode(context)}", "GET")
    // A failed check returns early; exceptions thrown while downloading or launching become a
    // failure result instead of propagating.
    val json = response.getOrElse { return Result.failure(it) }
    return runCatching { downloadAndInstallUpdate(context, json) }
}

private fun downloadAndInstallUpdate(context: Context, manifest: JSONObject): Boolean {
    if (!manifest.optBoolean("update_available", false)) return false
    val downloadUrls =
        buildList<String> {
            manifest
                .optJSONArray("download_urls")
                ?.let { urls ->
                    for (index in 0 until urls.length()) {
                        val url = urls.getString(index).trim()
                        if (url.startsWith("https://", ignoreCase = true)) add(url)
                    }
                }
            manifest.optString("download_url", "").trim().takeIf { it.startsWith("https://", ignoreCase = true) }
                ?.takeIf { it !in this }
                ?.let(::add)
        }
    val expectedHash = manifest.optString("sha256", "").trim()
    // A missing or malformed hash, or no usable URL, yields false rather than a failure.
    if (!ApiClient.SHA256_REGEX.matches(expectedHash) || downloadUrls.isEmpty()) return false
    val file = File(context.cacheDir, "update.apk")
    if (file.exists()) file.delete()
    for (downloadUrl in downloadUrls) {
        val connection =
            try {
                (URL(downloadUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 15_000
                    // Redirects are not followed, so a 3xx answer falls outside 200..299 in
                    // downloadUpdate and that URL is skipped.
                    instanceFollowRedirects = false
                }
            } catch (e: Exception) {
                file.delete()
                continue
            }
        val installable = try {
            downloadUpdate(connection, file, context, expectedHash)
        } catch (e: Exception) {
            file.delete()
            false
        } finally {
            connection.disconnect()
        }
        if (!installable) continue
        if (!file.exists() || file.length() == 0L) return false
        val apkUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val installIntent =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
        context.startActivity(installIntent)
        return true
    }
    return false
}

private fun downloadUpdate(connection: HttpURLConnection, file: File, context: Context, expectedHash: String): Boolean {
    // A declared length over the cap is rejected up front, but -1 for an unknown length passes, so
    // the loop below also counts bytes.
    if (connection.responseCode !in 200..299) return false
    if (connection.contentLengthLong > MAX_UPDATE_APK_BYTES) return false
    var downloadedBytes = 0L
    connection.inputStream.use { inputStream ->
        file.outputStream().use { outputStream ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead < 0) break
                downloadedBytes += bytesRead
                // Breaking before the write keeps the file at or under the cap, and the check
                // below then rejects it.
                if (downloadedBytes > MAX_UPDATE_APK_BYTES) break
                outputStream.write(buffer, 0, bytesRead)
            }
        }
    }
    // Oversize, a hash mismatch or a failed trust check deletes the file so no unverified APK
    // stays in the cache.
    if (
        downloadedBytes > MAX_UPDATE_APK_BYTES ||
        !ApiClient.sha256File(file).equals(expectedHash, ignoreCase = true) ||
        !ApiClient.isTrustedUpdateApk(context, file)
    ) {
        file.delete()
        return false
    }
    return true
}

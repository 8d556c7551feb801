/*
 * Turns a server update response into UpdateInfo and judges a downloaded archive. parseCheck
 * rejects any response without a newer version code, a 64-hex-digit hash and at least one https
 * link. verify checks the archive's hash, package, version and signers in that order. settle
 * deletes the file unless the verdict is OK.
 */
package com.example.myvpn

import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * Чистая логика обновления без Android-зависимостей: разбор ответа
 * сервера о наличии обновления и сверка скачанного APK. Битый ответ =
 * обновления нет.
 */
object UpdateLogic {

    private val SHA256_REGEX = Regex("^[0-9a-fA-F]{64}$")

    /** Разбор ответа сервера. null — показывать нечего. */
    fun parseCheck(json: JSONObject, currentVersionCode: Long): UpdateInfo? {
        if (!json.optBoolean("update_available", false)) return null

        // A missing code becomes -1, so it fails the check below for any current code of -1 or
        // more.
        val versionCode = json.optLong("version_code", -1)
        // Защита от даунгрейда.
        if (versionCode <= currentVersionCode) return null

        val sha256 = json.optString("sha256", "").trim()
        if (!SHA256_REGEX.matches(sha256)) return null

        val urls = mutableListOf<String>()
        // Links from the array come first, followed by the single download_url. addUrl drops
        // non-https links and duplicates and keeps the first-seen order.
        json.optJSONArray("download_urls")?.let { array ->
            for (i in 0 until array.length()) addUrl(urls, array.optString(i, ""))
        }
        addUrl(urls, json.optString("download_url", ""))
        if (urls.isEmpty()) return null

        // A zero, negative or missing size becomes null.
        val size = json.optLong("size_bytes", -1).takeIf { it > 0 }
        val name = json.optString("version_name", "").trim()
            .ifBlank { versionCode.toString() }

        return UpdateInfo(
            versionName = name,
            versionCode = versionCode,
            sizeBytes = size,
            sha256 = sha256.lowercase(),
            urls = urls
        )
    }

    private fun addUrl(list: MutableList<String>, raw: String) {
        val url = raw.trim()
        // Принимаем только https: обновление не едет в открытом виде,
        // а финальная проверка SHA-256 всё равно не пустит чужое.
        if (url.startsWith("https://", ignoreCase = true) && url !in list) list += url
    }

    /**
     * Итог сверки скачанного архива. Каждый отказ роднит одно: архив ставить
     * нельзя, а удалить надо.
     */
    fun verify(
        expectedSha256: String,
        actualSha256: String,
        ownPackage: String,
        archivePackage: String?,
        currentVersionCode: Long,
        archiveVersionCode: Long,
        installedSigners: Set<String>,
        archiveSigners: Set<String>
    ): UpdateVerdict = when {
        // The order of these checks decides which single reason is reported: a wrong hash hides
        // every later mismatch.
        !expectedSha256.equals(actualSha256, ignoreCase = true) ->
            UpdateVerdict.SHA_MISMATCH
        archivePackage != ownPackage -> UpdateVerdict.PACKAGE_MISMATCH
        archiveVersionCode <= currentVersionCode -> UpdateVerdict.NOT_NEWER
        // An empty archive signer set is rejected even when the installed set is also empty.
        archiveSigners.isEmpty() || archiveSigners != installedSigners ->
            UpdateVerdict.SIGNER_MISMATCH
        else -> UpdateVerdict.OK
    }

    /** Удаляет проверенный файл при отказе. true — архив годен к установке. */
    fun settle(apkFile: File, verdict: UpdateVerdict): Boolean {
        if (verdict == UpdateVerdict.OK) return true
        // The result of delete is not checked, so the method returns false whether or not the file
        // was removed.
        apkFile.delete()
        return false
    }

    /** Размер в МБ с одним знаком после точки; null — размер неизвестен. */
    fun sizeMegabytes(sizeBytes: Long?): String? = sizeBytes
        ?.takeIf { it > 0 }
        ?.let { String.format(Locale.ROOT, "%.1f", it / (1024.0 * 1024.0)) }
}

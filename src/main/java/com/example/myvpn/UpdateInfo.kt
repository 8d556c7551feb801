/*
 * Parsed update offer built by UpdateLogic.parseCheck, with sha256 lowercased.
 */
package com.example.myvpn

data class UpdateInfo(
    val versionName: String,
    val versionCode: Long,
    val sizeBytes: Long?,
    val sha256: String,
    /** Упорядоченный список зеркал без повторов. */
    val urls: List<String>
)

/*
 * Renders an installed app's icon as a 72×72 Compose bitmap and stores each successful result in
 * appIconCache, keyed by package name.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

fun loadAppIconBitmap(context: Context, packageName: String): ImageBitmap? {
    return try {
        val drawable = context.packageManager.getApplicationIcon(packageName)
        drawable.toBitmap(72, 72).asImageBitmap().also { appIconCache[packageName] = it }
    } catch (_: Exception) {
        // Failures return null without caching anything.
        null
    }
}

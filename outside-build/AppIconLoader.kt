/*
 * Loads an installed package's icon as a 72x72 Compose bitmap and caches it under the package
 * name; any failure returns null.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

private fun loadAppIconBitmap(context: Context, packageName: String): ImageBitmap? = try {
    val icon = context.packageManager.getApplicationIcon(packageName)
    icon.toBitmap(72, 72).asImageBitmap().also { appIconCache[packageName] = it }
} catch (_: Exception) { null }

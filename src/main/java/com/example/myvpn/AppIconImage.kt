package com.example.myvpn

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.ConcurrentHashMap

/** Icons already rasterised by [loadAppIconBitmap], by package name. */
val appIconCache = ConcurrentHashMap<String, ImageBitmap>()

/** An app's icon, or a plain square while it has none. */
@Composable
fun AppIconImage(packageName: String, contentDescription: String?) {
    val context = LocalContext.current
    val icon = remember(packageName) { appIconCache[packageName] ?: loadAppIconBitmap(context, packageName) }
    val modifier = Modifier.size(36.dp)
    if (icon != null) Image(icon, contentDescription, modifier)
    else Box(modifier.background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(8.dp)))
}

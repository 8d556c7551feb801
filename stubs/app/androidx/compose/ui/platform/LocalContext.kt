/*
 * Stand-in for Compose for Android's LocalContext (not served here): setContent provides the
 * activity.
 */
@file:JvmName("AndroidLocalContext")
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }

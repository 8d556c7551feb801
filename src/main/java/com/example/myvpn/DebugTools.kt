/*
 * Supplies debug hooks that do nothing in this build: the fallback check reports false, the switch
 * renders nothing and the update override returns null.
 */
package com.example.myvpn

import android.content.Context
import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * Debug hooks. In this build every hook is a no-op.
 */
object DebugTools {
    fun forceFallback(context: Context): Boolean = false

    @Composable
    fun ForceFallbackSwitch(context: Context) {
        // Intentionally empty in this build.
    }

    /** Fallback update-server response. Always null in this build. */
    fun updateOverride(context: Context): JSONObject? = null
}

/*
 * Exposes the BottomAppBar outline ambient and spot shadow color setters as static JVM methods
 * that pass the color straight through.
 */
package com.example.myvpn

import com.google.android.material.bottomappbar.BottomAppBar

object BottomAppBarShadowColors {
    @JvmStatic
    fun setAmbientShadowColor(bottomAppBar: BottomAppBar, color: Int) {
        bottomAppBar.setOutlineAmbientShadowColor(color)
    }

    @JvmStatic
    fun setSpotShadowColor(bottomAppBar: BottomAppBar, color: Int) {
        bottomAppBar.setOutlineSpotShadowColor(color)
    }
}

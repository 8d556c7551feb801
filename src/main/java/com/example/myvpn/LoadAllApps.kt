/*
 * Lists every installed application except this app's own package as an AppItem sorted by
 * lowercased label. A failing package query yields an empty list rather than an exception.
 */
package com.example.myvpn

import android.content.Context
import android.content.pm.ApplicationInfo

private fun loadAllApps(context: Context): List<AppItem> {
    val pm = context.packageManager
    val selfPackage = context.packageName
    val installedApps: List<ApplicationInfo> = try {
        pm.getInstalledApplications(0)
    } catch (_: Exception) { emptyList() }
    val seen = HashSet<String>()
    val resultApps = ArrayList<ApplicationInfo>()
    for (app in installedApps) {
        if (app.packageName == selfPackage) continue
        // HashSet.add returns false for a package already seen, so only the first entry of each
        // name is kept.
        if (seen.add(app.packageName)) resultApps.add(app)
    }
    return resultApps.map { app ->
        AppItem(label = app.loadLabel(pm).toString(), packageName = app.packageName)
    }.sortedBy { it.label.lowercase() }
}

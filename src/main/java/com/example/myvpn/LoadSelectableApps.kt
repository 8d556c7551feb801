package com.example.myvpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

/**
 * Builds the list of apps a user may select by merging package names from several sources into one
 * set, so duplicates collapse. Sources are launcher and leanback launcher activities, running
 * processes, installed apps that are not plain system apps, and the initially selected packages.
 * Each source sits in its own try, so one failing query leaves the others' results in place. Names
 * are then resolved to labels and sorted by lowercased label.
 */
fun loadSelectableApps(context: Context, initiallySelected: Set<String>): List<AppItem> {
    val pm = context.packageManager
    val selfPackage = context.packageName
    val launcherPackages = mutableSetOf<String>()

    val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val leanbackIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
    try {
        launcherPackages += pm.queryIntentActivities(launcherIntent, 0).mapNotNull { it.activityInfo?.packageName }
        launcherPackages += pm.queryIntentActivities(leanbackIntent, 0).mapNotNull { it.activityInfo?.packageName }
    } catch (_: Exception) {}

    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
    if (activityManager != null) {
        try {
            activityManager.runningAppProcesses?.forEach { process ->
                process.pkgList?.forEach { packageName -> launcherPackages += packageName }
                // Process names may carry a suffix after a colon, as in "com.foo:remote", which
                // becomes "com.foo".
                launcherPackages += process.processName.substringBefore(':')
            }
        } catch (_: Exception) {}
    }

    // Add user-installed apps and updated system apps; untouched system apps are skipped.
    try {
        pm.getInstalledApplications(0)
            .filter { application ->
                val isSystem = (application.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                val isUpdatedSystem = (application.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                // A non-system app passes, a system app passes only if updated, so an untouched
                // system app is excluded.
                !isSystem || isUpdatedSystem
            }
            .forEach { application -> launcherPackages += application.packageName }
    } catch (_: Exception) {}

    // Keeps previously selected packages listed even when no other source reports them.
    launcherPackages += initiallySelected
    launcherPackages.remove(selfPackage)

    return launcherPackages.mapNotNull { packageName ->
        try {
            // A package that no longer resolves throws here and is dropped by mapNotNull.
            val application = pm.getApplicationInfo(packageName, 0)
            AppItem(label = application.loadLabel(pm).toString(), packageName = packageName)
        } catch (_: Exception) { null }
    }.sortedBy { it.label.lowercase() }
}

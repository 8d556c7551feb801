/*
 * Checkbox callback that adds the package name to the shared selection when checked and removes it
 * when unchecked; repeating either call changes nothing.
 */
package com.example.myvpn

import androidx.compose.runtime.MutableState

internal class AppSelectionSwitch(
    private val app: AppItem,
    private val selectedPackages: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedPackages.value =
            if (checked) selectedPackages.value + app.packageName else selectedPackages.value - app.packageName
    }
}

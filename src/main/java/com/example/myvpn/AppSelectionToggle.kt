/*
 * Row-click callback that flips selection using the checked state captured at construction:
 * removes the package if it was checked, otherwise adds it.
 */
package com.example.myvpn

import androidx.compose.runtime.MutableState

internal class AppSelectionToggle(
    private val isChecked: Boolean,
    private val app: AppItem,
    private val selectedPackages: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedPackages.value =
            if (isChecked) selectedPackages.value - app.packageName else selectedPackages.value + app.packageName
    }
}

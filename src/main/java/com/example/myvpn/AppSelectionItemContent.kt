/*
 * Draws one row of an app-selection list as a composable called with a lazy item scope and an
 * index. The row shows the app icon, its label and package name, and a checkbox. Checked state is
 * derived only from whether selectedPackages holds the package name, and both the row click and
 * the checkbox write a new set back into that shared state.
 */
package com.example.myvpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

class AppSelectionItemContent(
    private val items: List<AppItem>,
    private val selectedPackages: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val app = items[index]
        val isChecked = selectedPackages.value.contains(app.packageName)
        // Keyed on isChecked because AppSelectionToggle captures the checked state at
        // construction; without the key a stale toggle would keep adding or keep removing.
        val onToggle = remember(isChecked, app) { AppSelectionToggle(isChecked, app, selectedPackages) }
        // Modifiers apply outer to inner, so clickable comes before padding and the padded area is
        // part of the touch target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onToggle)
                .dpadFocusable(RoundedCornerShape(8.dp))
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIconImage(packageName = app.packageName, contentDescription = app.label)
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1f gives the text column the leftover width, so a long label ellipsizes
            // instead of pushing the checkbox off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = app.label,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    text = app.packageName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Keyed only on app, since AppSelectionSwitch receives the new checked value from the
            // checkbox and needs no captured state.
            val onCheckedChange = remember(app) { AppSelectionSwitch(app, selectedPackages) }
            Checkbox(checked = isChecked, onCheckedChange = onCheckedChange)
        }
    }
}

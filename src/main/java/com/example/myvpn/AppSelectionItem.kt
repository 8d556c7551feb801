/*
 * Draws one row of an app picker inside a lazy list: the app icon, its label and package name, and
 * a checkbox showing whether that package is in the selection set. The caller owns
 * selectedPackages. Both a tap on the row and a toggle of the checkbox replace its Set with a new
 * one, so every reader of that state sees the change on recomposition.
 */
package com.example.myvpn

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AppSelectionItem(
    items: List<AppItem>,
    index: Int,
    selectedPackages: MutableState<Set<String>>
) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    // The row's click handler captures this value and inverts it. If "com.a" is selected, a tap
    // removes it.
    val checked = item.packageName in selectedPackages.value
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Set plus and minus return new sets. Assigning one to value is what notifies
                // readers; changing the old set in place would not.
                selectedPackages.value = if (checked) {
                    selectedPackages.value - item.packageName
                } else {
                    selectedPackages.value + item.packageName
                }
            }
            .dpadFocusable(RoundedCornerShape(8.dp))
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppIconImage(item.packageName, item.label)
        Spacer(modifier = Modifier.width(12.dp))
        // Weight 1f gives the text whatever width the icon and checkbox leave, so long names end
        // in an ellipsis and the checkbox stays in view.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = item.label,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = item.packageName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // This handler uses the state the checkbox reports rather than the captured value. Adding
        // a name that is already present leaves the set unchanged.
        Checkbox(
            checked = checked,
            onCheckedChange = { isChecked ->
                selectedPackages.value = if (isChecked) {
                    selectedPackages.value + item.packageName
                } else {
                    selectedPackages.value - item.packageName
                }
            }
        )
    }
}

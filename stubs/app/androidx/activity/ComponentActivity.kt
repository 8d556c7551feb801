/*
 * Stand-in for androidx.activity's ComponentActivity (not served here): a plain Activity whose
 * Compose content is shown by androidx.activity.compose.setContent.
 */
package androidx.activity

import android.app.Activity
import androidx.activity.compose.ComposeContentHost

open class ComponentActivity : Activity() {
    override fun onDestroy() {
        ComposeContentHost.release(this)
        super.onDestroy()
    }
}

/*
 * Stand-in for androidx.activity.compose.setContent (Compose for Android is not served here):
 * the content, with LocalContext set to the activity, goes to ComposeContentHost.host. By default
 * that is Compose desktop's off-screen ImageComposeScene, whose coroutines run on the Android main
 * looper; a run can render it to an image and send it pointer events. A test may set the host to
 * its Compose ui-test's setContent.
 */
package androidx.activity.compose

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher

object ComposeContentHost {
    /** The off-screen scene of each activity shown by the default host. */
    val scenes = HashMap<ComponentActivity, ImageComposeScene>()

    @Volatile
    var host: (ComponentActivity, @Composable () -> Unit) -> Unit = { activity, content ->
        release(activity)
        val metrics = activity.resources.displayMetrics
        scenes[activity] = ImageComposeScene(
            width = 480 * metrics.density.toInt().coerceAtLeast(1),
            height = 1200 * metrics.density.toInt().coerceAtLeast(1),
            density = Density(metrics.density),
            coroutineContext = MainLooperDispatcher,
            content = content,
        )
    }

    fun release(activity: ComponentActivity) {
        scenes.remove(activity)?.close()
    }

    private object MainLooperDispatcher : CoroutineDispatcher() {
        private val handler = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            handler.post(block)
        }
    }
}

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    ComposeContentHost.host(this) { CompositionLocalProvider(LocalContext provides this, content = content) }
}

/*
 * The start (README): `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 * Not a test (its name does not end in Test, so a plain `mvn test` skips it) but the app run as
 * its user would meet it, with Robolectric as the device: it starts the API server replacement,
 * which offers the update file, points the app at it, launches MainActivity, and lets the screen
 * settle in setContent's default host (Compose desktop's off-screen ImageComposeScene, its
 * coroutines on the main looper). Then it writes the screen to target/screen.png and prints the
 * texts on screen, read from the scene's semantics, top to bottom.
 */
package com.example.myvpn.host

import android.os.Looper
import androidx.activity.compose.ComposeContentHost
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.myvpn.MainActivity
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val update = ApiServer.Update(File(System.getProperty("update.dir"), "update-signer.apk"), 120, "1.1.8")
        ApiServer(update).use { server ->
            server.pointApp(app)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val scene = ComposeContentHost.scenes.getValue(activity)
            // The startup check and the tariffs go to the server off the main thread and come
            // back through the main looper, so the looper is run between frames for a while.
            var nanos = 0L
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                scene.render(nanos)
                nanos += 100_000_000L
                Thread.sleep(100)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // Two seconds on, enter animations (the update dialog's) have finished.
            val image = scene.render(nanos + 2_000_000_000L)
            val png = File("target/screen.png")
            png.writeBytes(image.encodeToData(EncodedImageFormat.PNG)!!.bytes)
            println("Screen written to ${png.absolutePath}; texts on it:")
            visibleTexts(scene).forEach { println("  $it") }
        }
    }

    /**
     * Texts of every semantics node that lies on the scene: the screen's, then any dialog's, each
     * top to bottom.
     */
    private fun visibleTexts(scene: ImageComposeScene): List<String> = scene.semanticsOwners.flatMap { owner ->
        val screen = Rect(0f, 0f, scene.constraints.maxWidth.toFloat(), scene.constraints.maxHeight.toFloat())
        val found = mutableListOf<Pair<Rect, String>>()
        fun walk(node: SemanticsNode) {
            val bounds = node.boundsInRoot
            val texts = node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it) }
                ?: node.config.getOrNull(SemanticsProperties.Text).orEmpty()
            if (bounds.width > 0 && bounds.height > 0 && bounds.overlaps(screen)) {
                texts.map { it.text }.filter { it.isNotBlank() }.forEach { found += bounds to it }
            }
            node.children.forEach(::walk)
        }
        walk(owner.unmergedRootSemanticsNode)
        found.sortedWith(compareBy({ it.first.top }, { it.first.left })).map { it.second }.distinct()
    }
}

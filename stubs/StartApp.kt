/*
 * The start: launches MainActivity under Robolectric (the host; no phone here) with the stand-ins from
 * stubs/ in place (ShizukuServerStub as the Shizuku server, ModelApiStub for the remote model APIs),
 * prints the visible text of the first screen and writes a PNG of it to target/screenshots/start.png.
 * Not a test: run it with
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.miviren.synapse.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.miviren.synapse.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        ShizukuServerStub().install(ApplicationProvider.getApplicationContext())
        val models = ModelApiStub("local-key").start()
        rule.waitForIdle()
        println("Model API stand-in: base URL ${models.baseUrl}, key local-key (Settings > API keys)")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            println("---- window ----")
            texts(root).forEach { println(it) }
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val png = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
        models.shutdown()
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}

/*
 * Under Robolectric, with native graphics and a Russian landscape television configuration,
 * launches MainActivity against a local AccountServer and saves what it renders. The companion
 * init starts the server and sets it as the origins before the compose rule launches the activity.
 * The single test waits until idle, then draws the decor view into an ARGB bitmap saved as PNG. It
 * also collects every text of the unmerged semantics tree into a text file and prints it to
 * stdout.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.belvetec.ang.stub.AccountServer
import com.belvetec.ang.ui.main.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The host's part of a run under Robolectric: starts the stand-ins, launches the app's activity and
 * writes what it shows to target/screen.png and target/screen.txt. Run it with the README's command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ru-w960dp-h540dp-land-television-mdpi")
class AppLauncher {
    companion object {
        init {
            // A companion init runs when the class loads, before the rule creates the activity, so
            // the activity's first account calls reach this server.
            AccountServer().start().useAsOrigins()
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        compose.waitForIdle()
        val root = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The decor view is drawn on the UI thread into a bitmap of the same width and height.
        compose.runOnUiThread { root.draw(Canvas(shot)) }
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree keeps texts of merged children as separate nodes. A node holding
        // several texts contributes each of them, in order.
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        File("target/screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("screen: target/screen.png, target/screen.txt\n" + texts.joinToString("\n"))
    }
}

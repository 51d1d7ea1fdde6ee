/*
 * Launches MainActivity under Robolectric through the compose rule, with StubServer started first,
 * and checks that the signed-out sign-in screen shows. It then prints every text in the semantics
 * tree and draws the decor view into a PNG file. NATIVE graphics mode is what lets Robolectric
 * render real pixels for that image.
 */
package com.solbevio.meallog

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a person would (README's start command runs this class): the stand-in server
 * from stubs/, then MainActivity; prints the first screen's texts and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    /**
     * A JUnit constructor runs before rules apply, so the server is up before the activity is
     * launched.
     */
    init { StubServer.start() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun signedOutStartShowsSignIn() {
        compose.onNodeWithText("确认登录").assertExists()
        compose.onNodeWithText("ID").assertExists()

        println("First screen texts:")
        texts(compose.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's measured size, so the image covers the whole window.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }

    /**
     * Depth-first: a node's own text values come first, then those of each child in order.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }
}

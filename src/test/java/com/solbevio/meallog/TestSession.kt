package com.solbevio.meallog

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.solbevio.meallog.domain.model.Session
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** Signs in for a test the way the app does: an account on the stand-in, then the restart. */
object TestSession {
    val app: MealLogApp get() = ApplicationProvider.getApplicationContext()

    fun newHandle(): String = "u" + UUID.randomUUID().toString().replace("-", "").take(10)

    /** Registers a fresh account and rebuilds the container for it, as restartApp's new process does. */
    fun signIn(nickname: String = "测试", handle: String = newHandle()): Session {
        StubServer.start()
        val session = runBlocking { app.container.authRepository.register(handle, PASSWORD, nickname) }.getOrThrow()
        app.onCreate()
        return session
    }

    const val PASSWORD = "secret1"
}

/** Waits (driving the main looper) until [text] shows somewhere. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

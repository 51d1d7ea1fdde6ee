/*
 * Covers the assistant sheet end to end. The first test signs in and waits for today's three meals
 * to be analyzed, then opens the sheet from the bubble. Against silent servers it checks the wait
 * counter and 停止, against a closed port it gets a connection failure, and after StubServer is back
 * it checks 重试, the answer, tapping a tip and closing. The second test uses a very short window,
 * drags the bubble down, and checks the stored y value.
 */
package com.solbevio.meallog

import android.content.Context
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.AiStatus
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Bubble → sheet; waiting seconds and 停止; a failure and 重试; the answer about today; a tip; close. */
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun askAboutTodayWithWaitCancelRetryTipAndClose() {
        TestSession.signIn(nickname = "阿问")
        ActivityScenario.launch(MainActivity::class.java).use {
            val container = TestSession.app.container
            // Polls the container's day flow for up to 60 seconds until there are exactly three
            // meals, all with status DONE, which the answer text checked later depends on.
            compose.waitUntil(60_000) {
                runBlocking { container.observeDay(LocalDate.now()).first().let { d -> d.size == 3 && d.all { it.aiStatus == AiStatus.DONE } } }
            }
            compose.onNodeWithContentDescription("饭记小助手").performClick()
            compose.waitForText("饭记小助手")
            val input = compose.onNode(hasSetTextAction())
            val question = "今天吃得怎么样"
            try {
                // Servers that take the request and never answer: the wait shows its seconds until 停止.
                silent().use { first ->
                    silent().use { second ->
                        point(first)
                        input.performTextInput(question)
                        compose.onNodeWithText("发送").performClick()
                        compose.waitForText("已等 2 秒", substring = true)
                        compose.onNodeWithText("停止").performClick()
                        // After 停止 the question is still in the input and the thinking text is
                        // gone.
                        input.assert(hasText(question))
                        compose.onNodeWithText("正在想", substring = true).assertDoesNotExist()

                        // The stopped request ending later must leave the new one waiting.
                        point(second)
                        compose.onNodeWithText("发送").performClick()
                        compose.waitForText("已等 1 秒", substring = true)
                        // Closing the first socket ends the stopped request; reaching "已等 3 秒"
                        // afterwards shows the second request kept waiting.
                        first.close()
                        compose.waitForText("已等 3 秒", substring = true)
                        compose.onNodeWithText("停止").performClick()
                    }
                }
                // ServerSocket(0) is bound and closed at once, which yields a free port with
                // nothing listening, so sending fails to connect.
                System.setProperty("meallog.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
                compose.onNodeWithText("发送").performClick()
                compose.waitForText("连不上教练服务", substring = true)
            } finally {
                // The finally block restarts StubServer so the retry below has a server even if a
                // step above throws.
                StubServer.start()
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("阿问今天记了 3 餐", substring = true)
            compose.onNodeWithText("连不上教练服务", substring = true).assertDoesNotExist()

            val tip = "每餐拍一张照片，估算会更稳定"
            compose.onNodeWithText(tip).performClick()
            input.assert(hasText(tip))

            compose.onNodeWithContentDescription("关闭小助手").performClick()
            compose.waitUntil { compose.onAllNodesWithText("饭记小助手").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h260dp")
    fun dragTheBubbleWhereTheWindowLeavesItNoHeight() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("饭记小助手").performTouchInput { swipeDown() }
            compose.waitForIdle()
            val prefs = TestSession.app.getSharedPreferences("meallog_assistant", Context.MODE_PRIVATE)
            // The -1f default tells a missing key apart from a stored value; the test expects 0f
            // to have been written after the drag.
            assertEquals(0f, prefs.getFloat("bubble_y", -1f))
        }
    }

    private fun silent() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /**
     * Points the meallog.api system property at the given socket's port on 127.0.0.1.
     */
    private fun point(server: ServerSocket) = System.setProperty("meallog.api", "http://127.0.0.1:${server.localPort}")
}

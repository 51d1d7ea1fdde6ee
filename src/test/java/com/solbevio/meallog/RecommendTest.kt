package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Recommendations from Profile's row: an error first, then 重试 brings groups, combos and warnings. */
@RunWith(RobolectricTestRunner::class)
class RecommendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun recommendationsRetryAfterAnErrorThenShowGroupsCombosAndWarnings() {
        TestSession.signIn()
        // A heavy gainer: the per-meal protein targets are high enough for the coach to warn.
        val profile = """{"sex":"male","age":30,"height_cm":180,"weight_kg":100,"activity":"active","goal":"gain"}"""
        runBlocking { TestSession.app.container.coachRepository.saveProfile(null, profile).getOrThrow() }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("我的")
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("饮食推荐")
            System.setProperty("meallog.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            try {
                // The row sits under the tab bar on this small screen: click it through its semantics.
                compose.onNodeWithText("饮食推荐").performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText("连不上教练服务，检查一下网络再试")
            } finally {
                StubServer.start()
            }
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("一餐组合")
            compose.waitForText("午餐蛋白目标", substring = true)
            compose.waitForText("早餐 · 燕麦 + 牛奶 + 鸡蛋", substring = true)
            compose.waitForText("优质蛋白")
            compose.waitForText("每 100 g：165 kcal", substring = true)
            compose.onNodeWithText("连不上教练服务，检查一下网络再试").assertDoesNotExist()
        }
    }
}

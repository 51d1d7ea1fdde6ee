/*
 * Opens the coach profile from Today and completes the interview in two rounds of three answers
 * each. It then changes the weight field and checks that the target line's text differs from
 * before. The target line is read from the first node whose text contains " kcal · 蛋白 ", once
 * before the edit and once after it.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The coach profile from Today's 教练: interview, answers, targets, an edit saved. */
@RunWith(RobolectricTestRunner::class)
class CoachProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun interviewCompletesProfileThenAnEditRecomputesTargets() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("教练")
            compose.onNodeWithText("教练").performClick()
            compose.waitForText("还没有目标：下面补几项，热量和蛋白就出来了")

            compose.onNodeWithText("问我几个问题").performClick()
            compose.waitForText("性别：你的性别是？")
            answer("男", "30 岁", "170 cm")
            compose.waitForText("体重：现在体重多少？")
            answer("70 kg", "轻度活动", "减脂")
            compose.waitForText("档案齐了，目标已经算好")
            compose.waitForText("BMR ", substring = true)
            val before = targetLine()

            // The weight field is found as an editable node whose text contains 体重（kg）; replacing
            // 70 with 90 must change the computed targets.
            compose.onNode(hasSetTextAction() and hasText("体重（kg）", substring = true)).performScrollTo().performTextReplacement("90")
            compose.onNodeWithText("保存修改").performScrollTo().performClick()
            compose.waitForText("已保存，目标重算好了")
            compose.waitForText("体重 *：90 kg")
            assertNotEquals(before, targetLine())
        }
    }

    /** Picks one option per question shown (the question card comes before the profile card), then submits. */
    private fun answer(vararg options: String) {
        // The options are clicked in the order given, one per question card shown.
        options.forEach { compose.onAllNodesWithText(it).onFirst().performScrollTo().performClick() }
        compose.onNodeWithText("提交答案").performScrollTo().performClick()
    }

    /**
     * Joins every text segment of the node, so the comparison covers the whole line.
     */
    private fun targetLine(): String =
        compose.onAllNodesWithText(" kcal · 蛋白 ", substring = true).onFirst().fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString { it.text }
}

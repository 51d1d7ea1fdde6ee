/*
 * Drives the Profile tab of MainActivity. The first test signs in as "小明", saves a coach profile,
 * and checks the account card. It checks that copying the ID puts "@handle" on the system
 * clipboard, then the targets line and the rows that show a not-open notice, the about dialog, and
 * the profile-alignment screen with its back button. The second test seeds demo data from the
 * Profile row and waits for background analysis. It then checks that six photo meals across today
 * and yesterday are all done, that a second load adds nothing, and that reanalysing the last three
 * days reports six meals.
 */
package com.solbevio.meallog

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Profile tab. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the container of the current TestSession app rather than one
     * captured when the class was built.
     */
    private val container get() = TestSession.app.container

    /** Scroll, then click by its action: the tab bar floats over the bottom. */
    private fun tap(text: String) =
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * "复制 ID" appears only on the Profile screen, so waiting for it after the click confirms the
     * tab really opened.
     */
    private fun openProfile() {
        compose.waitForText("我的")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("复制 ID")
    }

    @Test
    fun accountCardCopiesIdAndRowsOpenOrSayNotOpenYet() {
        // The nickname given here is the one the account card must show.
        val session = TestSession.signIn("小明")
        val handle = session.account.handle
        val targets = runBlocking { container.coachRepository.saveProfile(null, TodayScreenTest.PROFILE) }.getOrThrow().targets
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            compose.onNodeWithText("小明").assertExists()
            compose.onNodeWithText("@$handle").assertExists()
            // The toast must quote the handle, and the clipboard's first item must read exactly
            // "@" plus the handle.
            compose.onNodeWithText("复制 ID").performClick()
            compose.waitForText("已复制 @$handle，发给朋友就能搜到你")
            val clipboard = TestSession.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            assertEquals("@$handle", clipboard.primaryClip!!.getItemAt(0).text.toString())

            // Uses the targets returned by saveProfile above, so the line on screen must match
            // what the profile produced.
            compose.waitForText("${targets.kcal} kcal · 蛋白 ${targets.protein}g")
            compose.onNodeWithText("必填已完成").assertExists()
            tap("默认可见性")
            compose.waitForText("「默认可见性」暂未开放，这版先固定成现在的样子")
            tap("关于")
            compose.waitForText("Meallog · 0.1.0")
            // Closes the about dialog so the next row can be reached.
            compose.onNodeWithText("好").performClick()
            tap("档案对齐")
            compose.waitForText("私人教练")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("复制 ID")
        }
    }

    @Test
    fun loadDemoDataThenReanalyseTheLastThreeDays() {
        TestSession.signIn()
        // A meal this month keeps the first start from seeding, so the row does the seeding.
        runBlocking { container.captureMeal(MealSource.MANUAL, mealTypeOverride = MealType.SNACK, forceNewMeal = true) }
        // Launch happens after the snack meal exists, so the first start finds a meal this month.
        ActivityScenario.launch(MainActivity::class.java).use {
            openProfile()
            tap("载入示例数据")
            compose.waitForText("已载入 6 条，正在后台让教练逐条识别（大约一分钟）")
            // The value turns to 已载入 once the seeding and its analysis pass are over.
            compose.waitForText("已载入", timeoutMs = 60_000)
            // Only today and yesterday are read; the six photo meals expected from seeding must
            // all be found on those two days and be marked DONE.
            val days = listOf(LocalDate.now(), LocalDate.now().minusDays(1))
            val photoMeals = days.flatMap { d -> runBlocking { container.observeDay(d).first() } }.filter { it.hasPhoto }
            assertEquals(6, photoMeals.size)
            assertTrue(photoMeals.all { it.aiStatus == AiStatus.DONE })

            // A second load must report that the data is already there rather than add it again.
            tap("载入示例数据")
            compose.waitForText("示例数据之前已经载入了，这次没有重复添加")
            tap("重新分析最近三天")
            // Reanalysis also runs in the background, hence the same 60-second wait for its result
            // line.
            compose.waitForText("分析完了，共 6 顿", timeoutMs = 60_000)
        }
    }
}

/*
 * Drives the 总结 tab end to end: meals are seeded on today, on another day of this month and on the
 * first of last month, the repository's per-month date sets are checked directly, and then
 * MainActivity is launched to check the month header and count, the three review windows, moving
 * between months, a day screen and the recommendations screen.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.MealType
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The 总结 tab — month calendar, month count and shift, coach review windows, a day, recommendations. */
@RunWith(RobolectricTestRunner::class)
class SummaryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the text first because screens fill in asynchronously. It then fires the OnClick
     * action directly rather than a touch, so nodes covered by the tab bar still respond.
     */
    private fun tap(text: String, substring: Boolean = false) {
        compose.waitForText(text, substring)
        val node = compose.onNodeWithText(text, substring)
        runCatching { node.performScrollTo() } // the tab bar sits outside any scroller
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun summaryMarksMonthShiftsReviewsWindowsOpensDayAndRecommendations() {
        TestSession.signIn()
        val c = TestSession.app.container
        val today = LocalDate.now()
        // Keeps the second day inside the current month: on the 1st it picks the 2nd, on any later
        // day it picks yesterday.
        val other = if (today.dayOfMonth > 1) today.minusDays(1) else today.plusDays(1)
        // The first day of the previous month is never in the current month, so it is the only
        // meal that the previous month should show.
        val lastMonth = today.minusMonths(1).withDayOfMonth(1)
        MealMaker.make(c, MealType.LUNCH, today.atTime(12, 0), note = "米饭", analyze = true)
        MealMaker.make(c, MealType.BREAKFAST, other.atTime(8, 0), photos = 0, note = "别日早饭")
        MealMaker.make(c, MealType.DINNER, lastMonth.atTime(19, 0), photos = 0)
        val month = YearMonth.from(today)
        // Reads the first emission for a month key written as "yyyy-MM", which is
        // YearMonth.toString.
        val marked = { m: YearMonth -> runBlocking { c.mealRepository.observeDatesWithMeals(m.toString()).first() } }
        assertEquals(setOf(today, other), marked(month))
        assertEquals(setOf(lastMonth), marked(month.minusMonths(1)))

        ActivityScenario.launch(MainActivity::class.java).use {
            // 近 30 天 is picked while the first review waits on a server that never answers; once
            // that load ends, the 30-day review follows.
            ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
                System.setProperty("meallog.api", "http://127.0.0.1:${silent.localPort}")
                tap("总结")
                tap("近 30 天")
                StubServer.start()
            }
            compose.waitForText("${month.year}年${month.monthValue}月")
            compose.waitForText("本月记录 2 餐")
            compose.waitForText("30 天记了 1 餐", substring = true)
            tap("近 7 天")
            compose.waitForText("7 天记了 1 餐", substring = true)
            tap("本月")
            // In the 本月 window the day count is today's day of month, but never below 7. On the
            // 3rd it reads "7 天", and on the 20th it reads "20 天".
            compose.waitForText("${today.dayOfMonth.coerceAtLeast(7)} 天记了 1 餐", substring = true)

            // The month arrows carry no text, so they are found by content description.
            compose.onNodeWithContentDescription("上个月").performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("${lastMonth.year}年${lastMonth.monthValue}月")
            compose.waitForText("本月记录 1 餐")
            compose.onNodeWithContentDescription("下个月").performSemanticsAction(SemanticsActions.OnClick)
            // Moving forward again restores the current month and its count of 2.
            compose.waitForText("本月记录 2 餐")

            tap("${other.dayOfMonth}")
            compose.waitForText("别日早饭")
            compose.onNodeWithText("当天摄入").assertExists()
            compose.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)

            tap("看看吃什么（饮食推荐）")
            compose.waitForText("饮食推荐")
            compose.waitForText("推荐食材")
        }
    }
}

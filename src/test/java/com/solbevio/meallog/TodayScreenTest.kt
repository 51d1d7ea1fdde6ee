/*
 * Covers the Today screen and the Day view with Robolectric. The first test sets a coach profile
 * and waits until the three seeded demo meals are analysed. It then rebuilds the expected header
 * totals and slot lines from the nutrition repository and the coach targets, and opens the add,
 * meal, slot and coach screens. The second test saves four hand-built meals four days back, each
 * in a different AI state. It then reaches that day through the summary calendar and checks the
 * notices, day stepping and the way back to today.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Visibility
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The Today and Day views. */
@RunWith(RobolectricTestRunner::class)
class TodayScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter rather than a stored value, because signIn calls onCreate, which rebuilds the
     * container; a stored copy would keep the old one.
     */
    private val container get() = TestSession.app.container

    /** Scroll, then click by its action: the tab bar floats over the bottom. */
    private fun tap(text: String, vararg more: String) = compose.onNode(more.fold(hasText(text)) { m, t -> m and hasText(t) })
        .performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes the
     * seven-character string. A Sunday gives index 6, which is 日.
     */
    private fun label(d: LocalDate) = "${d.monthValue}月${d.dayOfMonth}日 周" + "一二三四五六日"[d.dayOfWeek.value - 1]

    /** One node (e.g. a slot header) shows all these texts. */
    private fun shows(text: String, vararg more: String) =
        compose.onNode(more.fold(hasText(text)) { m, t -> m and hasText(t) }).assertExists()

    @Test
    fun todayShowsSlotsAgainstCoachTargetsAndOpensEachScreen() {
        TestSession.signIn()
        val c = container
        // Saving a profile is what gives the coach targets for the header. getOrThrow fails the
        // test at once if the save did not succeed.
        runBlocking { c.coachRepository.saveProfile(null, PROFILE) }.getOrThrow()
        val today = LocalDate.now()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The first start seeds three demo meals for today and analyses them through the coach.
            compose.waitUntil(60_000) {
                // Polls the repository until all three meals exist and all are DONE, because the
                // totals below are only stable after every analysis has finished.
                runBlocking { c.observeDay(today).first() }.let { m -> m.size == 3 && m.all { it.aiStatus == AiStatus.DONE } }
            }
            val meals = runBlocking { c.observeDay(today).first() }
            val nutrition = runBlocking { c.nutritionRepository.observeByDate(today).first() }
            val targets = runBlocking { c.coachRepository.me() }.getOrThrow().targets
            // Adds the lows and the highs separately across the day's meals. The ranges 300–400
            // and 200–250 give 500–650.
            fun sum(sel: (MealNutrition) -> NutrientRange) = nutrition.values.map(sel).let { r ->
                NutrientRange(r.sumOf { it.low }, r.sumOf { it.high })
            }

            // The header pairs the summed kcal range label with the target kcal.
            compose.waitForText("${sum { it.total.kcal }.label} / ${targets.kcal} kcal")
            shows("蛋白 ${sum { it.total.protein }.label}/${targets.protein}g")
            shows("3 餐 · 3 条 · 已分析 3 · 3 条带图")
            val breakfast = meals.single { it.type == MealType.BREAKFAST }
            val bn = nutrition.getValue(breakfast.id)
            // All four texts must sit on one node, so the time, count line and verdict are checked
            // against the breakfast slot header in particular.
            shows("早餐", "08:12", "1 条 · 1 张图 · 约 ${bn.total.kcal.label} kcal", bn.verdictLabel)
            // A type with no meal keeps its slot, at its window's start.
            shows("夜宵", "21:30", "还没记")

            // The add button for a slot opens the form with that meal type already selected.
            tap("添加午餐")
            compose.waitForText("记一餐")
            compose.onNode(hasText("午餐") and isSelected()).assertExists()
            back()
            // Matching the time together with the AI labels joined by 、 targets the meal row
            // rather than the slot header, and the row opens the meal detail.
            tap("08:12", breakfast.aiLabels.joinToString("、"))
            compose.waitForText("删除这一餐")
            back()
            // The slot header opens the slot page, titled with the date and the meal type.
            tap("早餐")
            compose.waitForText("${today.monthValue}月${today.dayOfMonth}日 · 早餐")
            back()
            compose.waitForText("今日摄入")
            compose.onNodeWithText("教练").performClick()
            compose.waitForText("私人教练")
        }
    }

    /**
     * The 360 dp by 780 dp screen and native graphics set up the narrow top bar that the 教练
     * display check below relies on.
     */
    @Test
    @Config(qualifiers = "w360dp-h780dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dayViewShowsNoticesAndMovesBetweenDays() {
        TestSession.signIn()
        val today = LocalDate.now()
        // Four days back is always a past day, but it can fall in the previous month; the calendar
        // is stepped back to cover that case.
        val day = today.minusDays(4)
        runBlocking {
            // A photo that has never been analysed shows "还没算".
            save(meal(day, MealType.BREAKFAST, photo = true, status = AiStatus.NONE))
            // Pending for longer than the 5-minute window counts as failed.
            save(meal(day, MealType.LUNCH, photo = true, status = AiStatus.PENDING))
            val dinner = meal(day, MealType.DINNER, photo = true, status = AiStatus.DONE)
            save(dinner)
            // An analysed meal whose verdict is "unknown" shows "没认出来".
            container.nutritionRepository.save(MealNutrition(key = dinner.id, verdict = "unknown"))
            // Only this meal has no photo. That gives "3 条带图" and "手动记录", while only the dinner
            // counts as analysed.
            save(meal(day, MealType.LATE_NIGHT, photo = false, status = AiStatus.NONE))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("今日摄入")
            compose.onNodeWithText("总结").performClick()
            compose.waitForText("本月记录", substring = true)
            // Steps the calendar back one month when the chosen day lies in the previous month.
            if (day.month != today.month) compose.onNodeWithContentDescription("上个月").performClick()
            compose.waitForText("${day.year}年${day.monthValue}月")
            tap("${day.dayOfMonth}")

            compose.waitForText(label(day))
            // A past day's top bar at 360 dp: the date gives way, and every button keeps its width.
            compose.onNodeWithText("教练").assertIsDisplayed()
            shows("当天摄入")
            shows("还没有目标，去找教练对齐")
            shows("4 餐 · 4 条 · 已分析 1 · 3 条带图")
            shows("早餐", "还没算")
            shows("午餐", "没算成 · 点进去重试")
            shows("晚餐", "没认出来 · 点进去看看")
            shows("手动记录")

            compose.onNodeWithContentDescription("前一天").performClick()
            compose.waitForText(label(day.minusDays(1)))
            compose.onNodeWithContentDescription("后一天").performClick()
            // Two forward steps from the day before land on the day after the chosen day.
            compose.onNodeWithContentDescription("后一天").performClick()
            compose.waitForText(label(day.plusDays(1)))
            compose.onNodeWithText("回到今天").performClick()
            compose.waitForText(label(today))
            // Today is the last day that can be shown, so the next-day arrow is disabled there.
            compose.onNodeWithContentDescription("后一天").assertIsNotEnabled()
            back()
            // Back returns to the summary tab that opened the day view, not to Today.
            compose.waitForText("本月记录", substring = true)
        }
    }

    private suspend fun save(meal: Meal) = container.mealRepository.save(meal)

    private fun meal(day: LocalDate, type: MealType, photo: Boolean, status: AiStatus): Meal {
        val id = TestSession.newHandle()
        // The hour is 7 plus four per enum ordinal, so ordinals 0 to 3 fall at 07:00, 11:00, 15:00
        // and 19:00, and each meal has its own time.
        val at = day.atTime(LocalTime.of(7 + type.ordinal * 4, 0)).atZone(ZoneId.systemDefault()).toInstant()
        return Meal(
            id = id, ownerId = "t", type = type, eatenAt = at, localDate = day, tzOffsetMinutes = 0,
            source = if (photo) MealSource.GALLERY else MealSource.MANUAL, visibility = Visibility.VAGUE, mood = null,
            detail = MealDetail(), aiStatus = status,
            attachments = if (photo) listOf(Attachment(id = "$id-a", mealId = id, localPath = "/nowhere/$id.jpg")) else emptyList(),
        )
    }

    companion object {
        const val PROFILE =
            """{"sex":"male","age":30,"height_cm":175,"weight_kg":70,"activity":"moderate","goal":"maintain"}"""
    }
}

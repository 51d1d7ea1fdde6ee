/*
 * Runs the meal-group screen end to end through MainActivity with a signed-in TestSession. Before
 * launch it saves a coach profile to learn the lunch target, makes two analysed lunches, one
 * manual lunch without photos and one photo-less dinner, and reads the per-meal estimates back. On
 * screen it opens the lunch group from Today and checks the header, the record count, each meal's
 * kcal and the target line. It then runs the whole-meal analysis and checks the stored group
 * result. Adding another lunch must turn the analysis stale, and the dinner group's analysis must
 * be refused because it has no photos.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.MealType
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The meals of one type on one date, opened from a Today slot. */
@RunWith(RobolectricTestRunner::class)
class MealGroupTest {
    /**
     * Empty rule because the activity is started by ActivityScenario inside the test, not by the
     * rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waits for the text to exist first, then scrolls to it and fires its click action through
     * semantics instead of a touch.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun groupListsMealsAnalyzesWholeMealShowsTargetAndTurnsStaleWhenAnotherIsAdded() {
        TestSession.signIn()
        val c = TestSession.app.container
        val today = LocalDate.now()
        val profile = """{"sex":"male","age":30,"height_cm":175,"weight_kg":70,"activity":"moderate","goal":"maintain","snack":false}"""
        // The lunch target the screen is expected to print; `!!` fails the test if the saved
        // profile gives no lunch target.
        val target = runBlocking { c.coachRepository.saveProfile(null, profile).getOrThrow() }.targets.targetFor(MealType.LUNCH)!!
        // Two lunches at 12:00 and 13:00 with notes, analysed at creation so each has a stored
        // estimate whose kcal the group screen lists.
        val meals = listOf(12 to "米饭 鸡胸肉", 13 to "西兰花").map { (h, note) ->
            MealMaker.make(c, MealType.LUNCH, today.atTime(h, 0), note = note, analyze = true)
        }
        // A manual record: the coach has nothing to look at, so the group names it unresolved.
        MealMaker.make(c, MealType.LUNCH, today.atTime(14, 0), photos = 0, note = "手写")
        // A dinner with no photos, used only at the end for the refused group analysis.
        MealMaker.make(c, MealType.DINNER, today.atTime(19, 0), photos = 0)
        // Read before launch so their kcal labels can be waited for and their ranges summed
        // against the group result.
        val perMeal = meals.map { runBlocking { c.nutritionRepository.get(it.id)!! } }

        ActivityScenario.launch(MainActivity::class.java).use {
            tap(MealType.LUNCH.label)
            compose.waitForText("${today.monthValue}月${today.dayOfMonth}日 · 午餐")
            compose.waitForText("3 条记录")
            perMeal.forEach { compose.waitForText("${it.total.kcal.label} kcal") }
            compose.waitForText("${target.kcal} kcal · 蛋白 ${target.protein}g · 脂肪 ${target.fat}g · 碳水 ${target.carb}g")

            tap("分析整餐")
            compose.waitForText("重新分析整餐")
            // The group result is stored under "group:<date>:LUNCH". Its count is 3 including the
            // manual meal, while its kcal low and high must equal the sums over the two analysed
            // meals only.
            val group = runBlocking { c.nutritionRepository.get("group:$today:LUNCH")!! }
            assertEquals(3, group.count)
            assertEquals(perMeal.sumOf { it.total.kcal.low } to perMeal.sumOf { it.total.kcal.high },
                group.total.kcal.low to group.total.kcal.high)
            // Straight after analysing, the stale notice must be absent; the unanalysed manual
            // meal is reported separately.
            compose.onNodeWithText("记录有变动", substring = true).assertDoesNotExist()
            compose.waitForText("有 1 餐还没分析")

            // Adding from the group screen must open the capture screen with 午餐 already selected;
            // a long press on 拍照 then records a meal, raising the count to 4 and showing the stale
            // notice.
            tap("再记一条午餐")
            compose.waitForText("记一餐")
            compose.onNode(hasText("午餐") and isSelected()).assertExists()
            compose.onNodeWithContentDescription("拍照").performTouchInput { longClick() }
            compose.waitForText("4 条记录")
            compose.waitForText("记录有变动，整餐分析可能过时了，重新分析一下")

            // Back to Today and into the dinner group, whose analysis must fail with the no-photo
            // message.
            compose.onNodeWithContentDescription("返回").performSemanticsAction(SemanticsActions.OnClick)
            tap(MealType.DINNER.label)
            tap("分析整餐")
            compose.waitForText("这一餐一张照片都没有，教练没有可看的东西")
        }
    }
}

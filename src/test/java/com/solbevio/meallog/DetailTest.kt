/*
 * Holds MealMaker, which builds meals through the container's own image pipeline and its capture
 * and update use cases, and the detail screen tests that open those meals from Today. The first
 * test pages through photos and deletes one, toggles the chips, posts a comment and deletes the
 * meal, checking the repository after each step. The second sets up a past meal with a friend's
 * comment and a meal without photos, switches back to the owner, and checks both the analysis
 * refusal and the received comment.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Portion
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.model.Visibility
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Meals made through the app's own use cases, for the screen tests. */
internal object MealMaker {
    /** A meal of [type] at [at] with [photos] demo photos (0 = a manual record), an optional note. */
    fun make(
        c: AppContainer, type: MealType, at: LocalDateTime, photos: Int = 1, note: String? = null,
        visibility: Visibility = Visibility.VAGUE, analyze: Boolean = false,
    ): Meal = runBlocking {
        // Each photo copies one of the sorted demo assets into a fresh cache file and stores it
        // through the pipeline. i % 6 cycles through six assets, so a seventh photo reuses the
        // first.
        val app = TestSession.app
        val images = (0 until photos).map { i ->
            val tmp = File(app.cacheDir, "t2_${UUID.randomUUID()}.jpg")
            app.assets.open("demo/" + app.assets.list("demo")!!.sorted()[i % 6]).use { src -> tmp.outputStream().use { src.copyTo(it) } }
            c.imagePipeline.storeFromFile(tmp)
        }
        val zone = ZoneId.systemDefault()
        val source = if (photos > 0) MealSource.GALLERY else MealSource.MANUAL
        // forceNewMeal makes each call a new meal, so two meals made close in time are not merged
        // by the 30-minute rule.
        var meal = c.captureMeal(source, at.atZone(zone).toInstant(), zone, images, visibility, type, forceNewMeal = true)
        // !! fails here if updateMeal returns null instead of the updated meal.
        if (note != null) meal = c.updateMeal(meal.id) { it.copy(detail = it.detail.copy(note = note)) }!!
        if (analyze) c.nutritionAnalyzer.run(meal).getOrThrow()
        // Re-reads the meal so the returned value carries the note and, when analysed, the final
        // status.
        c.mealRepository.getById(meal.id)!!
    }
}

/** A meal's detail, opened from a Today row. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun stored(c: AppContainer, id: String) = runBlocking { c.mealRepository.getById(id) }

    /** Scrolls [text] into view and clicks it the accessibility way (the tab bar may lie over it). */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Polls rather than asserting once, because the selection changes only after the tap is
     * processed.
     */
    private fun waitSelected(label: String, selected: Boolean) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(label) and if (selected) isSelected() else isNotSelected()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun detailPagesPhotosSavesTogglesCommentsAndDeletes() {
        TestSession.signIn()
        val c = TestSession.app.container
        // Two photos give the pager its 1/2 counter, and analyze = true makes the coach's verdict
        // appear.
        val meal = MealMaker.make(c, MealType.LUNCH, LocalDate.now().atTime(12, 0), photos = 2, note = "详情午饭", analyze = true)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("详情午饭")
            tap("详情午饭")
            compose.waitForText("教练判断：", substring = true)
            compose.waitForText("1/2")
            // The pager is found as the node with a scroll-to-index action; swiping left moves it
            // to the second photo.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeLeft() }
            compose.waitForText("2/2")
            // The delete runs on page 2, so only the first attachment's id remains.
            tap("删除这张照片")
            compose.waitForText("1/1")
            assertEquals(listOf(meal.attachments[0].id), stored(c, meal.id)!!.attachments.map { it.id })

            for (label in listOf(Mood.STUFFED.label, Portion.HEAVY.label, Scene.TAKEOUT.label, Visibility.OPEN.label)) {
                tap(label)
                waitSelected(label, true)
            }
            tap(Mood.STUFFED.label) // a second tap clears the mood, the rest stays
            waitSelected(Mood.STUFFED.label, false)
            val after = stored(c, meal.id)!!
            assertEquals(listOf(null, Portion.HEAVY, Scene.TAKEOUT, Visibility.OPEN),
                listOf(after.mood, after.detail.portion, after.detail.scene, after.visibility))
            assertEquals("详情午饭", after.detail.note)

            // Picking the roast kind and then sending must show the comment labelled as from me,
            // with that kind.
            tap(CommentKind.ROAST.label)
            compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("油有点多")
            tap("发送")
            compose.waitForText("我 · 锐评")
            compose.waitForText("油有点多")

            // Delete asks for confirmation first; the meal must then leave both the Today list and
            // the repository.
            compose.onNodeWithText("删除这一餐").performClick()
            compose.onNodeWithText("删除").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("详情午饭").fetchSemanticsNodes().isEmpty() }
            compose.waitForText("今日摄入")
            assertNull(stored(c, meal.id))
        }
    }

    @Test
    fun receivedCommentsFollowTheMealsOwnDateAndNoPhotoMealIsNotAnalyzed() {
        val a = TestSession.signIn("甲")
        val ca = TestSession.app.container
        val past = MealMaker.make(ca, MealType.DINNER, LocalDate.now().minusDays(1).atTime(19, 0), note = "昨天晚饭")
        // The past meal is uploaded so the second account can comment on it; upload returns true
        // on success.
        assertTrue(runBlocking { ca.mealUploader.upload(past) })
        // A meal with no photos for today, later used to check that analysis is refused.
        MealMaker.make(ca, MealType.BREAKFAST, LocalDate.now().atTime(8, 0), photos = 0)
        // Signing in as 乙 makes that account current, so the friend request and the comment are
        // sent as it.
        val b = TestSession.signIn("乙")
        runBlocking {
            val auth = TestSession.app.container.authRepository
            auth.addFriend(a.account.handle).getOrThrow()
            auth.postComment(past.id, CommentKind.WATCH, "晚饭别太晚").getOrThrow()
        }
        // Switches back and re-runs onCreate so that the launch opens as the first account.
        assertTrue(TestSession.app.container.authRepository.switchTo(a.account.id))
        TestSession.app.onCreate()

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("手动记录")
            tap("手动记录")
            tap("让教练分析")
            compose.waitForText("这一餐没有照片，教练没有可看的东西")
            compose.onNodeWithContentDescription("返回").performClick()

            compose.waitForText("今日摄入")
            // The previous-day button moves the screen to yesterday, where the past meal is
            // listed.
            compose.onNodeWithContentDescription("前一天").performClick()
            compose.waitForText("昨天晚饭")
            tap("昨天晚饭")
            compose.waitForText("收到的评论")
            // The received comment shows the commenter's nickname, handle and kind.
            compose.waitForText("乙 @${b.account.handle} · 监督")
            compose.onNodeWithText("晚饭别太晚").assertExists()
        }
    }
}

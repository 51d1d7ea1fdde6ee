/*
 * Checks how meals are captured in three ways: through the UI by gallery pick and by long press,
 * through the captureMeal use case directly for the 30-minute merge rule, and through
 * CaptureViewModel for a camera file that is stored, analysed and uploaded in the background. The
 * UI test waits on the day's meals read from observeDay, so it asserts what was stored and not
 * only what the screen shows. The last test wraps the coach repository to edit a meal's note while
 * analysis runs, and checks that NutritionAnalyzer keeps that note.
 */
package com.solbevio.meallog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.data.sync.NutritionAnalyzer
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.StoredImage
import com.solbevio.meallog.domain.repository.CoachRepository
import com.solbevio.meallog.ui.capture.CaptureViewModel
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Capture by gallery, long press and camera; merging; upload and analysis in the background. */
@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = TestSession.app
    private val container get() = app.container

    /**
     * Writes a real 64×48 JPEG, filled with one colour at quality 90, into the cache directory, so
     * the image pipeline receives a file it can decode.
     */
    private fun jpeg(name: String): File = File(app.cacheDir, name).also { f ->
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFC87828.toInt()) }
        f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /**
     * first() takes the current value of the day's flow and blocks the caller until one is
     * emitted.
     */
    private fun mealsOn(day: LocalDate) = runBlocking { container.observeDay(day).first() }

    @Test
    fun galleryPickAndLongPressSaveMealsThatShowOnToday() {
        TestSession.signIn()
        val today = LocalDate.now()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(30_000) { mealsOn(today).size == 3 }
            compose.waitForText("今日摄入")
            // The round shutter (no text, no description) opens capture at the clock's meal type.
            val unlabelled = SemanticsMatcher("no label") {
                // A node matches only when its semantics hold neither a Text nor a
                // ContentDescription entry; combined with hasClickAction below, this picks out the
                // shutter.
                it.config.getOrNull(SemanticsProperties.Text) == null &&
                    it.config.getOrNull(SemanticsProperties.ContentDescription) == null
            }
            compose.onNode(hasClickAction() and unlabelled).performClick()
            compose.waitForText("记一餐")
            // The expected selected chip comes from the same resolver the app uses, so the check
            // holds at any time of day.
            val now = container.mealTypeResolver.resolveAt(Instant.now(), ZoneId.systemDefault())
            compose.onNode(hasText(now.label) and isSelected()).assertExists()
            // Snack is off by default, so its chip is not offered: Today would show it in no slot.
            compose.onNodeWithText(MealType.SNACK.label).assertDoesNotExist()
            compose.onNodeWithContentDescription("返回").performClick()

            // A slot's add opens capture for its own type; the gallery's pick is saved as a meal of it.
            fun addLateNight() {
                // The add is clicked through semantics after scrolling, so it works even if other
                // content lies over it.
                compose.onNodeWithText("添加夜宵").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText("记一餐")
            }
            compose.waitForText("添加夜宵")
            addLateNight()
            compose.onNode(hasText("夜宵") and isSelected()).assertExists()
            fun pick(file: File) {
                compose.onNodeWithText("相册").performClick()
                compose.waitForIdle()
                // Robolectric records started activities instead of running them. The loop takes
                // recorded starts until it reaches the GET_CONTENT request, then feeds back a file
                // URI as the picked result. generateSequence ends at the first null, so first()
                // throws if no such request was made.
                scenario.onActivity { activity ->
                    val shadow = shadowOf(activity)
                    val request = generateSequence { shadow.nextStartedActivityForResult }
                        .first { it.intent.action == Intent.ACTION_GET_CONTENT }
                    shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            // A URI to a file that does not exist must produce the error and save nothing; the
            // single() below proves that only the next pick was saved.
            pick(File(app.cacheDir, "missing.jpg"))
            compose.waitForText("这张图没补上", substring = true)
            pick(jpeg("pick.jpg"))
            compose.waitForText("今日摄入")
            // Polls the repository because the meal may land after the screen has already returned
            // to Today.
            compose.waitUntil { mealsOn(today).any { it.type == MealType.LATE_NIGHT } }
            val picked = mealsOn(today).single { it.type == MealType.LATE_NIGHT }
            assertEquals(MealSource.GALLERY, picked.source)
            // The attachment's local path must point at a real file on disk, not just a recorded
            // name.
            assertTrue(File(picked.attachments.single().localPath!!).isFile)
            // The late-night slot's summary counts one record and one image.
            compose.waitForText("1 条 · 1 张图", substring = true)

            // Long press on the shutter: a meal without a photo, always a new one.
            addLateNight()
            compose.onNodeWithContentDescription("拍照").performTouchInput { longClick() }
            compose.waitForText("今日摄入")
            // After the long press the slot holds two records but still one image, because the new
            // meal has no photo.
            compose.waitForText("2 条 · 1 张图", substring = true)
            compose.onNodeWithText("手动记录").assertExists()
            // The long-press meal is a separate MANUAL meal; it is not merged into the gallery
            // meal, even though both are late-night meals on the same day.
            assertEquals(MealSource.MANUAL, mealsOn(today).single { it.type == MealType.LATE_NIGHT && it.id != picked.id }.source)
        }
    }

    @Test
    fun captureMealMergesPhotosWithinThirtyMinutes() = runBlocking {
        val capture = container.captureMeal
        val zone = ZoneId.systemDefault()
        // A fixed past day keeps these meals apart from any made for today.
        val day = LocalDate.of(2020, 3, 10)
        // Noon local time resolves to LUNCH, as the next assertion checks.
        val t0 = day.atTime(LocalTime.NOON).atZone(zone).toInstant()
        // StoredImage is built directly from path strings, so no file is written.
        fun img(n: Int) = listOf(StoredImage("/p/$n.jpg", "/p/thumbs/$n.jpg", 10, 10))
        fun at(min: Long) = t0 + Duration.ofMinutes(min)

        val first = capture(MealSource.GALLERY, t0, zone, img(1))
        assertEquals(MealType.LUNCH, first.type)
        // 30 minutes after t0 is still inside the window. The photo joins the first meal, the meal
        // keeps t0 as its time, and the attachments are ordered 0 then 1.
        val merged = capture(MealSource.CAMERA, at(30), zone, img(2))
        assertEquals(first.id, merged.id)
        val stored = container.mealRepository.getById(first.id)!!
        assertEquals(t0, stored.eatenAt)
        assertEquals(listOf(0, 1), stored.attachments.map { it.orderIndex })

        // At 31 minutes the gap is counted from the meal's time t0, not from the photo at 30, so
        // 31 > 30 and a new meal starts.
        val later = capture(MealSource.CAMERA, at(31), zone, img(3))
        assertNotEquals(first.id, later.id)
        // Text only within the window: the meal it belongs to comes back, nothing new is saved.
        assertEquals(later.id, capture(MealSource.MANUAL, at(40), zone).id)
        assertEquals(2, mealsOn(day).size)
        // forceNewMeal skips merging, even 4 minutes into the second meal's window.
        val forced = capture(MealSource.CAMERA, at(35), zone, img(4), forceNewMeal = true)
        assertFalse(forced.id in setOf(first.id, later.id))
        // Sorted attachment counts: the forced meal and the later meal hold one each, and the
        // first meal holds two.
        assertEquals(listOf(1, 1, 2), mealsOn(day).map { it.attachments.size }.sorted())
    }

    @Test
    fun cameraPhotoIsStoredThenUploadedAndAnalysedInBackground() {
        // The friend signs in first and then the photographer, whose session stays current for the
        // rest of the test; the friend is added before the capture.
        val friend = TestSession.signIn("朋友")
        val me = TestSession.signIn("拍照的人")
        runBlocking { container.authRepository.addFriend(friend.account.handle) }.getOrThrow()
        val file = jpeg("camera.jpg")
        var done = false
        // The view model is built directly, with no screen; the callback sets done once the
        // capture flow finishes.
        CaptureViewModel(container).onCameraFileCaptured(file, MealType.LUNCH, { done = true })
        // Idling the main looper on each poll lets the view model's coroutines resume there.
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); done }

        assertFalse("the camera's own file is removed once stored", file.exists())
        val meal = mealsOn(LocalDate.now()).single()
        assertEquals(MealSource.CAMERA, meal.source)
        assertEquals(MealType.LUNCH, meal.type)
        // The stored copy sits under a photos directory named by the signed-in account's id.
        assertTrue(meal.attachments.single().localPath!!.contains("/photos/${me.account.id}/"))

        // Analysis: the meal is marked done, its nutrition cached, the coach has logged it.
        compose.waitUntil(30_000) { runBlocking { container.mealRepository.getById(meal.id) }?.aiStatus == AiStatus.DONE }
        assertTrue(runBlocking { container.nutritionRepository.get(meal.id) }!!.hasResult)
        // The coach's review counts this one meal.
        assertEquals(1, runBlocking { container.coachRepository.review(1) }.getOrThrow().meals)
        // Upload to the backend: the friend's feed shows the meal.
        assertTrue(container.authRepository.switchTo(friend.account.id))
        compose.waitUntil(20_000) {
            runBlocking { container.authRepository.feed(LocalDate.now()) }.getOrThrow().any { it.mealId == meal.id }
        }
    }

    @Test
    fun analysisKeepsANoteWrittenWhileItRuns() = runBlocking {
        TestSession.signIn()
        val meal = MealMaker.make(container, MealType.LUNCH, LocalDate.now().atTime(12, 0))
        // Delegates everything to the real coach repository except analyzeMeal, which first writes
        // a note to the stored meal, as a user edit made during analysis would.
        val editing = object : CoachRepository by container.coachRepository {
            override suspend fun analyzeMeal(meal: Meal): Result<MealNutrition> {
                container.updateMeal(meal.id) { it.copy(detail = it.detail.copy(note = "边分析边写")) }
                // The meal passed on still carries the old note, so the assertions below show that
                // the analyzer's result does not overwrite the stored edit.
                return container.coachRepository.analyzeMeal(meal)
            }
        }
        // this, the runBlocking scope, is passed in as the analyzer's coroutine scope.
        NutritionAnalyzer(container.mealRepository, editing, container.nutritionRepository, this).run(meal).getOrThrow()
        val stored = container.mealRepository.getById(meal.id)!!
        assertEquals(AiStatus.DONE, stored.aiStatus)
        assertEquals("边分析边写", stored.detail.note)
    }
}

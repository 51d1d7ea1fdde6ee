/*
 * Checks photo upkeep at app start, meal upload to a friend's feed and its deletion, the Room
 * queries with soft delete, and demo seeding once per account. Data goes through the repositories
 * of the current AppContainer, and accounts and uploads go through the stub server. The upkeep
 * test saves meals on a container built by hand, then calls onCreate and waits for the rebuilt
 * container's upkeep to move and prune the photos.
 */
package com.solbevio.meallog

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.solbevio.meallog.di.AppContainer
import com.solbevio.meallog.domain.model.AdviceSwap
import com.solbevio.meallog.domain.model.AiStatus
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.CoachAdvice
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDelta
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealNutrition
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.NutrientRange
import com.solbevio.meallog.domain.model.Nutrients
import com.solbevio.meallog.domain.model.NutritionItem
import com.solbevio.meallog.domain.model.Portion
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.model.SyncState
import com.solbevio.meallog.domain.model.Visibility
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Photo upkeep at start, meal upload and delete, and the Room rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class UpkeepTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Getters re-read the application, so each use after onCreate or signIn sees the container
     * that was just rebuilt.
     */
    private val app get() = TestSession.app
    private val container get() = app.container

    /**
     * Builds a meal with at most one attachment, whose id is the meal id plus "-0". eatenAt uses
     * the system zone, while the stored offset is fixed at 480.
     */
    private fun meal(id: String, day: LocalDate, time: LocalTime, type: MealType, photo: File? = null, thumb: File? = null) = Meal(
        id = id, ownerId = "t", type = type,
        eatenAt = day.atTime(time).atZone(ZoneId.systemDefault()).toInstant(), localDate = day, tzOffsetMinutes = 480,
        source = MealSource.GALLERY, visibility = Visibility.VAGUE, mood = null, detail = MealDetail(),
        attachments = listOfNotNull(photo?.let { Attachment("$id-0", id, localPath = it.path, thumbLocalPath = thumb?.path) }),
    )

    /**
     * Creates any missing folders under filesDir and writes three bytes; only the file's existence
     * is asserted later.
     */
    private fun file(path: String) = File(app.filesDir, path).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }

    @Test
    fun startMovesLegacyPhotosIntoTheAccountThenDropsOrphans() {
        StubServer.start()
        // Registers without signIn, so onCreate has not yet run for this account.
        val id = runBlocking { container.authRepository.register(TestSession.newHandle(), TestSession.PASSWORD, "") }
            .getOrThrow().account.id
        val before = AppContainer(app) // this account's data, with no upkeep running yet
        // A legacy photo lies under photos/ with no account folder, while kept and orphan already
        // sit under the account id.
        val legacy = file("photos/202401/a.jpg")
        val legacyThumb = file("photos/202401/thumbs/a.jpg")
        val kept = file("photos/$id/202402/kept.jpg")
        val orphan = file("photos/$id/202402/orphan.jpg")
        // With no meal recorded the cleaner deletes nothing.
        assertEquals(0, runBlocking { before.orphanCleaner.clean() })
        assertTrue(orphan.exists())
        val day = LocalDate.of(2024, 1, 5)
        runBlocking {
            // m1 refers to the legacy photo and thumbnail, and m2 refers to kept. No meal refers
            // to orphan.
            before.mealRepository.save(meal("m1", day, LocalTime.NOON, MealType.LUNCH, legacy, legacyThumb))
            before.mealRepository.save(meal("m2", day, LocalTime.NOON, MealType.DINNER, kept))
        }
        app.onCreate() // the next start runs the upkeep
        val moved = File(app.filesDir, "photos/$id/202401/a.jpg")
        val movedThumb = File(app.filesDir, "photos/$id/202401/thumbs/a.jpg")
        // Upkeep runs in the background, so the test polls until the orphan is gone and m1 points
        // at the moved path.
        compose.waitUntil(10_000) {
            !orphan.exists() && runBlocking { container.mealRepository.getById("m1") }!!.attachments.single().localPath == moved.path
        }
        val att = runBlocking { container.mealRepository.getById("m1") }!!.attachments.single()
        assertEquals(movedThumb.path, att.thumbLocalPath)
        assertTrue(moved.isFile && movedThumb.isFile && kept.isFile)
        // Together with the previous check, this shows the files were moved, not copied.
        assertFalse(legacy.exists() || legacyThumb.exists())
    }

    @Test
    fun mealUploadReachesFriendsFeedAndDeleteRemovesIt() = runBlocking {
        val friend = TestSession.signIn("看的人")
        // The later sign-in leaves 传的人 as the active account, so the friend request and the upload
        // are made on its behalf.
        val me = TestSession.signIn("传的人")
        val auth = container.authRepository
        auth.addFriend(friend.account.handle).getOrThrow()
        val jpeg = File(app.cacheDir, "up.jpg")
        // A small 40×30 JPEG in the cache stands in for a gallery image.
        jpeg.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val meal = container.captureMeal(MealSource.GALLERY, images = listOf(container.imagePipeline.storeFromFile(jpeg)))
        assertTrue(container.mealUploader.upload(meal))

        auth.switchTo(friend.account.id)
        val item = auth.feed(meal.localDate).getOrThrow().single { it.mealId == meal.id }
        // The feed item's photo URL must serve a non-empty body, which proves the image was
        // uploaded along with the meal.
        assertTrue(URL(item.photoUrl!!).readBytes().isNotEmpty())

        auth.switchTo(me.account.id)
        // Deletion has to be done as the owner, so the account is switched back first.
        assertTrue(container.mealUploader.delete(meal.id))
        auth.switchTo(friend.account.id)
        assertTrue(auth.feed(meal.localDate).getOrThrow().none { it.mealId == meal.id })
    }

    @Test
    fun roomHidesSoftDeletedMealsAndKeepsDayMonthAndNutritionQueries() = runBlocking {
        val repo = container.mealRepository
        val may20 = LocalDate.of(2021, 5, 20)
        // Every optional field is filled, using the last value of each enum, so the full-object
        // equality below checks each stored column.
        val dinner = meal("dinner", may20, LocalTime.of(18, 0), MealType.DINNER).copy(
            mood = Mood.GREAT, detail = MealDetail("面", Portion.entries.last(), Scene.TAKEOUT),
            aiLabels = listOf("牛肉面", "青菜"), aiStatus = AiStatus.DONE, syncState = SyncState.entries.last(),
            createdAt = Instant.ofEpochMilli(1_000), updatedAt = Instant.ofEpochMilli(2_000),
        )
        val lunch = meal("lunch", may20, LocalTime.NOON, MealType.LUNCH)
        repo.save(dinner) // saved first, listed second: a day lists by time eaten
        repo.save(lunch)
        // The next day adds a second May date, and the June meal must stay out of every May
        // result.
        repo.save(meal("may21", may20.plusDays(1), LocalTime.NOON, MealType.LUNCH))
        repo.save(meal("june", LocalDate.of(2021, 6, 1), LocalTime.NOON, MealType.LUNCH))
        assertEquals(listOf(lunch, dinner), repo.observeDay(may20).first())
        assertEquals(setOf(may20, may20.plusDays(1)), repo.observeDatesWithMeals("2021-05").first())
        // May holds dinner, lunch and may21.
        assertEquals(3, repo.observeMealCountInMonth("2021-05").first())

        val r = { lo: Int, hi: Int -> NutrientRange(lo, hi) }
        // Every field, including the items, deltas and advice, is set, so comparing the value
        // after a save checks the whole nutrition record.
        val nutrition = MealNutrition(
            key = "lunch", dish = "盖饭", confidence = "medium",
            total = Nutrients(r(500, 600), r(20, 25), r(15, 18), r(70, 80)),
            items = listOf(NutritionItem("米饭", "米饭", "蒸", r(200, 250), r(230, 290), r(5, 6), r(0, 1), r(50, 62), "B", "model")),
            unresolved = listOf("酱汁"), verdict = "over", verdictLabel = "吃多了", verdictTone = "warn",
            deltas = listOf(MealDelta("kcal", "热量", 550, 480, 115, "warn")),
            advice = CoachAdvice("少点饭", listOf("加蔬菜"), listOf(AdviceSwap("白米饭", "杂粮饭", "更耐饿"))),
            target = Nutrients(r(480, 480), r(24, 24), r(16, 16), r(66, 66)), count = 2,
            analyzedAt = Instant.ofEpochMilli(1_700_000_000_000),
        )
        val nutritionRepo = container.nutritionRepository
        nutritionRepo.save(nutrition)
        assertEquals(nutrition, nutritionRepo.get("lunch"))
        // The result is keyed by meal id and holds only meals that are on that date.
        assertEquals(mapOf("lunch" to nutrition), nutritionRepo.observeByDate(may20).first())

        // After the soft delete, lunch disappears from the day list, getById, the latest-by-type
        // lookup, the month count, and the nutrition found by date.
        repo.softDelete("lunch")
        assertEquals(listOf(dinner), repo.observeDay(may20).first())
        assertNull(repo.getById("lunch"))
        assertNull(repo.getLatestByDateAndType(may20, MealType.LUNCH))
        assertEquals(2, repo.observeMealCountInMonth("2021-05").first())
        assertEquals(emptyMap<String, MealNutrition>(), nutritionRepo.observeByDate(may20).first())
        repo.softDelete("may21")
        // Removing the only meal on May 21 removes that date from the set, while May 20 stays
        // because of the dinner.
        assertEquals(setOf(may20), repo.observeDatesWithMeals("2021-05").first())
    }

    @Test
    fun demoSeedsOncePerAccount() = runBlocking {
        TestSession.signIn()
        // The first seed reports 6 meals. A second seed on the same account adds none.
        assertEquals(6, container.demoSeeder.seed())
        assertEquals(0, container.demoSeeder.seed())
        // A new account on the same device starts fresh, so its first seed adds 6 again.
        TestSession.signIn() // another account on this device seeds its own
        assertEquals(6, container.demoSeeder.seed())
    }
}

/*
 * Drives the local SocialRepository and the rule-based MockMealAnalyst directly under Robolectric,
 * with no screen in between. Each test instance builds its own database and a Clock that reads the
 * mutable `now` field, so a test moves time forward just by reassigning `now` between writes. The
 * `meal` and `insight` builders make domain objects on one fixed date, and `meal`'s photo, mood
 * and scene switches are what the analyst turns into tags. The repository tests cover friend
 * handles, per-meal comment streams and cached insights. The analyst tests cover the tags, titles
 * and bodies it writes for one meal, a meal group and a whole day.
 */
package com.solbevio.meallog

import androidx.test.core.app.ApplicationProvider
import com.solbevio.meallog.core.Clock
import com.solbevio.meallog.core.UuidGenerator
import com.solbevio.meallog.data.local.MealLogDatabase
import com.solbevio.meallog.data.repository.SocialRepositoryImpl
import com.solbevio.meallog.domain.ai.MockMealAnalyst
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealInsight
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Mood
import com.solbevio.meallog.domain.model.Scene
import com.solbevio.meallog.domain.model.Visibility
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local SocialRepository and the rule-based MockMealAnalyst, calls with no screen. */
@RunWith(RobolectricTestRunner::class)
class LocalSocialTest {
    /**
     * Mutable so the clock below returns whatever it holds at the moment of each call; the "newest
     * wins" checks on cached insights depend on bumping it between writes.
     */
    private var now = Instant.parse("2026-03-02T04:00:00Z")
    /**
     * Reads `now` on every call instead of capturing it once, which is what lets a plain
     * assignment move time for both the repository and the analyst.
     */
    private val clock = object : Clock { override fun now(): Instant = now }
    /**
     * A random name suffix gives every test instance a fresh database, so friends, comments and
     * insights written by one test are never seen by another.
     */
    private val db = MealLogDatabase.build(ApplicationProvider.getApplicationContext(), "social-" + UUID.randomUUID())
    /**
     * The repository and the analyst share one clock, so insights the analyst builds carry the
     * same timestamps as rows the repository writes.
     */
    private val repo = SocialRepositoryImpl(db.socialDao(), clock, UuidGenerator)
    private val analyst = MockMealAnalyst(clock, UuidGenerator)
    /**
     * Every meal built by `meal` falls on this date, so group insights are keyed to it, e.g.
     * "group:2026-03-02:LUNCH".
     */
    private val day = LocalDate.of(2026, 3, 2)

    /**
     * Builds a meal at h:m on `day` in the system zone. With photo=true it gets source CAMERA and
     * one attachment whose id joins "a", h and m (12:30 gives "a1230"). With photo=false it gets
     * MANUAL and no attachments, which the analyst reports as having no picture.
     */
    private fun meal(type: MealType, h: Int, m: Int = 0, photo: Boolean = true, mood: Mood? = null, scene: Scene? = null) = Meal(
        id = UUID.randomUUID().toString(), ownerId = "local", type = type,
        eatenAt = day.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant(), localDate = day, tzOffsetMinutes = 0,
        source = if (photo) MealSource.CAMERA else MealSource.MANUAL, visibility = Visibility.VAGUE, mood = mood,
        detail = MealDetail(scene = scene), attachments = if (photo) listOf(Attachment("a$h$m", "m")) else emptyList(),
    )

    /**
     * A null mealId makes a day report rather than a per-meal one; tags are always ["x","y"] and
     * the timestamp is taken from the clock at the moment of the call.
     */
    private fun insight(mealId: String?, title: String) =
        MealInsight(UUID.randomUUID().toString(), mealId, title, "", null, listOf("x", "y"), clock.now())

    @Test
    fun friendsByHandleAreNormalisedShortOnesRejectedAndExistingOnesKept() = runBlocking {
        assertTrue(repo.addFriendByHandle("  @AliceW "))
        assertFalse(repo.addFriendByHandle("@ab"))
        assertEquals(listOf("alicew"), repo.searchByHandle(" @AliceW").map { it.handle })
        assertTrue(repo.searchByHandle("ab ").isEmpty())
        val first = repo.observeFriends().first().single()
        assertEquals(Triple("f_alicew", "alicew", Visibility.VAGUE), Triple(first.id, first.handle, first.viewLevel))

        // Edits the stored row through the DAO to give it a nickname and OPEN level, so that
        // adding "ALICEW" again can be checked to report success while leaving both values
        // untouched.
        db.socialDao().upsertFriend(db.socialDao().findFriendByHandle("alicew")!!.copy(nickname = "爱丽丝", viewLevel = "OPEN"))
        assertTrue(repo.addFriendByHandle("ALICEW"))
        val kept = repo.observeFriends().first().single()
        assertEquals("爱丽丝" to Visibility.OPEN, kept.nickname to kept.viewLevel)
        // Removing by id has to empty the observed friends list.
        repo.removeFriend(kept.id)
        assertTrue(repo.observeFriends().first().isEmpty())
    }

    /**
     * Expects each meal's comment stream to hold only its own comments, in the order they were
     * written, and every local comment to be marked as mine with sender name "我".
     */
    @Test
    fun commentsAreObservedPerMealAndInsightsCachedForMealGroupAndDay() = runBlocking {
        repo.addComment("m1", CommentKind.ROAST, "太油")
        // Moves the clock 60 s so the second m1 comment gets a later time than the first.
        now = now.plusSeconds(60)
        repo.addComment("m1", CommentKind.WATCH, "少吃点")
        repo.addComment("m2", CommentKind.ENCOURAGE, "不错")
        val comments = repo.observeComments("m1").first()
        assertEquals(listOf("太油", "少吃点"), comments.map { it.text })
        assertEquals(listOf(CommentKind.ROAST, CommentKind.WATCH), comments.map { it.kind })
        assertTrue(comments.all { it.isMine && it.fromName == "我" })
        // Deleting by id removes only that comment; the later one stays.
        repo.deleteComment(comments[0].id)
        assertEquals(listOf("少吃点"), repo.observeComments("m1").first().map { it.text })

        // Before anything is cached, both the per-meal and the day lookups return null.
        assertNull(repo.insightForMeal("m1"))
        assertNull(repo.latestDayInsight())
        // An older per-meal insight and an older day report are written first; after the clock
        // moves, newer ones follow, and the lookups must return the newer titles.
        repo.cacheInsight(insight("m1", "旧"))
        repo.cacheInsight(insight(null, "日报旧"))
        now = now.plusSeconds(60)
        repo.cacheInsight(insight("m1", "新"))
        repo.cacheInsight(insight(null, "日报新"))
        // A group insight from the analyst is cached next to the per-meal ones. Lookup is by date
        // and meal type, so LUNCH finds it and DINNER returns null.
        repo.cacheInsight(analyst.analyzeMealGroup(day, MealType.LUNCH, listOf(meal(MealType.LUNCH, 12)))!!)
        assertEquals("新", repo.insightForMeal("m1")!!.title)
        // The tags list has to survive the trip through storage unchanged.
        assertEquals(listOf("x", "y"), repo.insightForMeal("m1")!!.tags)
        assertEquals("今天的午餐", repo.insightForGroup(day, MealType.LUNCH)!!.title)
        assertNull(repo.insightForGroup(day, MealType.DINNER))
        assertEquals("日报新", repo.latestDayInsight()!!.title)
    }

    /**
     * Expects tags in a fixed order: no photo, late night, mood, then scene. A 23:30 late-night
     * meal is titled "夜宵 · 23:30". A breakfast at 10:00 is tagged "晚早餐" while one at 09:59 is not,
     * which places that boundary at 10:00. Mood GOOD and scene HOME add no tag, and an untagged
     * meal's body starts with "记下了".
     */
    @Test
    fun mealInsightFollowsPhotoTimeMoodAndSceneRules() = runBlocking {
        val late = analyst.analyzeMeal(meal(MealType.LATE_NIGHT, 23, 30, photo = false, mood = Mood.STUFFED, scene = Scene.TAKEOUT))
        assertEquals(listOf("无图", "夜宵", "吃撑", "外卖"), late.tags)
        assertEquals("夜宵 · 23:30", late.title)
        assertTrue(late.body.contains("夜宵时间（23:30）"))
        assertEquals(listOf("晚早餐", "吃得好"), analyst.analyzeMeal(meal(MealType.BREAKFAST, 10, mood = Mood.GREAT)).tags)
        assertEquals(listOf("没胃口"), analyst.analyzeMeal(meal(MealType.BREAKFAST, 9, 59, mood = Mood.NO_APPETITE)).tags)
        val plain = analyst.analyzeMeal(meal(MealType.LUNCH, 12, mood = Mood.GOOD, scene = Scene.HOME))
        assertEquals(emptyList<String>(), plain.tags)
        assertTrue(plain.body.startsWith("记下了"))
    }

    /**
     * An empty meal list yields null from both the group and the day analysis rather than an empty
     * insight.
     */
    @Test
    fun groupAndDayInsightsCountTheirMeals() = runBlocking {
        assertNull(analyst.analyzeMealGroup(day, MealType.LUNCH, emptyList()))
        assertNull(analyst.analyzeDay(day, emptyList()))
        // A single meal gets no count tag. Its mealId is "group:<date>:<type>", and with no photo
        // the body says so twice: once in the opening and once as "全都没拍照".
        val one = analyst.analyzeMealGroup(day, MealType.LUNCH, listOf(meal(MealType.LUNCH, 12, photo = false)))!!
        assertEquals(emptyList<String>(), one.tags)
        assertEquals("group:$day:LUNCH", one.mealId)
        assertTrue(one.body.startsWith("这一餐记了 1 次（12:00），没拍照。"))
        assertTrue(one.body.contains("全都没拍照"))

        // Handed over out of order (14:00, 11:00, 12:30), yet the body must read "从 11:00 到
        // 14:00", so the span is taken from the earliest and latest times, not list order. Two of
        // the three have photos, giving "2 张照片".
        val lunch = listOf(
            meal(MealType.LUNCH, 14, 0, scene = Scene.TAKEOUT, mood = Mood.STUFFED),
            meal(MealType.LUNCH, 11, 0, scene = Scene.TAKEOUT),
            meal(MealType.LUNCH, 12, 30, photo = false),
        )
        // Tags expected: count "3 次", "跨度长" for the three-hour span, "外卖 2 次" for two takeouts,
        // and "吃撑" from the 14:00 meal's mood.
        val group = analyst.analyzeMealGroup(day, MealType.LUNCH, lunch)!!
        assertEquals(listOf("3 次", "跨度长", "外卖 2 次", "吃撑"), group.tags)
        assertTrue(group.body.startsWith("这一餐一共吃了 3 次，从 11:00 到 14:00，2 张照片。"))
        // From 11:01 to 14:00 is 179 minutes and gets only the count tag, while 11:00 to 14:00
        // (180 minutes) was tagged "跨度长" above.
        val short = analyst.analyzeMealGroup(day, MealType.LUNCH, listOf(meal(MealType.LUNCH, 11, 1), meal(MealType.LUNCH, 14, 0)))!!
        assertEquals(listOf("2 次"), short.tags)

        // Five meals over three types: 3 lunches, 1 late night and 1 breakfast. Photos: 2 lunches
        // plus the breakfast gives 3. Takeouts: 2 lunches plus the breakfast gives 3. The expected
        // body states each of these counts.
        val dayInsight = analyst.analyzeDay(day, lunch + meal(MealType.LATE_NIGHT, 23, photo = false) + meal(MealType.BREAKFAST, 8, scene = Scene.TAKEOUT))!!
        assertEquals("这天记了 5 顿，覆盖 3 个餐次，其中 3 顿有图。午餐记了 3 次。外卖 3 次。夜宵 1 次。", dayInsight.body)
        assertNull(dayInsight.mealId)
        // One takeout dinner without a photo gives a body with only the meal and type counts: no
        // photo clause, no takeout count and no per-type sentence.
        val single = analyst.analyzeDay(day, listOf(meal(MealType.DINNER, 19, photo = false, scene = Scene.TAKEOUT)))!!
        assertEquals("这天记了 1 顿，覆盖 1 个餐次。", single.body)
    }
}

/*
 * Exercises the app's own repositories from TestSession's container against StubServer, which the
 * init block starts, with no screens. The tests cover register and login with their error texts,
 * and then friends, the feed and comments across three accounts. In that test `switchTo` picks
 * which account later calls act as. They also cover the coach's profile interview, targets,
 * recommendations, meal and group analysis, review and forgetting, plus one assistant answer. The
 * helpers register a random handle, copy a demo photo asset to a new file, and build a lunch
 * carrying that file as its single attachment.
 */
package com.solbevio.meallog

import com.solbevio.meallog.domain.model.AssistantContext
import com.solbevio.meallog.domain.model.AssistantDay
import com.solbevio.meallog.domain.model.AssistantTargets
import com.solbevio.meallog.domain.model.Attachment
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.Meal
import com.solbevio.meallog.domain.model.MealDetail
import com.solbevio.meallog.domain.model.MealSource
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Session
import com.solbevio.meallog.domain.model.Visibility
import java.io.File
import java.net.URL
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own repositories against the stand-in, no screens. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Runs when each test instance is constructed, before any test method reaches the container.
     */
    init { StubServer.start() }

    /**
     * Getters, so each use reads the container of the current TestSession app.
     */
    private val container get() = TestSession.app.container
    private val auth get() = container.authRepository
    /**
     * Captured once per instance; meals are dated with it and the feed and received comments are
     * queried with it.
     */
    private val today = LocalDate.now()

    /**
     * Expects an uppercase handle to be stored lowercase and the nickname to be trimmed. A reused
     * handle and a five-character password are refused with the server's messages, and login trims
     * the handle. After login, `auth.session` holds the same session that login returned.
     */
    @Test
    fun registerAndLogIn() = runBlocking {
        val handle = TestSession.newHandle()
        val session = auth.register(handle.uppercase(), TestSession.PASSWORD, " 小王 ").getOrThrow()
        assertEquals(handle, session.account.handle)
        assertEquals("小王", session.account.nickname)
        assertEquals("这个 ID 已经有人用了", auth.register(handle, TestSession.PASSWORD, "x").exceptionOrNull()?.message)
        assertEquals("密码至少 6 位", auth.register(TestSession.newHandle(), "12345", "x").exceptionOrNull()?.message)
        auth.logout()
        val again = auth.login(" $handle ", TestSession.PASSWORD).getOrThrow()
        assertEquals(session.account, again.account)
        assertEquals(again, auth.session.value)
        assertEquals("ID 或密码不对", auth.login(handle, "wrong12").exceptionOrNull()?.message)
    }

    /**
     * After b adds a, b's feed shows a's OPEN and VAGUE meals but not the PRIVATE one. Only the
     * OPEN item is clear and serves the exact photo bytes; the VAGUE one has a different photo
     * URL. Commenting needs the meal to be visible and the two to be friends, and deleting a meal
     * removes it from the feed and from commenting.
     */
    @Test
    fun friendsFeedCommentsAndMealUpload() = runBlocking {
        val a = register("阿甲")
        val b = register("阿乙")
        val stranger = register("阿丙")
        // From here on calls act as b; b adds a, while the third account is never connected to
        // either.
        auth.switchTo(b.account.id)
        assertEquals(listOf(a.account.id), auth.searchUsers("@" + a.account.handle).getOrThrow().map { it.id })
        auth.addFriend(a.account.handle).getOrThrow()
        assertEquals(listOf(a.account.handle), auth.remoteFriends().getOrThrow().map { it.handle })

        auth.switchTo(a.account.id)
        val photo = photoFile()
        // One lunch per visibility level, all sharing the same photo file.
        val (open, vague, private) = listOf(Visibility.OPEN, Visibility.VAGUE, Visibility.PRIVATE).map { meal(a, it, photo) }
        assertTrue(listOf(open, vague, private).all { container.mealUploader.upload(it) })

        auth.switchTo(b.account.id)
        val feed = auth.feed(today).getOrThrow().associateBy { it.mealId }
        assertEquals(setOf(open.id, vague.id), feed.keys)
        val openItem = feed.getValue(open.id)
        assertEquals("阿甲" to MealType.LUNCH, openItem.nickname to openItem.type)
        assertTrue(openItem.clear)
        // Fetches the feed's photo URL over HTTP and compares it byte for byte with the uploaded
        // file.
        assertArrayEquals(photo.readBytes(), URL(openItem.photoUrl).readBytes())
        assertFalse(feed.getValue(vague.id).clear)
        assertNotEquals(openItem.photoUrl, feed.getValue(vague.id).photoUrl)

        auth.postComment(open.id, CommentKind.ROAST, "少吃点").getOrThrow()
        // A PRIVATE meal answers as if it did not exist, with the same text given later for the
        // deleted one.
        assertEquals("这一餐已经不存在了", auth.postComment(private.id, CommentKind.WATCH, "?").exceptionOrNull()?.message)
        auth.switchTo(stranger.account.id)
        assertEquals("你们还不是好友，不能评论", auth.postComment(open.id, CommentKind.ENCOURAGE, "!").exceptionOrNull()?.message)

        auth.switchTo(a.account.id)
        val received = auth.receivedComments(today).getOrThrow().single()
        assertEquals(listOf(open.id, b.account.handle, "少吃点"), listOf(received.mealId, received.fromHandle, received.text))
        assertEquals(CommentKind.ROAST, received.kind)
        // Deleting the OPEN meal must leave only the VAGUE one in b's feed and block further
        // comments on it.
        assertTrue(container.mealUploader.delete(open.id))

        auth.switchTo(b.account.id)
        assertEquals(listOf(vague.id), auth.feed(today).getOrThrow().map { it.mealId })
        assertEquals("这一餐已经不存在了", auth.postComment(open.id, CommentKind.ROAST, "?").exceptionOrNull()?.message)
    }

    /**
     * A fresh account has no ready targets and six missing fields, each with a unit, e.g. "岁" for
     * age.
     */
    @Test
    fun coachProfileAnalysisAndReview() = runBlocking {
        val me = register("教练测")
        val coach = container.coachRepository
        val fresh = coach.me().getOrThrow()
        assertEquals(me.account.id, fresh.personId)
        assertFalse(fresh.targets.isReady)
        assertEquals(listOf("sex", "age", "height_cm", "weight_kg", "activity", "goal"), fresh.missing.map { it.key })
        assertEquals("岁", fresh.fields.single { it.key == "age" }.unit)

        // The interview asks in batches of three. Answering with each question's first option
        // moves to the next three, and the last batch is accepted with a padded number, a
        // JSON-quoted string and a bare word, after which the interview reports done.
        val first = coach.interview().getOrThrow()
        assertEquals(listOf("sex", "age", "height_cm"), first.questions.map { it.field })
        val next = coach.answerInterview(first.questions.map { it.field to it.options.first().valueJson }).getOrThrow()
        assertEquals(listOf("weight_kg", "activity", "goal"), next.questions.map { it.field })
        assertTrue(coach.answerInterview(listOf("weight_kg" to " 70 ", "activity" to "\"light\"", "goal" to "lose")).getOrThrow().done)
        val person = coach.me().getOrThrow()
        // With goal "lose", the expected kcal is the TDEE minus 500.
        assertEquals(person.targets.tdee - 500, person.targets.kcal)
        assertTrue(person.targets.carb > 0)
        assertEquals(listOf("breakfast", "lunch", "snack", "dinner"), person.targets.meals.map { it.type })

        // Saving a heavier gain profile has to raise the kcal target and relabel the goal.
        val heavier = JSONObject(person.profileJson).put("weight_kg", 90).put("goal", "gain").toString()
        val saved = coach.saveProfile(null, heavier).getOrThrow()
        assertEquals("增肌", saved.targets.goalLabel)
        assertTrue(saved.targets.kcal > person.targets.kcal)
        // A rejected value fails with the server's own text, not "HTTP 400: {...}".
        assertEquals("年龄需要在 12–100 岁 之间", coach.saveProfile(null, """{"age":5}""").exceptionOrNull()?.message)

        // Recommendations must list five food groups in a fixed order and non-empty combos, and
        // for this heavy gainer include a protein-target warning.
        val rec = coach.recommendations().getOrThrow()
        assertEquals(listOf("优质蛋白", "主食", "蔬菜", "奶类", "水果"), rec.groups.map { it.label })
        assertTrue(rec.combos.isNotEmpty() && rec.combos.all { it.targetKcal > 0 && it.items.isNotEmpty() })
        assertTrue(rec.warnings.any { "蛋白目标" in it })

        val photo = photoFile()
        val lunch = meal(me, Visibility.PRIVATE, photo).copy(detail = MealDetail(note = "米饭 鸡胸肉"))
        // The log is keyed by the meal id and its dish is the first word of the note; a meal
        // without attachments is refused.
        val log = coach.analyzeMeal(lunch).getOrThrow()
        assertEquals(lunch.id to "米饭", log.key to log.dish)
        assertTrue(log.total.kcal.high > 0 && log.verdict.isNotBlank() && log.target != null)
        assertEquals("这一餐没有照片", coach.analyzeMeal(lunch.copy(attachments = emptyList())).exceptionOrNull()?.message)

        // One analysed and one unanalysed lunch: the group counts 2, but its kcal equals the
        // analysed meal's alone, and the other is reported as not yet analysed. Review over 7 days
        // then counts 1 meal on 1 day.
        val group = coach.analyzeMealGroup(today, MealType.LUNCH, listOf(lunch, meal(me, Visibility.PRIVATE, photo))).getOrThrow()
        assertEquals("group:$today:LUNCH", group.key)
        assertEquals(2, group.count)
        assertEquals(log.total.kcal, group.total.kcal)
        assertEquals(listOf("有 1 餐还没分析"), group.unresolved)
        assertEquals(1 to 1, coach.review(7).getOrThrow().let { it.meals to it.loggedDays })

        // After forgetting the analysed meal, the review is empty and a group made only of that
        // meal is refused.
        coach.forgetMeal(lunch.id).getOrThrow()
        assertTrue(coach.review(7).getOrThrow().empty)
        assertEquals("这几餐都还没有分析结果，先逐餐分析", coach.analyzeMealGroup(today, MealType.LUNCH, listOf(lunch)).exceptionOrNull()?.message)
    }

    /**
     * For "200g 米饭多少热量" the answer must be of kind "food" with one item "米饭 200 g". Its body must
     * quote the day's kcal target from the context, and its tips the 2 meals without kcal.
     */
    @Test
    fun assistantAnswersFromQuestionAndContext() = runBlocking {
        register("小助")
        val context = AssistantContext(
            nickname = "小助",
            targets = AssistantTargets(kcal = 2000, protein = 100, fat = 60, carb = 250),
            today = AssistantDay(today, kcalLow = 500, kcalHigh = 600, mealsWithoutNutrition = 2, mealsCount = 3),
            recent = emptyList(),
        )
        val answer = container.assistantRepository.ask("200g 米饭多少热量", emptyList(), context).getOrThrow()
        assertEquals("food", answer.kind)
        assertEquals(listOf("米饭 200 g"), answer.items.map { it.label })
        assertTrue(answer.headline.orEmpty().startsWith("米饭 200 g 约"))
        assertTrue(answer.body.contains("全天目标 2000 kcal"))
        assertTrue(answer.tips.any { it.contains("还有 2 餐没算热量") })
    }

    /**
     * A fresh random handle with the shared test password, so each call makes a new account.
     */
    private suspend fun register(nickname: String): Session =
        auth.register(TestSession.newHandle(), TestSession.PASSWORD, nickname).getOrThrow()

    /**
     * Copies the demo asset under a random name in filesDir, so every call returns a separate
     * file.
     */
    private fun photoFile(): File = File(TestSession.app.filesDir, "p-${UUID.randomUUID()}.jpg").apply {
        TestSession.app.assets.open("demo/d0_2_lunch.jpg").use { input -> outputStream().use { input.copyTo(it) } }
    }

    /**
     * A LUNCH dated `today` with the current instant; its single attachment id is the meal id plus
     * "-a" and points at the given photo.
     */
    private fun meal(owner: Session, visibility: Visibility, photo: File): Meal {
        val id = UUID.randomUUID().toString()
        return Meal(
            id = id, ownerId = owner.account.id, type = MealType.LUNCH, eatenAt = Instant.now(), localDate = today,
            tzOffsetMinutes = 0, source = MealSource.GALLERY, visibility = visibility, mood = null, detail = MealDetail(),
            attachments = listOf(Attachment(id = "$id-a", mealId = id, localPath = photo.path)),
        )
    }
}

/*
 * Covers friends from both sides. One account uploads a meal; a second searches for it, adds it,
 * opens its feed and comments; then the app switches back so the owner sees that comment. The
 * second test calls the auth repository directly. It checks which visibilities appear in a
 * friend's feed and with what photo, and that comments need both a friendship and a meal the feed
 * shows.
 */
package com.solbevio.meallog

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.CommentKind
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.domain.model.Visibility
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friends on the stand-in — search, add, a friend's feed, comments both ways. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val today = LocalDate.now()

    private fun tap(text: String) {
        compose.waitForText(text)
        // The same node is used for both the scroll and the click.
        val node = compose.onNodeWithText(text)
        runCatching { node.performScrollTo() } // not everything sits in a scroller (the tab bar)
        node.performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun searchAddOpenFriendsFeedCommentAndFriendSeesIt() {
        val b = TestSession.signIn("乙友")
        val cb = TestSession.app.container
        val meal = MealMaker.make(cb, MealType.LUNCH, today.atTime(12, 0), note = "乙的午饭", visibility = Visibility.VAGUE)
        assertTrue(runBlocking { cb.mealUploader.upload(meal) })
        val a = TestSession.signIn("甲友")
        MealMaker.make(TestSession.app.container, MealType.BREAKFAST, today.atTime(8, 0), photos = 0)

        ActivityScenario.launch(MainActivity::class.java).use {
            tap("好友")
            compose.waitForText("还没有好友，搜一下朋友的 ID 加上吧")
            // " x " is three characters but only one once trimmed, so the two-character minimum
            // rejects it.
            compose.onNode(hasSetTextAction()).performTextInput(" x ")
            tap("搜索")
            compose.waitForText("至少输入 2 个字符")
            compose.onNode(hasSetTextAction()).performTextReplacement(b.account.handle)
            tap("搜索")
            compose.waitForText("@${b.account.handle}")
            tap("添加")
            compose.waitForText("已添加 乙友")
            // Once added, the friend's row shows their handle with a relation tag.
            compose.waitForText("@${b.account.handle} · 一起")

            tap("乙友")
            compose.waitForText("@${b.account.handle} 的今天")
            compose.waitForText("午餐 · 12:00")
            // A vague meal shows its blurred copy under the label.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("餐照").fetchSemanticsNodes().isNotEmpty() }
            tap(CommentKind.WATCH.label)
            compose.onNode(hasSetTextAction()).performTextInput("少喝奶茶")
            tap("发送")
            // The confirmation shows that the comment was accepted before the app switches
            // accounts.
            compose.waitForText("已经发给 ta 了")
        }

        // Switches to the meal's owner and re-runs onCreate, then opens the meal to see the
        // comment just sent.
        assertTrue(TestSession.app.container.authRepository.switchTo(b.account.id))
        TestSession.app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("乙的午饭")
            compose.waitForText("收到的评论")
            compose.waitForText("甲友 @${a.account.handle} · 监督")
            compose.onNodeWithText("少喝奶茶").assertExists()
        }
    }

    @Test
    fun feedHonoursVisibilityAndCommentsNeedFriendship() = runBlocking {
        TestSession.signIn("乙")
        val cb = TestSession.app.container
        // One LUNCH meal is made per visibility, at 11:00, 11:10 and 11:20 for the first three,
        // and each is uploaded; meals[i] follows the enum's declaration order.
        val meals = Visibility.entries.mapIndexed { i, v ->
            MealMaker.make(cb, MealType.LUNCH, today.atTime(11, 10 * i), visibility = v).also { assertTrue(cb.mealUploader.upload(it)) }
        }
        val owner = cb.authRepository.session.value!!.account.handle
        TestSession.signIn("甲")
        val auth = TestSession.app.container.authRepository
        // Before the accounts are friends, a comment is refused with this message.
        assertEquals("你们还不是好友，不能评论",
            auth.postComment(meals[2].id, CommentKind.ROAST, "看不到").exceptionOrNull()?.message)
        auth.addFriend(owner).getOrThrow()

        val feed = auth.feed(today).getOrThrow().associateBy { it.mealId }
        // Only meals[1] and meals[2] reach the feed; meals[0] is left out.
        assertEquals(setOf(meals[1].id, meals[2].id), feed.keys)
        // clear is false for meals[1] and true for meals[2], and the photo URL of the clear one
        // points at a thumbnail.
        assertEquals(false to true, feed.getValue(meals[1].id).clear to feed.getValue(meals[2].id).clear)
        assertTrue(feed.getValue(meals[2].id).photoUrl!!.contains("_thumb"))
        // A day with no uploads gives an empty feed.
        assertTrue(auth.feed(today.minusDays(1)).getOrThrow().isEmpty())
        // Commenting on the meal kept out of the feed is refused as though the meal did not exist.
        assertEquals("这一餐已经不存在了",
            auth.postComment(meals[0].id, CommentKind.ROAST, "私房").exceptionOrNull()?.message)
        // A comment on a meal the feed shows succeeds once the accounts are friends.
        auth.postComment(meals[1].id, CommentKind.ENCOURAGE, "加油").getOrThrow()
    }
}

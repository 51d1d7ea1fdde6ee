/*
 * Drives MainActivity's sign-in screens under Robolectric and checks both the session store and
 * the restart that each successful change of account triggers. Accounts are made through the auth
 * repository before launch: savedAccount registers and then logs out, so the account is listed as
 * saved but no session is current. Each UI step fills a field by its visible label, submits, and
 * waits for the message that follows. Once the store reports a session, or none after logout,
 * assertRestartAsked checks the relaunch intent and the process kill, then clears the kill record
 * so the next check starts fresh.
 */
package com.solbevio.meallog

import android.content.Intent
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.TestSession.PASSWORD
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/** Register, log in, switch to a saved account, log out — each ends in a restart. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * StubServer.start() runs in the constructor. JUnit builds a new instance for each test
     * method, so this happens before the rule is applied and before every test.
     */
    init { StubServer.start() }

    /**
     * An empty compose rule hosts no activity of its own; each test launches MainActivity through
     * ActivityScenario, and the rule finds that activity's composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * These are getters rather than stored values, so each access reads whatever app and container
     * TestSession holds at that moment, including after app.onCreate() is called again partway
     * through a test.
     */
    private val app get() = TestSession.app
    private val store get() = app.container.sessionStore

    /** restartApp: the launcher activity in a new task, then the process ends. */
    private fun assertRestartAsked() {
        // nextStartedActivity removes the oldest recorded start, so a relaunch left over from an
        // earlier step would be seen here before a later one.
        val intent = shadowOf(app).nextStartedActivity
        assertNotNull("no relaunch", intent)
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        // Clearing the record stops a later check, such as the second launch in the login test,
        // from passing on this same kill.
        ShadowProcess.clearKilledProcesses()
    }

    /** Saves an account as a past sign-in would, then signs out. */
    private fun savedAccount(handle: String, nickname: String) {
        // getOrThrow makes a failed registration stop the test here rather than at a later
        // assertion; the logout test shows that logging out keeps the account in the saved list.
        runBlocking { app.container.authRepository.register(handle, PASSWORD, nickname) }.getOrThrow()
        app.container.authRepository.logout()
    }

    /**
     * performTextReplacement replaces the whole field, so refilling ID after an error does not
     * append to the earlier text.
     */
    private fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Waits while driving the main looper, where the view model's coroutines resume. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) { compose.waitForIdle(); condition() }

    /**
     * performScrollTo brings the button into view before the click, because the click needs the
     * node on screen.
     */
    private fun submit(label: String) = compose.onNodeWithText(label).performScrollTo().performClick()

    @Test
    fun registerChecksInputThenSavesSessionAndRestarts() {
        // The taken handle is registered first, so that the third submit runs into the
        // duplicate-ID error.
        val taken = TestSession.newHandle()
        savedAccount(taken, "先来")
        val handle = TestSession.newHandle()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("注册").performClick()
            compose.waitForText("确认注册")
            // "ab" is two characters, one short of the minimum of 3 in the expected message;
            // "12345" below is likewise five characters against a minimum of 6.
            fill("ID", "ab")
            submit("确认注册")
            compose.waitForText("ID 至少 3 位")
            fill("ID", handle)
            fill("密码", "12345")
            submit("确认注册")
            compose.waitForText("密码至少 6 位")
            // With a long enough ID and password, only the duplicate handle is left to fail; the
            // nickname typed here stays in its field for the final submit.
            fill("ID", taken)
            fill("密码", PASSWORD)
            compose.onNodeWithText("昵称").performTextInput("小张")
            submit("确认注册")
            compose.waitForText("这个 ID 已经有人用了")
            // A rejected registration must leave no current session.
            assertNull(store.current())

            // Only the ID changes. Password and nickname stay from the previous attempt, so the
            // saved nickname checked below shows that the fields were not cleared.
            fill("ID", handle)
            submit("确认注册")
            waitFor { store.current() != null }
            val account = store.current()!!.account
            assertEquals(handle, account.handle)
            assertEquals("小张", account.nickname)
            // Both the earlier account and the new one are in the saved list.
            assertEquals(setOf(taken, handle), store.saved().map { it.account.handle }.toSet())
            assertRestartAsked()
        }
    }

    @Test
    fun loginChecksPasswordAndSwitchesToSavedAccount() {
        val a = TestSession.newHandle()
        val b = TestSession.newHandle()
        savedAccount(a, "阿甲")
        savedAccount(b, "阿乙")
        ActivityScenario.launch(MainActivity::class.java).use {
            // The saved-accounts section appears because two accounts were registered and signed
            // out before launch.
            compose.waitForText("切换到记住的账号")
            compose.onNodeWithText("@$a").assertExists()
            // The password field is still empty, so the empty-password message is expected.
            fill("ID", a)
            submit("确认登录")
            compose.waitForText("密码不能为空")
            // A wrong password must give the combined ID-or-password message and set no session.
            fill("密码", "wrong-pass")
            submit("确认登录")
            compose.waitForText("ID 或密码不对")
            assertNull(store.current())
            fill("密码", PASSWORD)
            submit("确认登录")
            waitFor { store.current() != null }
            assertEquals(a, store.current()!!.account.handle)
            assertRestartAsked()
        }
        // The restart comes up signed in as a; sign out to reach the saved list again.
        app.container.authRepository.logout()
        // Running app.onCreate again mimics the fresh process start that follows the kill recorded
        // above.
        app.onCreate()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("@$b")
            // Tapping a saved account switches to it directly, without typing a password.
            compose.onNodeWithText("@$b").performScrollTo().performClick()
            waitFor { store.current() != null }
            assertEquals(b, store.current()!!.account.handle)
            assertRestartAsked()
        }
    }

    @Test
    fun logoutFromProfileForgetsSessionAndRestarts() {
        // signIn makes a session current before launch, so the app opens past the sign-in screen.
        val session = TestSession.signIn("退出者")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("我的")
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("退出登录")
            // The click goes through the semantics action, which does not depend on the node being
            // uncovered on screen.
            compose.onNodeWithText("退出登录").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
            // onNodeWithText matches the whole text by default, so the confirm button's 退出 does
            // not also match 退出登录.
            compose.waitForText("退出")
            compose.onNodeWithText("退出").performClick()
            waitFor { store.current() == null }
            assertRestartAsked()
            // The account stays saved and the sign-in screen offers it.
            assertEquals(listOf(session.account.id), store.saved().map { it.account.id })
            compose.waitForText("@${session.account.handle}")
        }
    }
}

/*
 * Checks that the first launch with a signed-in session seeds three demo meals for today. Every
 * one of them is then analysed to DONE and carries labels, and seeding again adds nothing. Native
 * graphics mode makes Robolectric run real bitmap code instead of shadows.
 */
package com.solbevio.meallog

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.solbevio.meallog.domain.model.AiStatus
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DemoSeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun firstSignedInStartSeedsDemoMealsThenBackfillsNutrition() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText("早餐")
            val container = TestSession.app.container
            // The meals appear only after launch, so the count is polled for up to 30 s.
            compose.waitUntil(30_000) { runBlocking { container.observeDay(LocalDate.now()).first().size == 3 } }
            compose.waitUntil(60_000) {
                // Analysis of all three may take longer, so it gets up to 60 s to reach DONE.
                runBlocking { container.observeDay(LocalDate.now()).first().all { it.aiStatus == AiStatus.DONE } }
            }
            val today = runBlocking { container.observeDay(LocalDate.now()).first() }
            assertTrue(today.all { it.aiLabels.isNotEmpty() })
            // seed() returns 0 on the second call, so an account that was already seeded gets no
            // duplicates.
            assertEquals(0, runBlocking { container.demoSeeder.seed() })
            compose.waitForText("kcal", substring = true)
        }
    }
}

/*
 * Builds the coach profile destination, rendering CoachProfileScreen with a back callback that
 * pops the nav controller's back stack.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.coach.CoachProfileScreen

internal class AppShellCoachProfile(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Keyed on nav, so recomposition reuses this lambda until the controller changes.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        CoachProfileScreen(onBack)
    }
}

/*
 * Builds the recommendation destination, rendering RecommendScreen with a back callback that pops
 * the nav controller's back stack.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.coach.RecommendScreen

internal class AppShellRecommend(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // remember(nav) keeps one callback per controller, so recomposition does not hand
        // RecommendScreen a new lambda.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        RecommendScreen(onBack)
    }
}

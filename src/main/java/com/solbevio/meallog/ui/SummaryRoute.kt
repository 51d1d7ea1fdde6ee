/*
 * Shows the summary screen and maps its callbacks to navigate calls, pushing either a per-day
 * route or the fixed recommend route.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.summary.SummaryScreen

/** 「看看(summary)」页: 按天进入单日，或进入推荐页。 */
class SummaryRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        SummaryScreen(
            onOpenDay = { date -> nav.navigate("day/$date") },
            onOpenRecommend = { nav.navigate("recommend") },
        )
    }
}

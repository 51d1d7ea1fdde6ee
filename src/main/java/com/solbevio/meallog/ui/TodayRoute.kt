/*
 * Shows the today screen and maps each of its four callbacks to a route string pushed onto the nav
 * stack.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.today.TodayScreen

/** 「今天(today)」页: 跳转到记录、详情、分组和教练页。 */
class TodayRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        TodayScreen(
            onOpenCapture = { type -> nav.navigate("capture?mealType=${type.name}") },
            onOpenDetail = { entryId -> nav.navigate("detail/$entryId") },
            onOpenGroup = { date, type -> nav.navigate("group/$date/${type.name}") },
            onOpenCoach = { nav.navigate("coach") },
        )
    }
}

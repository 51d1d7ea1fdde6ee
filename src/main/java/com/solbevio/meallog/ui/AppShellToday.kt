/*
 * Builds the Today destination: it resolves the shown date from the optional date route argument,
 * then wires TodayScreen's callbacks to routes for capture, meal detail, meal group and coach,
 * plus a back pop. Each callback is remembered against nav, so it stays the same instance across
 * recompositions.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.ui.today.TodayScreen
import java.time.LocalDate

internal class AppShellToday(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Parse the `date` argument leniently; bad/missing args fall back to today.
        val date = backStackEntry.arguments?.getString("date")?.let {
            // LocalDate.parse expects ISO yyyy-MM-dd text; anything else throws, runCatching turns
            // that into null, and the elvis below substitutes LocalDate.now().
            runCatching { LocalDate.parse(it) }.getOrNull()
        } ?: LocalDate.now()
        val onMealTypeSelected = remember(nav) { { type: MealType -> nav.navigate("capture?mealType=${type.name}") } }
        val onMealClick = remember(nav) { { id: String -> nav.navigate("detail/$id") } }
        // Tapping a group header opens that day's group pane for the meal type.
        val onGroupClick = remember(nav) { { d: String, type: MealType -> nav.navigate("group/$d/${type.name}") } }
        val onCoachClick = remember(nav) { { nav.navigate("coach") } }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        TodayScreen(onMealTypeSelected, onMealClick, onGroupClick, onCoachClick, date, onBack)
    }
}

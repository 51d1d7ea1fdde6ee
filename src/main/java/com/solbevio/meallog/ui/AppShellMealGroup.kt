/*
 * Builds the meal group destination from the date and type route arguments, with callbacks that
 * pop back, open a meal's detail route, or open capture preset to a chosen meal type.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.domain.model.MealType
import com.solbevio.meallog.ui.group.MealGroupScreen

internal class AppShellMealGroup(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        val date = backStackEntry.arguments?.getString("date").orEmpty()
        // Both arguments go to MealGroupScreen as raw strings, empty when absent; type is not
        // converted to MealType here.
        val type = backStackEntry.arguments?.getString("type").orEmpty() // MealType.name
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onDetailClick = remember(nav) { { id: String -> nav.navigate("detail/$id") } }
        val onMealTypeSelected = remember(nav) { { mealType: MealType -> nav.navigate("capture?mealType=${mealType.name}") } }
        MealGroupScreen(date, type, onBack, onDetailClick, onMealTypeSelected)
    }
}

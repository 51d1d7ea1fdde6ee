/*
 * Builds the meal detail destination, reading the mealId route argument and passing it with a
 * pop-back callback to DetailScreen.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.detail.DetailScreen

internal class AppShellDetail(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // A missing arguments bundle or mealId becomes an empty string, so DetailScreen never
        // receives null here.
        val mealId = backStackEntry.arguments?.getString("mealId").orEmpty()
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        DetailScreen(mealId, onBack)
    }
}

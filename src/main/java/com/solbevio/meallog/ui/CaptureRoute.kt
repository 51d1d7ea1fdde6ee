/*
 * Shows the capture screen for a back-stack entry, passing it the mealType argument. Finishing and
 * going back both pop this destination off the nav stack.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.capture.CaptureScreen

/** 拍照记录页: 支持通过路由参数传入默认餐段。 */
class CaptureRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Null when the entry has no arguments or no mealType string.
        val mealType = backStackEntry.arguments?.getString("mealType")
        CaptureScreen(
            onDone = { nav.popBackStack() },
            onBack = { nav.popBackStack() },
            initialMealType = mealType,
        )
    }
}

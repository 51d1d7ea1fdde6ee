/*
 * Shows the profile screen and maps its two callbacks to navigate calls that push the fixed coach
 * and recommend routes. It does not read the entry's arguments.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.profile.ProfileScreen

/** 「档案(profile)」页: 可进入教练页和推荐页。 */
class ProfileRoute(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ProfileScreen(
            onOpenCoach = { nav.navigate("coach") },
            onOpenRecommend = { nav.navigate("recommend") },
        )
    }
}

/*
 * Builds the friend feed destination, passing the handle route argument and a pop-back callback to
 * FriendFeedScreen.
 */
package com.solbevio.meallog.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.feed.FriendFeedScreen

internal class AppShellFriendFeed(private val nav: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Unlike mealId in the detail destination, handle stays nullable: a missing bundle or
        // argument reaches FriendFeedScreen as null.
        val handle = backStackEntry.arguments?.getString("handle")
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        FriendFeedScreen(handle, onBack)
    }
}

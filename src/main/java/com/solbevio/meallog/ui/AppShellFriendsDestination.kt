package com.solbevio.meallog.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.solbevio.meallog.ui.friends.FriendsScreen

/**
 * Top-level Friends destination → FriendsScreen.
 * Tapping a friend opens that friend's feed (`feed?handle=`).
 */
class AppShellFriendsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Builds a route matching Routes.FEED; the tapped handle fills its handle query argument.
        FriendsScreen(onFriend = { handle -> nav.navigate("feed?handle=$handle") })
    }
}

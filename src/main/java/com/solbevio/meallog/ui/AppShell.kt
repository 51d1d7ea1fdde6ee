/*
 * AppShell shows AuthScreen and returns early while there is no session; once signed in it starts
 * a per-account background effect, builds the navigation graph and layers the tab bar and
 * assistant UI on top of it in one Box. The tab bar appears only on the four main routes; tab taps
 * navigate with saved and restored tab state, and the central shutter opens capture with a meal
 * type worked out from the current time. The assistant bubble and sheet are driven entirely by
 * AssistantViewModel state, with every sheet callback forwarded to that view model. IosTabBar and
 * TabItem are stateless and only render what they are given and report clicks.
 */
package com.solbevio.meallog.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.solbevio.meallog.MealLogApp
import com.solbevio.meallog.core.restartApp
import com.solbevio.meallog.domain.policy.MealTypeResolver
import com.solbevio.meallog.ui.assistant.AssistantBubble
import com.solbevio.meallog.ui.assistant.AssistantSheet
import com.solbevio.meallog.ui.assistant.AssistantViewModel
import com.solbevio.meallog.ui.auth.AuthScreen
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Top-level gate:
 *   - not signed in → AuthScreen
 *   - signed in → navigation host with bottom tab bar and assistant bubble
 */
@Composable
fun AppShell() {
    val ctx = LocalContext.current
    // The container is looked up once and kept across recompositions; the cast requires the
    // application class to be MealLogApp, otherwise it throws ClassCastException.
    val container = remember { (ctx.applicationContext as MealLogApp).container }

    val session by container.authRepository.session.collectAsStateWithLifecycle()
    // Returning here means no NavController, assistant view model or background work is created
    // while signed out.
    if (session == null) {
        AuthScreen(onRestart = { restartApp(ctx) })
        return
    }

    // Per signed-in account: if the current month has no meals yet, fill it once,
    // then run the follow-up work on the IO dispatcher. A failed count read is treated as unknown.
    val sessionAccountId = session?.account?.id
    // Keyed on the account id, so the effect reruns when the account changes but not on ordinary
    // recomposition; it is cancelled when sign-out makes the composable take the early return.
    LaunchedEffect(sessionAccountId) {
        if (session == null) return@LaunchedEffect
        // The month key is a four-digit year, a hyphen and a two-digit month, taken from the
        // device's default zone.
        val demoMonth = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM"))
        // Only the first emission is used. A thrown error gives null, and null is not 0, so
        // seeding is skipped: for example, 0 seeds the month, while 3 or a failed read do not.
        val count = runCatching { container.mealRepository.observeMealCountInMonth(demoMonth).first() }.getOrNull()
        if (count == 0) {
            withContext(Dispatchers.IO) {
                DemoSeedAction(container)(this)
            }
        }
        // This runs after seeding has finished, because withContext suspends until its block
        // completes, and it runs whether or not seeding happened.
        withContext(Dispatchers.IO) { NutritionBackfillAction(container)(this) }
    }

    val nav = rememberNavController()

    // The view model is scoped to the current ViewModelStoreOwner, so it keeps its state across
    // recompositions of this screen.
    val assistantVm: AssistantViewModel = viewModel(factory = AssistantViewModel.factoryFor(container))
    val assistantState by assistantVm.state.collectAsStateWithLifecycle()
    val resolver: MealTypeResolver = remember { container.mealTypeResolver }
    val backStackEntry by nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to "today", so the tab bar is
    // already shown on the first frame.
    val currentRoute = backStackEntry?.destination?.route ?: "today"
    // The destination route is the pattern string, such as "day/{date}" or
    // "capture?mealType={mealType}", so no argument route matches this list and the bar is hidden
    // on those screens.
    val showMainFrame = currentRoute in listOf("today", "friends", "summary", "profile")

    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = "today") {
            // Each destination constructs its route object with nav and calls invoke with the
            // NavBackStackEntry inside that object's scope.
            composable("today") { with(TodayRoute(nav)) { invoke(it) } }
            composable("day/{date}", arguments = listOf(navArgument("date") { type = NavType.StringType })) { with(AppShellToday(nav)) { invoke(it) } }
            composable("coach") { with(AppShellCoachProfile(nav)) { invoke(it) } }
            composable("recommend") { with(AppShellRecommend(nav)) { invoke(it) } }
            composable("group/{date}/{type}", arguments = listOf(
                navArgument("date") { type = NavType.StringType },
                navArgument("type") { type = NavType.StringType },
            )) { with(AppShellMealGroup(nav)) { invoke(it) } }
            composable("friends") { with(AppShellFriendsDestination(nav)) { invoke(it) } }
            composable("summary") { with(SummaryRoute(nav)) { invoke(it) } }
            composable("profile") { with(ProfileRoute(nav)) { invoke(it) } }
            // mealType is nullable with a null default, so a navigation without the query part
            // still resolves here and receives null.
            composable("capture?mealType={mealType}", arguments = listOf(navArgument("mealType") {
                type = NavType.StringType; nullable = true; defaultValue = null })) { with(CaptureRoute(nav)) { invoke(it) } }
            composable("feed?handle={handle}", arguments = listOf(navArgument("handle") {
                type = NavType.StringType; nullable = true; defaultValue = null })) { with(AppShellFriendFeed(nav)) { invoke(it) } }
            composable("detail/{mealId}", arguments = listOf(navArgument("mealId") { type = NavType.StringType })) { with(AppShellDetail(nav)) { invoke(it) } }
        }

        if (showMainFrame) {
            IosTabBar(
                current = currentRoute,
                onSelect = { target ->
                    nav.navigate(target) {
                        launchSingleTop = true
                        popUpTo("today") { saveState = true }
                        restoreState = true
                    }
                },
                onShutter = {
                    val mealType = resolver.resolveAt(Instant.now(), ZoneId.systemDefault())
                    nav.navigate("capture?mealType=" + mealType.name)
                },
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        if (session != null) {
            // The bubble is drawn after the NavHost and tab bar, so it sits above both on every
            // route while signed in.
            AssistantBubble(visible = true, onClick = assistantVm::openDialog)
            // The sheet is composed only while the view model reports it open; dismissing it is up
            // to assistantVm.dismiss updating that flag.
            if (assistantState.open) {
                AssistantSheet(
                    state = assistantState,
                    onInputChange = assistantVm::onInputChange,
                    onSend = assistantVm::send,
                    onCancel = assistantVm::cancel,
                    onRetry = assistantVm::retry,
                    onUseTip = assistantVm::useTip,
                    onDismiss = assistantVm::dismiss,
                    onTick = assistantVm::tick,
                )
            }
        }
    }
}

@Composable
private fun IosTabBar(
    current: String,
    onSelect: (String) -> Unit,
    onShutter: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The background is slightly translucent, so content scrolled under the bar shows faintly
    // through it.
    val barBg = MaterialTheme.colorScheme.surface.copy(alpha = 0.94f)
    // The background comes before navigationBarsPadding, so the bar colour also fills the system
    // navigation-bar inset while the tabs sit above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(barBg)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f),
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TabItem("今天", Icons.Outlined.Home, current == "today", { onSelect("today") }, Modifier.weight(1f))
                TabItem("好友", Icons.Outlined.Groups, current == "friends", { onSelect("friends") }, Modifier.weight(1f))
                // The empty weighted slot makes five equal columns and keeps the middle one free
                // for the shutter drawn over it.
                Box(Modifier.weight(1f))
                TabItem("总结", Icons.Outlined.CalendarMonth, current == "summary", { onSelect("summary") }, Modifier.weight(1f))
                TabItem("我的", Icons.Outlined.Person, current == "profile", { onSelect("profile") }, Modifier.weight(1f))
            }
            // Offset up by 18dp, the 58dp circle overhangs the top of the 56dp bar. The shadow
            // comes before the clip so it is not clipped away, and clickable comes after the clip
            // so the touch ripple stays circular.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-18).dp)
                    .size(58.dp)
                    .shadow(12.dp, CircleShape)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable(onClick = onShutter),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.95f)),
                )
            }
        }
    }
}

/**
 * The selected state only changes the tint of both the icon and the label; the whole cell is the
 * click target.
 */
@Composable
private fun TabItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The label also serves as the icon's content description, so each tab reads once by its
        // visible text.
        Icon(icon, label, Modifier.size(23.dp), tint = color)
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = color,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

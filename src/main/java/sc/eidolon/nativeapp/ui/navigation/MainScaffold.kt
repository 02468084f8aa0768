/*
 * Builds the signed-in shell around one NavHostController. It reads the current back-stack entry
 * to decide which tab is active and whether the bottom bar shows. A pending chat id from the
 * container is consumed once a back-stack entry exists. The tab bar items navigate to tab roots,
 * `tabEnter` and `tabExit` pick slide or fade transitions from the bar order in TABS, and each
 * `*Content` extension gives a destination the current AnimatedContentScope and its own back-stack
 * entry.
 */
package sc.eidolon.nativeapp.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import sc.eidolon.nativeapp.AppContainer
import sc.eidolon.nativeapp.model.Account

/** The three tab routes, in bar order. */
private val TABS = listOf(Routes.Conversations, Routes.Gifts, Routes.Settings)

/** The signed-in shell: the tab bar on the three tab routes, and the NavHost. */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun MainScaffold(container: AppContainer, account: Account) {
    // `backStack` is null until the NavHost has set its graph, which makes `currentTab` null and
    // keeps the bar hidden.
    val nav = rememberNavController()
    val backStack by nav.currentBackStackEntryAsState()
    val currentTab = Routes.baseRoute(backStack?.destination?.route)
    // A notification tap leaves the character here (MainActivity); open her chat once, when the
    // NavHost has set its graph (a later frame on a cold start).
    val pendingChat by container.pendingChat.collectAsStateWithLifecycle()
    // The second key is a Boolean, so the effect runs again when the first entry appears. For
    // example, if an id is already pending on a cold start, the first run returns at the null
    // check, and the flip of `backStack != null` to true runs it again and navigates.
    LaunchedEffect(pendingChat, backStack != null) {
        val characterId = pendingChat ?: return@LaunchedEffect
        if (backStack == null) return@LaunchedEffect
        // Clearing before navigating means a rerun caused by this change finds null and returns,
        // so the chat is pushed once.
        container.pendingChat.value = null
        nav.navigate(Routes.chat(characterId))
    }
    // The bar shows only when the current base route is one of the three tab roots; any other
    // route, such as a chat, animates it away.
    Scaffold(
        bottomBar = {
            AnimatedVisibility(visible = currentTab in TABS, enter = expandVertically(), exit = shrinkVertically()) {
                with(MainScaffoldNavigationBarContent(currentTab, nav)) { content() }
            }
        },
    ) { padding ->
        SharedTransitionLayout { MainScaffoldSharedLayoutContent(nav, padding, container, account) }
    }
}

/**
 * Each item is selected by comparing the current base route with its tab route, and each tap goes
 * through `navigateToRoot`, so tapping the active tab does not stack a second copy.
 */
@Composable
internal fun RowScope.MainScaffoldNavigationBarItems(currentTab: String?, nav: NavHostController) {
    NavigationBarItem(
        selected = currentTab == Routes.Conversations,
        onClick = { navigateToRoot(nav, Routes.Conversations) },
        icon = { Icon(Icons.AutoMirrored.Filled.Chat, null) },
        label = { Text("对话") },
    )
    NavigationBarItem(
        selected = currentTab == Routes.Gifts,
        onClick = { navigateToRoot(nav, Routes.Gifts) },
        icon = { Icon(Icons.Filled.CardGiftcard, null) },
        label = { Text("礼物") },
    )
    NavigationBarItem(
        selected = currentTab == Routes.Settings,
        onClick = { navigateToRoot(nav, Routes.Settings) },
        icon = { Icon(Icons.Filled.Settings, null) },
        label = { Text("设置") },
    )
}

/** Goes to a tab root: the back stack is cleared down to the start, with one copy of [route]. */
internal fun navigateToRoot(nav: NavHostController, route: String) {
    nav.navigate(route) {
        // Without `inclusive`, the start destination itself stays on the stack, and no `saveState`
        // is set, so a tab's inner back stack is not kept when the user leaves it.
        popUpTo(nav.graph.findStartDestination().id)
        launchSingleTop = true
    }
}

/** Slides between tabs in bar order; any other change fades. */
internal fun tabEnter(from: String?, to: String?): EnterTransition {
    // For example, Conversations (index 0) to Settings (index 2) gives a direction of 1, so the
    // new screen enters from a quarter width on the right over 250ms while fading in; a route
    // outside TABS or the same tab only fades, over 180ms.
    val direction = tabDirection(from, to) ?: return fadeIn(tween(180))
    return slideInHorizontally(tween(250)) { width -> direction * width / 4 } + fadeIn(tween(250))
}

/**
 * The offset has the opposite sign, so in the same 0 to 2 example the old screen leaves toward the
 * left by a quarter width.
 */
internal fun tabExit(from: String?, to: String?): ExitTransition {
    val direction = tabDirection(from, to) ?: return fadeOut(tween(180))
    return slideOutHorizontally(tween(250)) { width -> -direction * width / 4 } + fadeOut(tween(250))
}

/**
 * Both routes are reduced with `baseRoute` before lookup, so routes that reduce to a tab route
 * still count as that tab. For example, Gifts to Conversations (1 to 0) gives -1; null means there
 * is no slide.
 */
private fun tabDirection(from: String?, to: String?): Int? {
    val fromIndex = TABS.indexOf(Routes.baseRoute(from))
    val toIndex = TABS.indexOf(Routes.baseRoute(to))
    if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex) return null
    return if (toIndex > fromIndex) 1 else -1
}

/** Inside a NavHost destination, the entry being shown owns the composition's lifecycle. */
@Composable
private fun entry(): NavBackStackEntry = LocalLifecycleOwner.current as NavBackStackEntry

/**
 * Each `*Content` builds its destination object and invokes it with this AnimatedContentScope and
 * the entry from `entry()`. That cast throws ClassCastException if the LocalLifecycleOwner is not
 * a NavBackStackEntry, so these functions belong inside NavHost destinations.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun AnimatedContentScope.conversationsContent(container: AppContainer, nav: NavHostController, sharedScope: SharedTransitionScope) =
    ConversationListDestination(container, nav, sharedScope)(this, entry())

@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
internal fun AnimatedContentScope.chatContent(container: AppContainer, nav: NavHostController, sharedScope: SharedTransitionScope) =
    ChatDestination(container, nav, sharedScope)(this, entry())

@Composable
internal fun AnimatedContentScope.callContent(container: AppContainer, nav: NavHostController) =
    CallDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.giftsContent(container: AppContainer, nav: NavHostController) =
    GiftsDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.settingsContent(container: AppContainer, account: Account, nav: NavHostController) =
    SettingsDestination(container, account, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.profileContent(container: AppContainer, nav: NavHostController) =
    ProfileDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.ownKeysContent(container: AppContainer, nav: NavHostController) =
    OwnKeysDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.memoriesContent(container: AppContainer, nav: NavHostController) =
    MemoriesDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.statsContent(container: AppContainer, nav: NavHostController) =
    StatsDestination(container, nav)(this, entry())

@Composable
internal fun AnimatedContentScope.dataPackageContent(container: AppContainer, nav: NavHostController) =
    DataPackageDestination(container, nav)(this, entry())

/*
 * The app's navigation graph. AppNavGraph keeps the session state the routes share, collects
 * authentication and deep-link events, and builds one NavHost starting at Screen.Main. The
 * destinations are registered by one NavGraphBuilder extension per feature area, each in its own
 * file AppNavGraph<Area>.kt and called on one line of the feature block below; an area gets the
 * controller and, where it needs them, the AppNavGraphScope with the session, the pending auth
 * route and the shared navigation actions. The live share invitation sits over the graph.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.domain.model.Session
import com.garderex.userapp.feature.main.MainLandingHolder
import com.garderex.userapp.feature.main.MainLandingRequest
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.navigation.DeepLinkCenter

/** Route of the post-login landing on a main-screen section, see [MainLandingRequest]. */
internal const val PENDING_MAIN_LANDING_ROUTE = "pending_main_landing/{n}"

@Composable
fun AppNavGraph(
    onPrimaryScreenReady: () -> Unit = {},
    navController: NavHostController = rememberNavController(),
) {
    val module = LocalSharedModule.current
    val authRepository = remember(module) { module.authRepository() }
    val currentSession = remember { mutableStateOf<Session?>(null) }
    // Becomes true with the first session emission, so deep links wait for the stored session.
    val sessionLoaded = remember { mutableStateOf(false) }
    val status = produceState(SessionStatus.Unauthenticated, authRepository) {
        val collector = AppNavGraphSessionCollector(this, currentSession)
        authRepository.observeSession().collect { session ->
            collector.emit(session)
            sessionLoaded.value = true
        }
    }
    val pendingAuthRoute = rememberSaveable { mutableStateOf<String?>(null) }
    val materialTopUpOnBalanceReturned = remember { mutableStateOf<((Double) -> Unit)?>(null) }
    val scope = remember(navController) {
        AppNavGraphScope(
            navController = navController,
            status = status,
            currentSession = currentSession,
            pendingAuthRoute = pendingAuthRoute,
            materialTopUpOnBalanceReturned = materialTopUpOnBalanceReturned,
            logout = AppNavGraphLogout(authRepository, navController, pendingAuthRoute),
        )
    }
    scope.onPrimaryScreenReady = onPrimaryScreenReady

    LaunchedEffect(navController) {
        module.authEvents.collect(AuthEventCollector(navController, pendingAuthRoute))
    }
    LaunchedEffect(navController, sessionLoaded.value) {
        if (sessionLoaded.value) {
            DeepLinkCenter.event.collect(DeepLinkEventCollector(navController, status, pendingAuthRoute))
        }
    }

    NavHost(navController = navController, startDestination = Screen.Main.route) {
        composable(
            route = PENDING_MAIN_LANDING_ROUTE,
            arguments = listOf(navArgument("n") { type = NavType.IntType }),
        ) { entry ->
            val request = MainLandingRequest.fromPendingAuthRoute(
                "pending_main_landing/${entry.arguments?.getInt("n")}"
            )
            LaunchedEffect(request) {
                request?.let(MainLandingHolder::set)
                scope.returnToMain()
            }
        }
        // ── Feature areas: one line each, `<area>Routes(navController, scope)` (ui/navigation/AppNavGraph<Area>.kt) ──
        accountRoutes(navController, scope)
        orderRoutes(navController, scope)
        groupBuyRoutes(navController, scope)
        metalRoutes(navController, scope)
        shopRoutes(navController, scope)
        goldBarRoutes(navController, scope)
        liveRoutes(navController, scope)
        socialRoutes(navController, scope)
        homeRoutes(navController, scope)
        walletRoutes(navController, scope)
        articleRoutes(navController, scope)
        programmeRoutes(navController, scope)
    }
    AppNavGraphLiveShareInvite(navController, status)
}

/**
 * What every route of the graph shares. Screens navigate with [navigate] (login-gated through
 * AuthRoutePolicy), go back with [back], and the main screen reports [primaryScreenReady] once.
 */
internal class AppNavGraphScope(
    val navController: NavHostController,
    val status: State<SessionStatus>,
    val currentSession: State<Session?>,
    val pendingAuthRoute: MutableState<String?>,
    val materialTopUpOnBalanceReturned: MutableState<((Double) -> Unit)?>,
    val logout: AppNavGraphLogout,
) {
    internal var onPrimaryScreenReady: () -> Unit = {}
    private var primaryScreenReported = false

    val navigate: (String) -> Unit = NavigateWithAuth(navController, status, pendingAuthRoute)
    val openMaterialTopUp: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit =
        OpenMaterialTopUpAction(navController, materialTopUpOnBalanceReturned)
    val back: () -> Unit = { navController.popBackStack() }
    val returnToMineAfterPublish: () -> Unit = ReturnToMineAction(navController)

    /** Runs the activity's deferred start-up work the first time the main screen is ready. */
    fun primaryScreenReady() {
        if (primaryScreenReported) return
        primaryScreenReported = true
        onPrimaryScreenReady()
    }

    /** After a login: opens the route that sent the user to login, or goes back. */
    fun completeLogin() {
        val route = pendingAuthRoute.value
        pendingAuthRoute.value = null
        if (route == null) {
            if (!navController.popBackStack()) returnToMain()
            return
        }
        navController.navigate(route) {
            popUpTo(Screen.Login.route) { inclusive = true }
            launchSingleTop = true
        }
    }

    fun returnToMain() {
        // Keeps an existing main entry (and its tab state); only an empty stack gets a new one.
        if (!navController.popBackStack(Screen.Main.route, inclusive = false)) {
            navController.navigate(Screen.Main.route) {
                popUpTo(0) { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}

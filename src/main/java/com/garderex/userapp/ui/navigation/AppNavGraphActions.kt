/*
 * The navigation actions the graph's function values call: login-gated navigation, opening the
 * material top-up payment, and the return to the mine tab after publishing.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garderex.userapp.feature.main.ContentSubmitLandingHolder
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.navigation.AuthRoutePolicy

/** Opens [route], or login first (remembering [route]) when the route needs a signed-in user. */
internal fun navigateWithAuth(
    navController: NavHostController,
    status: State<SessionStatus>,
    pendingAuthRoute: MutableState<String?>,
    route: String,
) {
    if (status.value == SessionStatus.Unauthenticated && AuthRoutePolicy.requiresAuthentication(route)) {
        pendingAuthRoute.value = route
        navController.navigate(Screen.Login.route) {
            launchSingleTop = true
        }
    } else {
        navController.navigate(route) {
            launchSingleTop = true
        }
    }
}

/**
 * Opens the material top-up payment for [checkout]; [onBalanceReturned] gets the topped-up balance
 * in grams when the user continues the order that needed it.
 */
internal fun openMaterialTopUp(
    navController: NavHostController,
    materialTopUpOnBalanceReturned: MutableState<((Double) -> Unit)?>,
    checkout: MaterialTopUpCheckout,
    onBalanceReturned: (Double) -> Unit,
) {
    materialTopUpOnBalanceReturned.value = onBalanceReturned
    navController.navigate(
        Screen.GoldBarPayOrder.createRoute(checkout.orderNo) +
            "&topUpMetal=${checkout.metalType}&topUpUser=${checkout.userId}"
    )
}

/** After publishing: back to the main screen on the mine tab, which refreshes its notes. */
internal fun returnToMineAfterPublish(navController: NavHostController) {
    ContentSubmitLandingHolder.request()
    if (!navController.popBackStack(Screen.Main.route, inclusive = false)) {
        navController.navigate(Screen.Main.route) {
            popUpTo(0) { inclusive = true }
        }
    }
}

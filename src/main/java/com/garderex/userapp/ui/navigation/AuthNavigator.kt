/*
 * Wraps route navigation as a function of one route string, forwarding each request to
 * navigateWithAuth with the controller, session status holder and pending-route holder fixed at
 * construction.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

internal class AuthNavigator(
    private val navController: NavHostController,
    private val status: State<SessionStatus>,
    private val pendingAuthRoute: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navigateWithAuth(
            navController = navController,
            status = status,
            pendingAuthRoute = pendingAuthRoute,
            route = route,
        )
    }
}

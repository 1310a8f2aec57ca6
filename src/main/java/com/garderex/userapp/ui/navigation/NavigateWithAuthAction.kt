/*
 * A function value that hands each requested route to navigateWithAuth, together with the bound
 * controller, the session status state and the mutable pending-route state.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

class NavigateWithAuthAction(
    private val navController: NavHostController,
    private val status: State<SessionStatus>,
    private val pendingAuthRoute: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navigateWithAuth(navController, status, pendingAuthRoute, route)
    }
}

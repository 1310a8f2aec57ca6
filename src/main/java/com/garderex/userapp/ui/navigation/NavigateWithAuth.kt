/*
 * Binds the navigation controller, the observed session status and the pending auth route holder,
 * so that navigateWithAuth can be passed around as a (String) -> Unit.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

class NavigateWithAuth(
    private val navController: NavHostController,
    private val status: State<SessionStatus>,
    private val pendingAuthRoute: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(route: String) {
        navigateWithAuth(navController, status, pendingAuthRoute, route)
    }
}

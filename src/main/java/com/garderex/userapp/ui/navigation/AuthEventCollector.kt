/*
 * Turns authentication events into navigation that resets the app. An expired session leads to the
 * session-expired screen unless SessionExpiryRoutePolicy lets the current route stay. A server
 * change clears any deferred route and restarts at login.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garderex.userapp.core.network.AuthEvent
import com.garderex.userapp.navigation.SessionExpiryRoutePolicy
import kotlinx.coroutines.flow.FlowCollector

internal class AuthEventCollector(
    private val navController: NavHostController,
    private val pendingAuthRoute: MutableState<String?>
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.SessionExpired -> {
                // A null current route is passed to the policy as it is, and the policy decides
                // whether the screen stays.
                if (SessionExpiryRoutePolicy.canStay(navController.currentDestination?.route)) {
                    return
                }
                navController.navigate(Screen.SessionExpired.route) {
                    // popUpTo(0) with inclusive clears every back stack entry, so Back cannot
                    // reach screens from the old session.
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
            AuthEvent.ServerChanged -> {
                // Clearing the pending route means a deep link saved before the server change is
                // not opened after the next login.
                pendingAuthRoute.value = null
                navController.navigate(Screen.Login.route) {
                    popUpTo(0) { inclusive = true }
                    launchSingleTop = true
                }
            }
        }
    }
}

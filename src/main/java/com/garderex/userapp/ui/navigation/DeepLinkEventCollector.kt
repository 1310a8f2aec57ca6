/*
 * Navigates to the routes carried by deep link events. If the session is unauthenticated and the
 * route needs authentication, the route is stored in pendingAuthRoute and the login screen is
 * shown instead. After either path the event is marked handled in DeepLinkCenter.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.garderex.userapp.navigation.AuthRoutePolicy
import com.garderex.userapp.navigation.DeepLinkCenter
import com.garderex.userapp.navigation.DeepLinkEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DeepLinkEventCollector(
    private val navController: NavHostController,
    private val status: State<SessionStatus>,
    private val pendingAuthRoute: MutableState<String?>
) : FlowCollector<DeepLinkEvent?> {
    override suspend fun emit(value: DeepLinkEvent?) {
        // A null value means there is no event, so the function returns without navigating or
        // marking anything handled.
        val event = value ?: return
        val sessionStatus = status.value

        // Protected routes are remembered and deferred until after login
        if (sessionStatus == SessionStatus.Unauthenticated && AuthRoutePolicy.requiresAuthentication(event.route)) {
            pendingAuthRoute.value = event.route
            navController.navigate(Screen.Login.route) {
                launchSingleTop = true
            }
        } else {
            // Any SessionStatus other than Unauthenticated, and any route the policy leaves open,
            // goes straight to the route.
            navController.navigate(event.route) {
                launchSingleTop = true
            }
        }
        // Marking comes after navigate, so an event is recorded as handled only once its
        // navigation call has returned.
        DeepLinkCenter.markHandled(event.id)
    }
}

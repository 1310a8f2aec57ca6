/*
 * Signs the user out, drops any remembered route waiting for authentication, then resets
 * navigation to the main screen.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garderex.userapp.domain.repository.AuthRepository

internal class AppNavGraphLogout(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val pendingAuthRoute: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // The logout call is awaited first, so state is cleared and navigation runs only after it
        // returns.
        authRepository.logout()
        pendingAuthRoute.value = null
        navController.navigate(Screen.Main.route) {
            // Popping up to 0 inclusive empties the whole back stack, so Back cannot return to the
            // screens of the signed-in session.
            popUpTo(0) { inclusive = true }
            launchSingleTop = true
        }
    }
}

/*
 * Suspend action that pops the current destination from the controller's back stack; the returned
 * success flag is discarded.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

internal class PopBackStackAction(
    private val navController: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}

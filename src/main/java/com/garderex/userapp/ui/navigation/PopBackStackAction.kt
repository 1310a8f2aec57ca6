/*
 * Pops the bound navigation controller's back stack when invoked from a coroutine; the returned
 * success flag is discarded. It can also be passed as a suspend (CoroutineScope) -> Unit.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

import kotlinx.coroutines.CoroutineScope

class PopBackStackAction(
    private val navController: NavHostController,
) : suspend (CoroutineScope) -> Unit {
    suspend operator fun invoke() {
        navController.popBackStack()
    }

    override suspend fun invoke(scope: CoroutineScope) {
        navController.popBackStack()
    }
}

/*
 * Pops the bound navigation controller's back stack when invoked from a coroutine.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

class PopBackStackAction(
    private val navController: NavHostController,
) {
    suspend operator fun invoke() {
        navController.popBackStack()
    }
}

/*
 * Turns returnToMineAfterPublish into a no-argument function value bound to one navigation
 * controller.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

class ReturnToMineAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        returnToMineAfterPublish(navController)
    }
}

/*
 * Exposes plain route navigation on one controller as a (String) -> Unit function value.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

class NavigateToRoute(private val navController: NavHostController) : (String) -> Unit {
    override fun invoke(route: String) {
        navController.navigate(route)
    }
}

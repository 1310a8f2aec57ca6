/*
 * Wraps returnToMineAfterPublish as a plain () -> Unit, so it can be passed wherever a no-argument
 * callback is expected.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController

internal class ReturnToMineAfterPublishAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        returnToMineAfterPublish(navController)
    }
}

/*
 * Turns material top-up navigation into a callable value: invoking it with a checkout and balance
 * callback delegates to openMaterialTopUp, passing the navigation controller and shared callback
 * state stored at construction.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

internal class MaterialTopUpOpenerThird(
    private val navController: NavHostController,
    private val materialTopUpOnBalanceReturned: MutableState<((Double) -> Unit)?>,
) : (MaterialTopUpCheckout, (Double) -> Unit) -> Unit {
    override fun invoke(checkout: MaterialTopUpCheckout, onBalanceReturned: (Double) -> Unit) {
        openMaterialTopUp(
            navController,
            materialTopUpOnBalanceReturned,
            checkout,
            onBalanceReturned,
        )
    }
}

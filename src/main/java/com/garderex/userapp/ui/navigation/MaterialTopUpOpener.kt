/*
 * Adapts top-up navigation into a plain two-argument function value: each call forwards the
 * checkout and balance callback to openMaterialTopUp together with the stored navigation
 * controller and shared callback holder.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

internal class MaterialTopUpOpener(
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

/*
 * Exposes top-up navigation as a function taking a checkout and a balance callback; every
 * invocation hands both to openMaterialTopUp along with the held controller and the same mutable
 * callback holder.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

internal class MaterialTopUpOpenerAlt(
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

/*
 * Packages openMaterialTopUp as a two-argument function value. Callers supply only the checkout
 * and a balance callback, while the navigation controller and the shared nullable callback state
 * stay bound at construction.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

class OpenMaterialTopUpAction(
    private val navController: NavHostController,
    private val materialTopUpOnBalanceReturned: MutableState<((Double) -> Unit)?>,
) : (MaterialTopUpCheckout, (Double) -> Unit) -> Unit {
    override fun invoke(checkout: MaterialTopUpCheckout, onBalanceReturned: (Double) -> Unit) {
        openMaterialTopUp(navController, materialTopUpOnBalanceReturned, checkout, onBalanceReturned)
    }
}

/*
 * Lets callers open material top-up through a (MaterialTopUpCheckout, (Double) -> Unit) -> Unit
 * value, while the navigation controller and the shared callback state stay bound at construction.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout

class OpenMaterialTopUpHandler(
    private val navController: NavHostController,
    private val materialTopUpOnBalanceReturned: MutableState<((Double) -> Unit)?>,
) : (MaterialTopUpCheckout, (Double) -> Unit) -> Unit {
    override fun invoke(
        checkout: MaterialTopUpCheckout,
        onBalanceReturned: (Double) -> Unit,
    ) {
        // Named arguments pass every value unchanged, so all behaviour, including any use of the
        // shared state, is decided inside openMaterialTopUp.
        openMaterialTopUp(
            navController = navController,
            materialTopUpOnBalanceReturned = materialTopUpOnBalanceReturned,
            checkout = checkout,
            onBalanceReturned = onBalanceReturned,
        )
    }
}

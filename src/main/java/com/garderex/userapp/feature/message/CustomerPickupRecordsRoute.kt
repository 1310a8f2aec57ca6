/*
 * Opens the pickup checkout screen on either the reservations tab or the orders tab. It sends a
 * load before it chooses the tab.
 */
package com.garderex.userapp.feature.message

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.feature.wallet.PickupCheckoutEvent
import com.garderex.userapp.feature.wallet.PickupCheckoutScreen
import com.garderex.userapp.feature.wallet.PickupCheckoutViewModel
import com.garderex.userapp.feature.wallet.PickupListTab

@Composable
fun CustomerPickupRecordsRoute(
    viewModel: PickupCheckoutViewModel,
    reservations: Boolean,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit,
    onRecharge: () -> Unit,
) {
    // The effect is keyed on viewModel and reservations, so it runs again when either changes.
    // Each run sends Load first and then the tab selection.
    LaunchedEffect(viewModel, reservations) {
        viewModel.sendEvent(PickupCheckoutEvent.Load)
        // If reservations is true, the RESERVATIONS tab is selected; otherwise the ORDERS tab is.
        viewModel.sendEvent(
            PickupCheckoutEvent.SelectListTab(
                if (reservations) PickupListTab.RESERVATIONS else PickupListTab.ORDERS,
            ),
        )
    }
    PickupCheckoutScreen(
        viewModel = viewModel,
        alipayPayment = alipayPayment,
        onBack = onBack,
        onNavigateRecharge = onRecharge,
    )
}

/*
 * Renders the pickup order checkout page from a PickupCheckoutState and reports each user action
 * as a PickupCheckoutEvent through onEvent. The one exception is the address picker's visibility,
 * which is kept locally. While loading, or while no reservation is selected, only a spinner shows.
 * Otherwise a scrolling list of sections sits above a fixed footer, and the address dialog and
 * agreement sheet are drawn after the column so they overlay it.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.feature.payment.CheckoutPaymentSection
import com.garderex.userapp.feature.payment.CheckoutPaymentState
import com.garderex.userapp.feature.payment.toCheckoutPaymentMethod

private val PickupCheckoutBackground = Color(0xFFF9F7F0)

@Composable
private fun PickupOrderCheckout(state: PickupCheckoutState, onBack: () -> Unit, onEvent: (PickupCheckoutEvent) -> Unit) {
    val reservation = state.selectedReservation
    // Set by the item section's address picker and cleared on dismiss or selection; remember keeps
    // it across recompositions only.
    var showAddress by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(PickupCheckoutBackground).imePadding(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        WalletPageTopBar("提货确认下单", "metal_exchange", onBack)
        // A missing reservation is handled like loading, so every section below receives a
        // non-null reservation.
        if (state.loading || reservation == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = wGold) }
        } else {
            // weight(1f) gives the list only the height left after the top bar and footer, keeping
            // the footer pinned at the bottom.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(AppSpacing.pageHorizontal, AppSpacing.pageVertical), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { PickupOrderCheckoutItem(state, reservation, onEvent, onPickAddress = { showAddress = true }) }
                // The delivery section appears only when deliveryType equals 1; every other value
                // omits it.
                if (state.deliveryType == 1) { item { PickupOrderCheckoutDelivery(state, onEvent) } }
                item { PickupOrderCheckoutDetail(state, reservation, onEvent) }
                item {
                    // Methods are keyed by their code's enum name, no selection becomes an empty
                    // key, and the section is disabled while a submit is in progress.
                    val paymentState = CheckoutPaymentState(
                        state.paymentMethods.map { it.toCheckoutPaymentMethod(it.code.name) },
                        state.selectedPaymentMethod?.name ?: "",
                        state.cashBalanceYuan,
                        loading = state.paymentPolicyLoading,
                        error = state.paymentPolicyError,
                        enabled = !state.submitting
                    )
                    // Integral deduction is hidden while checkout dependencies failed to load
                    val integral = if (state.checkoutDependenciesError == null) state.integral else null
                    CheckoutPaymentSection(
                        state = paymentState,
                        onSelectMethod = { key ->
                            state.paymentMethods.firstOrNull { it.code.name == key }?.let { onEvent(PickupCheckoutEvent.SelectPayment(it.code)) }
                        },
                        paymentTestTag = "pickup_payment_card",
                        onRetry = { onEvent(PickupCheckoutEvent.RetryCheckoutDependencies) },
                        integral = integral,
                        integralTestTag = "pickup_integral_card",
                        onIntegralAction = { onEvent(PickupCheckoutEvent.Integral(it)) }
                    )
                }
                item { PickupOrderCheckoutAgreement(state, reservation) }
            }
            PickupCheckoutFooter(state, onBack, { onEvent(PickupCheckoutEvent.ToggleAgreement) }, { onEvent(PickupCheckoutEvent.OpenAgreement) }, { onEvent(PickupCheckoutEvent.Submit) })
        }
    }
    // Choosing an address emits the event and closes the dialog in one step.
    if (showAddress) { PickupAddressDialog(state.addresses, state.selectedAddressId, { showAddress = false }, { onEvent(PickupCheckoutEvent.SelectAddress(it)); showAddress = false }) }
    // Unlike the address dialog, this sheet's visibility lives in the state, so confirming or
    // closing it only sends events.
    if (state.showAgreement) { AgreementSheet("反诈安全协议", state.agreementContent, onConfirm = { onEvent(PickupCheckoutEvent.ConfirmAgreement) }, onDismiss = { onEvent(PickupCheckoutEvent.CloseAgreement) }) }
}

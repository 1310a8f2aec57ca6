/*
 * Builds two private composables for the pickup checkout screen: a footer that gates the submit
 * button on checkout state, and a dialog for choosing a delivery address. Both are stateless and
 * read only what they are given: the footer takes a PickupCheckoutState, and the dialog takes an
 * address list with the current selection id. They report user actions back through callbacks, so
 * the caller owns all state changes, including closing the dialog.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppChip
import com.garderex.userapp.core.ui.AppChipTone
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Address

/**
 * Places the agreement row above the submit and back actions, and the submit action stays disabled
 * until every condition in canSubmit holds.
 */
@Composable
private fun PickupCheckoutFooter(
    state: PickupCheckoutState,
    onBack: () -> Unit,
    onToggleAgreement: () -> Unit,
    onOpenAgreement: () -> Unit,
    onSubmit: () -> Unit
) {
    // Submitting is only possible once nothing is loading, no blocker is reported, and a payment method and the agreement are in place.
    val canSubmit = !state.submitting && !state.paymentPolicyLoading && !state.checkoutDependenciesLoading && state.checkoutDependenciesError == null && getShippingBlockReason(state) == null && !state.integral.previewLoading && state.integral.validationMessage.isNullOrBlank() && state.integral.hasConfirmedSelection && state.selectedPaymentMethod != null && state.agreementAccepted
    // navigationBarsPadding is applied before the inner padding, so the buttons clear the system
    // navigation bar and still keep their own spacing.
    Column(modifier = Modifier.fillMaxWidth().background(wCardBg).navigationBarsPadding().padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Only the second text segment carries onClick and opens the agreement, while tapping the
        // checkbox calls onToggleAgreement; the row shows loading while state.agreementLoading is
        // true.
        AppAgreementRow(checked = state.agreementAccepted, onCheckedChange = onToggleAgreement, agreementTexts = listOf(AppAgreementText("\u6211\u5df2\u9605\u8bfb\u5e76\u540c\u610f"), AppAgreementText("\u300a\u53cd\u8bc8\u5b89\u5168\u534f\u8bae\u300b", onClick = onOpenAgreement)), modifier = Modifier.testTag("pickup_checkout_agreement"), loading = state.agreementLoading)
        Spacer(Modifier.height(AppSpacing.medium))
        // A deliveryType of exactly 1 picks the first primary label, and any other value, such as
        // 0 or 2, picks the second. The spinner follows state.submitting, and the secondary action
        // has no enabled flag, so going back remains possible during submission.
        AppSubmitActions(primary = AppSubmitAction(if (state.deliveryType == 1) "\u786e\u8ba4\u63d0\u4ea4\u63d0\u8d27\u5e76\u652f\u4ed8" else "\u786e\u8ba4\u81ea\u63d0\u4e0b\u5355\u5e76\u652f\u4ed8", onSubmit, enabled = canSubmit, loading = state.submitting, modifier = Modifier.testTag("pickup_checkout_submit")), secondary = AppSubmitAction("\u8fd4\u56de\u5217\u8868", onBack))
    }
}

/**
 * Selecting an address only passes its id to onSelect and never calls onDismiss, so the caller
 * decides whether the dialog closes.
 */
@Composable
private fun PickupAddressDialog(addresses: List<Address>, selectedAddressId: Long?, onDismiss: () -> Unit, onSelect: (Long) -> Unit) {
    AppDialog(onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("\u9009\u62e9\u5730\u5740", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // The fixed 320.dp height keeps a long address list scrolling inside the dialog
            // instead of pushing the cancel button off screen.
            LazyColumn(modifier = Modifier.fillMaxWidth().height(320.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by address id, so ids must be unique within the list or the lazy
                // list cannot be built.
                items(addresses, key = { it.id }) { address ->
                    Column(modifier = Modifier.fillMaxWidth().clickable { onSelect(address.id) }.background(if (address.id == selectedAddressId) wPrimaryLight else wCardBg, RoundedCornerShape(12.dp)).border(1.dp, if (address.id == selectedAddressId) wPrimary else wDivider, RoundedCornerShape(12.dp)).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            Text(getReceiverDisplayLabel(address.receiverName, address.mobile), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                            // The chip tone follows the same id check as the row border, so the
                            // highlighted row and its chip always agree.
                            AppChip(chipLabel = getLocationLabel(address), chipTone = if (address.id == selectedAddressId) AppChipTone.Primary else AppChipTone.Muted)
                        }
                        Text(getAddressDetail(address), style = MaterialTheme.typography.bodySmall, color = wInk2)
                    }
                }
            }
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                Text("\u53d6\u6d88")
            }
        }
    }
}

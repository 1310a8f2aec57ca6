/*
 * Renders the address-choice bottom sheet for group-buy checkout from a GroupBuyV1State snapshot
 * and reports choices back as GroupBuyV1Event values through send. The state supplies the address
 * list, the selected id and the busy and pending fields, and one derived flag gates every
 * interaction in the sheet. Tapping an address sends the event and then calls dismiss. The bottom
 * button calls dismiss before manage. Beyond the sheet state it keeps nothing of its own, so the
 * caller owns visibility and selection.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Address picker bottom sheet of the group-buy checkout screen; it can only be dismissed
// or changed while no request is busy or pending.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GroupBuyAddressSheet(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    manage: () -> Unit,
    dismiss: () -> Unit,
) {
    // The flag is true only when busy is false and pending is empty or whitespace. For example,
    // busy=false with pending=" " gives true, and busy=false with pending="x" gives false.
    val canConfirm = !state.busy && state.pending.isBlank()
    // The confirmValueChange lambda below is captured when the sheet state is first remembered.
    // Reading the flag through rememberUpdatedState makes it see the current value on later
    // recompositions instead of the value from first composition.
    val canConfirmState = rememberUpdatedState(canConfirm)
    // skipPartiallyExpanded opens the sheet straight to full height. When confirmValueChange
    // returns false, the requested state change is vetoed, so the sheet cannot be dragged shut
    // while the flag is false.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { canConfirmState.value },
    )
    // Scrim taps and back presses also arrive here. They are ignored while the flag is false,
    // which matches the swipe veto on the sheet state.
    ModalBottomSheet(
        onDismissRequest = { if (canConfirm) dismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = AppColors.surface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This 32dp spacer balances the 32dp close button on the other side, so the weighted
            // title stays visually centred.
            Spacer(Modifier.width(32.dp))
            Text(
                "选择地址",
                modifier = Modifier.weight(1f),
                style = AppTypography.pageTitle,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            IconButton(
                onClick = dismiss,
                modifier = Modifier.size(32.dp),
                enabled = canConfirm,
            ) { closeIconContent() }
        }
        // weight(1f, fill = false) lets the list take only the height its items need, while still
        // yielding space so the bottom button stays on screen. Its height never exceeds 420dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .heightIn(max = 420.dp),
            contentPadding = PaddingValues(horizontal = AppSpacing.large, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            for (address in state.addresses) {
                // Keying items by address.id keeps each row's identity when the list changes. Two
                // addresses with the same id would make LazyColumn throw, because keys must be
                // unique.
                item(key = address.id) {
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, if (address.id == state.selectedAddressId) AppColors.themePrimary else AppColors.border, AppShapes.card)
                        .clickable(enabled = canConfirm) { send(GroupBuyV1Event.SelectAddress(address.id))
                            dismiss() },
                    shape = AppShapes.card,
                    colors = CardDefaults.cardColors(containerColor = AppColors.inputBackground),
                    border = BorderStroke(1.dp, if (address.id == state.selectedAddressId) AppColors.themePrimary else AppColors.border),
                ) {
                    Row(Modifier.padding(AppSpacing.large), verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { Row {
                            Text(address.receiver, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(8.dp))
                            Text(address.phone, style = AppTypography.register, color = AppColors.textSecondary)
                        }
                        // The four address parts are joined directly, with no separator between
                        // them.
                        Text("${address.province}${address.city}${address.district}${address.detail}", style = AppTypography.body, color = AppColors.textPrimary)
                    }
                        TextButton(
                            onClick = { dismiss() },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = canConfirm,
                            colors = ButtonDefaults.textButtonColors(contentColor = AppColors.themePrimary),
                        ) { Text("编辑") }
                    }
                }
                }
            }
            // The placeholder is added as a single item, and only when the address list is empty.
            if (state.addresses.isEmpty()) item { noAddressesContent() }
        }
        // Here dismiss runs before manage, so the sheet is asked to close before the manage action
        // starts.
        Button(
            onClick = {
                dismiss()
                manage()
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large, vertical = 11.dp)
                .heightIn(min = 44.dp),
            enabled = canConfirm,
            shape = AppShapes.card,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.themePrimary, contentColor = AppColors.textPrimary),
        ) { confirmLabelContent() }
    }
}

/*
 * Renders the bank card add/edit screen, turning user actions into view model events and rendering
 * the state it publishes. The form, the region picker, the bank name picker, the delete dialog and
 * a toast are stacked in one full-screen Box. Local state tracks only which picker is open and the
 * current toast text. Everything else comes from the view model's state flow, and one-off effects
 * arrive through its effect flow.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.theme.AppColors
import kotlinx.coroutines.delay

private val CardPageBg = AppColors.background

// Bank card editor screen: wires the view model's state and events into the add form,
// the region and bank pickers, the delete dialog and the toast.
@Composable
fun BankCardEditorScreen(
    viewModel: BankCardViewModel,
    accountId: Long?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // State is collected with the lifecycle, so collection pauses while the screen is below the
    // started state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var toastMessage by remember { mutableStateOf<String?>(null) }
    // Holds the field name of the open region picker, or null when it is closed; keyed on
    // accountId so switching accounts closes any open picker.
    var selectedProvince by remember(accountId) { mutableStateOf<String?>(null) }
    var bankPickerOpen by remember(accountId) { mutableStateOf(false) }
    val isEditing = accountId != null

    // Reloads the editor whenever accountId changes; a null id is passed through unchanged for the
    // add case.
    LaunchedEffect(accountId) {
        viewModel.sendEvent(BankCardEvent.LoadEditor(accountId))
    }
    // Collects effects once for the composition's lifetime; both navigation effects end in
    // onSaved, never onBack.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                BankCardEffect.NavigateToList, BankCardEffect.NavigateBack -> onSaved()
                is BankCardEffect.ShowToast -> toastMessage = effect.message
            }
        }
    }
    // Each new message restarts the 1800 ms timer and then clears itself; posting the same text
    // while it is still shown leaves the key unchanged, so the timer is not extended.
    LaunchedEffect(toastMessage) {
        if (toastMessage == null) return@LaunchedEffect
        delay(1800)
        toastMessage = null
    }

    Box(
        modifier = Modifier.fillMaxSize().background(CardPageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        BankCardAddContent(
            uiState = uiState,
            accountId = accountId,
            isEditing = isEditing,
            onBack = onBack,
            onAccountTypeChanged = { viewModel.sendEvent(BankCardEvent.AccountTypeChanged(it)) },
            onHolderChanged = { viewModel.sendEvent(BankCardEvent.HolderNameChanged(it)) },
            onAccountNumberChanged = { viewModel.sendEvent(BankCardEvent.AccountNumberChanged(it)) },
            onProvinceClick = { fieldName ->
                selectedProvince = fieldName
                viewModel.sendEvent(BankCardEvent.LoadRegions)
            },
            onBranchChanged = { viewModel.sendEvent(BankCardEvent.BranchChanged(it)) },
            onBankNameClick = {
                bankPickerOpen = true
                if (uiState.bankNames.isEmpty()) {
                    // Bank names are fetched only when the cached list is empty, so reopening the
                    // picker reuses earlier results.
                    viewModel.sendEvent(BankCardEvent.LoadBankNames)
                }
            },
            onSetDefaultToggle = { viewModel.sendEvent(BankCardEvent.DefaultChanged(it)) },
            onDeleteClick = { viewModel.sendEvent(BankCardEvent.RequestDeleteCurrent) },
            onSubmit = { viewModel.sendEvent(BankCardEvent.Submit) },
        )

        selectedProvince?.let { fieldName ->
            val provinces = fieldName == "开户省份"
            val title = "选择$fieldName"
            val options = if (provinces) {
                uiState.regions.map { it.name }
            } else {
                // Cities come from the children of the currently chosen province
                val province = uiState.regions.firstOrNull { it.name == uiState.bankProvince }
                // With no province chosen, or a province without children, the city picker gets an
                // empty list.
                if (province?.children.isNullOrEmpty()) {
                    emptyList()
                } else {
                    province?.children.orEmpty().map { it.name }
                }
            }
            BankCardBankPickerSheet(
                title = title,
                banks = options,
                loading = uiState.loadingRegions,
                onRetry = { viewModel.sendEvent(BankCardEvent.LoadRegions) },
                onDismiss = { selectedProvince = null },
                onSelect = { value ->
                    if (provinces) {
                        // After a province is picked, its value is recorded first and regions are
                        // requested again, in that order.
                        viewModel.sendEvent(BankCardEvent.BankProvinceChanged(value))
                        viewModel.sendEvent(BankCardEvent.LoadRegions)
                    } else {
                        viewModel.sendEvent(BankCardEvent.BankCityChanged(value))
                    }
                    selectedProvince = null
                },
            )
        }

        // The bank picker uses the same sheet as the region picker but is driven by its own flag,
        // so both can be open at once.
        if (bankPickerOpen) {
            BankCardBankPickerSheet(
                banks = uiState.bankNames,
                loading = uiState.bankNamesLoading,
                onRetry = { viewModel.sendEvent(BankCardEvent.LoadBankNames) },
                onDismiss = { bankPickerOpen = false },
                onSelect = {
                    viewModel.sendEvent(BankCardEvent.BankNameChanged(it))
                    bankPickerOpen = false
                },
            )
        }

        // The dialog stays up while a delete target exists; cancelling is routed through the view
        // model, which is expected to clear that target.
        if (uiState.deleteTarget != null) {
            DeleteAccountDialog(
                busy = uiState.operationInProgress,
                onDismiss = { viewModel.sendEvent(BankCardEvent.CancelDelete) },
                onConfirm = { viewModel.sendEvent(BankCardEvent.ConfirmDelete) },
            )
        }
        // Declared last in the Box, so the toast draws above the form, pickers and dialog, 96 dp
        // up from the bottom.
        toastMessage?.let {
            CardToast(
                msg = it,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp),
            )
        }
    }
}

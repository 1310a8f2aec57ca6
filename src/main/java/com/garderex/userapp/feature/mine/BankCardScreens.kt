/*
 * Shows the bank-card management screen by collecting the view model's UI state with lifecycle
 * awareness and turning each user action into a BankCardEvent sent to that view model. One-shot
 * effects from the view model arrive as messages and are shown as a short-lived toast. Deletion
 * asks for confirmation in a dialog that appears whenever the state holds a deleteTarget. The
 * private colour values below mostly reuse AppColors tokens, with a few fixed ARGB literals.
 */
package com.garderex.userapp.feature.mine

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.garderex.userapp.core.ui.theme.AppColors

import kotlinx.coroutines.delay

private val CardPageBg = AppColors.background
private val BankCardManageBg = Color(0xFFFAFAF5)
private val BankCardGold = AppColors.actionGold
private val AlipayBlue = Color(0xFF1A75FE)
private val CardTextDark = AppColors.textBody
private val CardTextGray = AppColors.textHint
private val BankCardAddTextDark = AppColors.textPrimary
private val BankCardAddPlaceholder = Color(0xFFCCCCCC)
private val BankCardAddDivider = AppColors.divider
private val BankCardAddActionText = AppColors.textGold
private val BankCardAddActionBg = Color(0xFFFFF8E1)

@Composable
fun BankCardManageScreen(
    viewModel: BankCardViewModel,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    var toast by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(BankCardEvent.LoadAccounts) }
    // This runs in its own coroutine, separate from the load, and keeps collecting until the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is BankCardEffect.Message -> toast = effect.message
            }
        }
    }
    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // Because the effect is keyed on toast, a new message cancels the running delay and
        // restarts the 1800 ms timer. Clearing toast relaunches the effect, but this check makes
        // that run do nothing.
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        BankCardManageContent(
            state = state,
            onBack = onBack,
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = { viewModel.sendEvent(BankCardEvent.RequestDelete(it)) },
            onRefresh = { viewModel.sendEvent(BankCardEvent.RefreshAccounts) },
        )
        // The dialog stays visible for as long as the state holds a delete target.
        if (state.deleteTarget != null) {
            DeleteAccountDialog(
                operationInProgress = state.operationInProgress,
                onCancel = { viewModel.sendEvent(BankCardEvent.CancelDelete) },
                onConfirm = { viewModel.sendEvent(BankCardEvent.ConfirmDelete) },
            )
        }
        // The toast is declared last, so the Box draws it over the list content.
        toast?.let {
            CardToast(
                message = it,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp),
            )
        }
    }
}

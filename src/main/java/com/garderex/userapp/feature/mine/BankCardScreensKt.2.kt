/*
 * Composable slots for the bank-card add/edit screen, both driven by the same BankCardState. The
 * footer slot turns the editorLoading and submitting flags into an enabled state for its buttons.
 * The body slot chooses between a centred spinner and a scrolling form. Neither slot keeps state
 * of its own; all callbacks pass straight through to BankCardAddFooter and BankCardAddFormCard.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors

/**
 * Colour of the editing spinner below.
 */
private val BankCardGold: Color = AppColors.ActionGold

@Composable
private fun BankCardAddFooterSlot(
    state: BankCardState,
    isEditable: Boolean,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
) {
    // addAllowed is true only when neither flag is set, so the footer stays disabled both while an
    // existing card loads and while a submit is in flight. isEdit receives isEditable unchanged.
    BankCardAddFooter(
        addAllowed = !state.editorLoading && !state.submitting,
        submitting = state.submitting,
        isEdit = isEditable,
        onBack = onBack,
        onSubmit = onSubmit,
    )
}

// Shows a loading spinner while an existing card is being loaded for editing, otherwise the form.
@Composable
private fun BankCardAddBodySlot(
    isEditable: Boolean,
    state: BankCardState,
    onAccountNameChange: (String) -> Unit,
    onAccountNoChange: (String) -> Unit,
    onBankNameChange: (String) -> Unit,
    onBranchChange: (String) -> Unit,
    onBankAreaChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onAccountTypeChange: (String) -> Unit,
    bodyPadding: PaddingValues,
) {
    // The spinner appears only in edit mode. In add mode the form shows even if editorLoading is
    // true, though the footer is still disabled by that flag.
    if (isEditable && state.editorLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = BankCardGold,
                strokeWidth = AppBorders.progress,
            )
        }
    } else {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and
        // scrolls with it. No bottom padding is set.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
                start = BankCardAddLayout.formHorizontalPadding,
                top = BankCardAddLayout.formTopPadding,
                end = BankCardAddLayout.formHorizontalPadding,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BankCardAddFormCard(
                state = state,
                onAccountNameChange = onAccountNameChange,
                onAccountNoChange = onAccountNoChange,
                onBankNameChange = onBankNameChange,
                onBranchChange = onBranchChange,
                onBankAreaChange = onBankAreaChange,
                onSubmit = onSubmit,
                onAccountTypeChange = onAccountTypeChange,
            )
            // The tip takes accountType from state, so it recomposes whenever the selected account
            // type changes.
            BankCardSecurityTip(accountType = state.accountType)
        }
    }
}

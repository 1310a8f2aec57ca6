/*
 * Builds the footer for the store-gold screen's non-logistics path, with an agreement row and a
 * submit button. Both read StoreGoldState and report user actions as StoreGoldEvent values through
 * onEvent. The footer keeps no state of its own, so it only changes when the owner sends back a
 * new state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing

// Footer shown when no logistics are needed: the agreement check row
// and the submit button.
@Composable
private fun NonLogisticsFooter(
    state: StoreGoldState,
    keyboardVisible: Boolean,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // With the keyboard showing, the minimum height drops to zero and the bottom padding shrinks
    // from section to small spacing, so the footer takes less room; otherwise it stays at least
    // NonLogisticsFooterHeight tall.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(AppColors.surface)
            .heightIn(min = if (keyboardVisible) 0.dp else StoreGoldLayout.NonLogisticsFooterHeight)
            .padding(
                start = AppSpacing.medium,
                top = AppSpacing.medium,
                end = AppSpacing.medium,
                bottom = if (keyboardVisible) AppSpacing.small else AppSpacing.section,
            )
            .testTag("store_gold_footer"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Passes false, the same flag given to ShowAntiFraudAgreement below.
        val agreementsAccepted = state.storeGoldAgreementsAccepted(false)
        // The checkbox does not flip locally: a tap sends ToggleNonLogisticsAgreement, and the row
        // shows whatever agreementsAccepted the next state yields.
        AgreementCheckRow(
            checked = agreementsAccepted,
            agreementText = "《存金协议》",
            onCheckedChange = { onEvent(StoreGoldEvent.ToggleNonLogisticsAgreement) },
            onSaveGoldAgreement = { onEvent(StoreGoldEvent.ShowSaveGoldAgreement) },
            onAntiFraudAgreement = { onEvent(StoreGoldEvent.ShowAntiFraudAgreement(false)) },
            modifier = Modifier
                .heightIn(min = 18.dp)
                .padding(horizontal = AppSpacing.medium),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // Loading follows state.submitting, and the click handler sends SubmitNonLogistics without
        // checking agreementsAccepted itself.
        AppSubmitButton(
            text = "点击提交",
            onClick = { onEvent(StoreGoldEvent.SubmitNonLogistics) },
            modifier = Modifier.testTag("store_gold_submit"),
            loading = state.submitting,
        )
    }
}

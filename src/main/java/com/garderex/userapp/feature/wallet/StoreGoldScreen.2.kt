/*
 * Builds parts of a gold-deposit screen from a view model's state: a footer, a body with tabs and
 * the active tab's content, and a rules sheet. Each part reads state.value once into a snapshot
 * and branches on it: tab 0 gets the mail-deposit components and any other tab value gets the
 * non-logistics ones. Callbacks are wrapped in lambdas or function references held by
 * remember(model), so they keep the same identity across recompositions and are rebuilt only when
 * a different model is passed.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Reads the current value of the given state and changes nothing.
 */
private fun storeGoldScreenStateHolder2(state: MutableState<String>): String = state.value

/**
 * Footer actions all go through the view model, mostly as StoreGoldEvent instances passed to
 * sendEvent.
 */
@Composable
private fun storeGoldScreenFooter(
    enabled: Boolean,
    model: StoreGoldViewModel,
    state: State<StoreGoldState>,
) {
    val snapshot = state.value
    // No footer while the screen is still loading.
    if (snapshot.isLoading) return

    if (snapshot.tab == 0) {
        val agreementsAccepted = snapshot.storeGoldAgreementsAccepted(true)
        val submitting = snapshot.submitting
        val toggleAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ToggleMailAgreement) } }
        val showMailAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ShowMailAgreement) } }
        val showAntiFraudAgreement = remember(model) { { model.sendEvent(StoreGoldEvent.ShowAntiFraudAgreement(true)) } }
        val showRules = remember(model) { model::showRules }
        val submitMail = remember(model) { { model.sendEvent(StoreGoldEvent.SubmitMail) } }

        // The argument order must match MailDepositFooter's positional parameters, because no
        // names are given.
        MailDepositFooter(enabled, agreementsAccepted, submitting, toggleAgreement, showMailAgreement, showAntiFraudAgreement, showRules, submitMail)
    } else {
        // Any tab value other than 0 lands here, so a new tab needs its own branch before this
        // else.
        val sendEvent = remember(model) { model::sendEvent }
        NonLogisticsFooter(snapshot, enabled, sendEvent)
    }
}

/**
 * The body background and content padding apply to the whole column, tabs included.
 */
@Composable
private fun storeGoldScreenBody(
    model: StoreGoldViewModel,
    state: State<StoreGoldState>,
    contentPadding: PaddingValues,
) {
    val snapshot = state.value

    Column(
        modifier = Modifier.fillMaxSize().background(color = WPageBg).padding(paddingValues = contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    )
    {
        val selectedTab = snapshot.tab
        val selectTab = remember(model) { { tab: Int -> model.sendEvent(StoreGoldEvent.TabChanged(tab)) } }
        // The tabs render before the loading check, so the user can still switch tabs while the
        // spinner shows.
        StoreGoldTabs(selectedTab, selectTab)
        if (snapshot.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = WGold)
            }
        } else if (snapshot.tab == 0) {
            val openMailAgreement = remember(model) { model::openMailAgreement }
            val sendEvent = remember(model) { model::sendEvent }
            MailDepositForm(snapshot, openMailAgreement, sendEvent)
        } else {
            val sendEvent = remember(model) { model::sendEvent }
            NonLogisticsContent(snapshot, sendEvent)
        }
    }
}

/**
 * Takes its height limit from the enclosing BoxWithConstraints scope rather than from the state.
 */
@Composable
private fun storeGoldScreenBody2(model: StoreGoldViewModel, state: State<StoreGoldState>, boxScope: BoxWithConstraintsScope) {
    val rulesContent = state.value.rulesContent
    // The rules sheet takes up to three fifths of the available height.
    val sheetMaxHeight = boxScope.maxHeight * 3f / 5f
    val confirmRules = remember(model) { { model.sendEvent(StoreGoldEvent.ConfirmRules) } }
    val dismissRules = remember(model) { { model.sendEvent(StoreGoldEvent.DismissRules) } }
    // For example, a maxHeight of 600.dp caps the sheet at 360.dp.
    AgreementSheet(
        title = "存金规则",
        content = rulesContent,
        maxHeight = sheetMaxHeight,
        onConfirm = confirmRules,
        onDismiss = dismissRules,
    )
}

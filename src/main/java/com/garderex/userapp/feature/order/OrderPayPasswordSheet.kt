/*
 * Pay-password sheet shared by the checkouts: six masked slots over a digit keypad kept in
 * PayPasswordInputState. A complete password is checked by PayPasswordVerificationViewModel, a new
 * one each time the sheet is shown, against the user's pay password; only a verified password
 * reaches onSubmit, and a wrong one is shown under the slots and cleared. verifying is the caller's
 * own progress after the password.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import java.util.UUID

/**
 * OrderScreen shows this sheet while showPayPassword is true, passing payPasswordVerifying or
 * isPaying as verifying.
 */
@Composable
fun OrderPayPasswordSheet(
    verifying: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The module is read here in composition because the factory lambda below is not composable
    // and cannot read a composition local.
    val module = LocalSharedModule.current
    // A fresh checker for each showing: Dismiss leaves the one before it refusing every submit.
    val verifier: PayPasswordVerificationViewModel = viewModel(key = rememberSaveable { "order_pay_password_${UUID.randomUUID()}" }) {
        // rememberSaveable keeps the random key across configuration changes and saved-state
        // restore, so a rotation finds the same verifier under the same key. The factory runs only
        // when no view model exists for that key.
        PayPasswordVerificationViewModel(module.userRepository)
    }
    // state supplies verifying and errorMessage, which drive the spinner, the hint text and the
    // keypad lock.
    val state by verifier.uiState.collectAsStateWithLifecycle()
    // The typed digits are held with plain remember, so they are lost on a configuration change
    // even though the verifier survives it.
    val input = remember { PayPasswordInputState() }
    // Keyed on verifier, so collection restarts only if a different instance comes back.
    // ConfirmationDelivered is sent before onSubmit, so the verifier hears of the delivery
    // whatever onSubmit then does to this sheet.
    LaunchedEffect(verifier) {
        verifier.effect.collect { effect ->
            when (effect) {
                is PayPasswordVerificationEffect.Verified -> {
                    verifier.sendEvent(PayPasswordVerificationEvent.ConfirmationDelivered)
                    onSubmit(effect.password)
                }
            }
        }
    }
    // A rejected password is cleared so the next one can be typed.
    LaunchedEffect(state.errorMessage) { if (state.errorMessage != null) input.clear() }
    // The keypad and the visibility toggle lock while either the caller or the verifier is busy.
    val busy = verifying || state.verifying
    // The verifier is told of the dismissal first, then the caller closes the sheet.
    OrderBottomSheet(onDismiss = {
        verifier.sendEvent(PayPasswordVerificationEvent.Dismiss)
        onDismiss()
    }) {
        Column(
            Modifier.fillMaxWidth().padding(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        ) {
            Text("请输入支付密码", color = AppColors.textPrimary, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), modifier = Modifier.testTag("pay_password_slots")) {
                // Always six slots. Each index shows whatever input.slotText returns for it.
                repeat(6) { index ->
                    Box(
                        Modifier.size(40.dp).border(AppBorders.standard, AppColors.divider, AppShapes.card),
                        contentAlignment = Alignment.Center,
                    ) { Text(input.slotText(index), color = AppColors.textPrimary) }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), color = AppColors.actionGold, strokeWidth = 2.dp)
                // Text priority: an error first, then the busy hint, then the show/hide toggle.
                // The toggle is clickable only when not busy and no error is shown, so tapping the
                // error text does nothing.
                Text(
                    state.errorMessage ?: if (busy) "验证中…" else if (input.visible) "隐藏密码" else "显示密码",
                    color = if (state.errorMessage != null) AppColors.price else AppColors.textSecondary,
                    style = AppTypography.hint,
                    modifier = Modifier.clickable(enabled = !busy && state.errorMessage == null) { input.toggleVisibility() },
                )
            }
            // Twelve keys are chunked into four rows of three. The empty string is a blank spacer
            // cell, drawn in the surface colour and never clickable.
            val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")
            keys.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                    row.forEach { key ->
                        Box(
                            Modifier.weight(1f).height(48.dp).clip(AppShapes.card)
                                .background(if (key.isEmpty()) AppColors.surface else AppColors.background)
                                .clickable(enabled = key.isNotEmpty() && !busy) {
                                    // Deleting does not clear a shown error; only typing a digit
                                    // does.
                                    if (key == "⌫") {
                                        input.delete()
                                    } else {
                                        // After a rejection, the next digit first clears the
                                        // error. The LaunchedEffect on errorMessage has already
                                        // emptied the slots, so this digit starts a new password.
                                        if (state.errorMessage != null) verifier.sendEvent(PayPasswordVerificationEvent.DismissError)
                                        input.append(key.toInt())
                                        // If completePassword yields a value after this digit, it
                                        // is submitted at once. There is no separate confirm key.
                                        input.completePassword()?.let { verifier.sendEvent(PayPasswordVerificationEvent.Submit(it)) }
                                    }
                                }
                                .testTag("pay_key_$key"),
                            contentAlignment = Alignment.Center,
                        ) { Text(key, color = AppColors.textPrimary, style = AppTypography.sectionTitle) }
                    }
                }
            }
        }
    }
}

/*
 * Turns a user's payment account into display text and supplies small Compose pieces for the
 * bank-card screens. paymentAccountTitle and paymentAccountSubtitle trim and lowercase the account
 * type before matching it, and the subtitle usually falls through to maskPaymentAccountNumber. The
 * composables share the file's gold and text colours: a radio-style option row, a delete
 * confirmation that locks itself while a delete runs, a toast wrapper and a clickable modifier
 * that shows no ripple.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount

private val BankCardGold = AppColors.actionGold
private val CardTextDark = AppColors.textBody
private val CardTextGray = AppColors.textHint

/**
 * Bank accounts show the trimmed bank name and fall back to a generic label when it is null or
 * blank. Unknown types use the account's own name, or a generic label if that is blank.
 */
internal fun paymentAccountTitle(account: UserAccount): String = when (account.type.trim().lowercase()) {
    "alipay" -> "支付宝"
    "wechat", "weixin" -> "微信支付"
    "bank" -> account.bankName?.trim().orEmpty().ifBlank { "银行卡" }
    else -> account.name.trim().ifBlank { "支付账户" }
}

/**
 * The type is lowercased before it reaches the masker, so "BANK" still gets bank masking. WeChat
 * accounts show the holder name and mask the number only when the name is blank.
 */
internal fun paymentAccountSubtitle(account: UserAccount): String {
    val type = account.type.trim().lowercase()
    return when (type) {
        "wechat", "weixin" -> account.name.trim().ifBlank { maskPaymentAccountNumber(account.number, type) }
        else -> maskPaymentAccountNumber(account.number, type)
    }
}

/**
 * accountType is compared exactly, so callers must pass it already trimmed and lowercased, as
 * paymentAccountSubtitle does. A blank number yields an empty string.
 */
internal fun maskPaymentAccountNumber(number: String, accountType: String): String {
    val trimmed = number.trim()
    if (trimmed.isEmpty()) return ""
    // Bank numbers keep only the last four characters, so "6222000011112222" becomes "**** 2222".
    // A shorter number keeps all of its characters.
    if (accountType == "bank") return "**** ${trimmed.takeLast(4)}"
    // An 11-digit number is masked like a phone number.
    if (trimmed.length == 11 && trimmed.all { it.isDigit() }) {
        // For example, "12345678901" becomes "123****8901".
        return trimmed.take(3) + "****" + trimmed.takeLast(4)
    }
    // Something that looks like an e-mail keeps its first character and the domain part.
    val atIndex = trimmed.indexOf('@')
    if (atIndex > 0 && atIndex < trimmed.lastIndex) {
        return trimmed.take(1) + "***" + trimmed.substring(atIndex)
    }
    // Values of up to four characters are hidden entirely. Longer ones keep their last four with
    // no space, so "abcdef12" becomes "****ef12".
    return if (trimmed.length <= 4) "****" else "****${trimmed.takeLast(4)}"
}

/**
 * The whole pill-clipped row is the single selectable target with the radio role and a gold
 * bounded ripple. The RadioButton gets onClick = null so it adds no second click target or ripple
 * of its own.
 */
@Composable
private fun AccountTypeOption(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(AppShapes.pill)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
                enabled = enabled,
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = 14.dp, color = BankCardGold),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // disabledSelectedColor stays gold, so a selected but disabled option still looks chosen.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            modifier = Modifier.size(34.dp),
            colors = RadioButtonDefaults.colors(
                selectedColor = BankCardGold,
                unselectedColor = Color(0xFFB7B7B7),
                disabledSelectedColor = BankCardGold,
            ),
        )
        Text(
            text = text,
            color = if (enabled) CardTextDark else CardTextGray,
            style = AppTypography.body,
        )
    }
}

@Composable
private fun DeleteAccountDialog(
    deleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Cancelling is ignored while the delete is still running.
    val dismissAction = remember(deleting, onDismiss) { { if (!deleting) onDismiss() } }
    // While deleting is true, back press, clicks outside and the cancel button are all blocked,
    // and a loading overlay is shown.
    AppConfirmDialog(
        title = "确认删除",
        message = "确定要删除该卡吗？",
        confirmText = "确定",
        onConfirm = onConfirm,
        onCancel = dismissAction,
        onDismiss = onDismiss,
        dismissOnBackPress = !deleting,
        dismissOnClickOutside = !deleting,
        loadingOverlay = deleting,
    )
}

@Composable
private fun CardToast(message: String, modifier: Modifier = Modifier) {
    AppTip(text = message, modifier = modifier)
}

/**
 * This uses remember, so it must be applied inside composition. The remembered interaction source
 * keeps the same instance across recompositions, and indication = null draws no press feedback.
 */
@Composable
internal fun Modifier.cardNoRippleClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

/*
 * Supports wallet withdrawal: a confirmation dialog shows the amount, fee and net received, and
 * helpers mask account numbers and format yuan amounts and basis-point rates.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.runtime.Composable
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.AppConfirmDialog

@Composable
private fun WithdrawConfirmation(
    amount: String,
    fee: String,
    received: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AppConfirmDialog(
        title = "提示",
        message = "确认提现 ¥$amount 吗？\n手续费：¥$fee\n实际到账：¥$received",
        confirmText = "确认",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        dismissText = "取消",
        onDismissClick = onDismiss,
    )
}

/**
 * Short numbers stay whole; "62220123" becomes "****0123".
 */
private fun maskAccount(number: String): String =
    if (number.length <= 4) number else "****" + number.takeLast(4)

/**
 * Unparseable input shows "0.00" instead of throwing.
 */
private fun displayAmount(value: String): String =
    runCatching { Money.ofYuan(value).formatYuan() }.getOrDefault("0.00")

// Formats basis points as a percentage, dropping trailing zeros of the fraction.
private fun formatRate(bps: Long): String {
    val safe = bps.coerceAtLeast(0)
    val whole = safe / 100
    // 250 bps gives "50", trimmed to "5", so "2.5%"; 5 gives "0.05%"; 200 gives "2%".
    val decimal = (safe % 100).toString().padStart(2, '0').trimEnd('0')
    return if (decimal.isEmpty()) "$whole%" else "$whole.$decimal%"
}

/*
 * Holds a wallet's cash balance and per-metal weights, plus optional display strings keyed by the
 * same metal type.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight

data class WalletBalance(
    val cashBalance: Money,
    val metalBalances: Map<MetalType, Weight>,
    val metalDisplayGrams: Map<MetalType, String> = emptyMap()
)

/*
 * Converts percent strings to basis points, derives the withdrawal fee and received amount from
 * Money, and validates a withdrawal request. A parsed rate feeds calcWithdrawFee, and its result
 * feeds calcWithdrawReceived.
 */

/**
 * 把以百分比字符串输入的费率（如 "3.5" 表示 3.5%）解析为基点（"×100"，如 3.5% = 350）。
 * 纯字符串解析；解析失败 / 负数 / 空返回 0（即无手续费），结果限制在 0..10000。
 */
fun percentToBasisPoints(raw: String?): Long {
    val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return 0L
    if (s.startsWith("-")) return 0L
    val parts = s.split('.', limit = 2)
    // An empty integer part, as in ".5", counts as 0, giving 50.
    val intPart = parts[0].ifBlank { "0" }.toLongOrNull() ?: return 0L
    // Keeps at most two decimals, truncating extra digits and padding short ones: "3.5" gives
    // fraction 50 and 350 bps, "12.345" gives 1234.
    val fracRaw = parts.getOrNull(1).orEmpty().take(2).padEnd(2, '0')
    val fracPart = fracRaw.toLongOrNull() ?: return 0L
    // 溢出保护：极长整数串否则会回绕成负数。
    if (intPart > (Long.MAX_VALUE - fracPart) / 100) return 0L
    return (intPart * 100 + fracPart).coerceIn(0L, 10_000L)
}

/**
 * 提现手续费：手续费 = 提现金额 × 费率（基点，0-10000），向下取整。
 */
fun calcWithdrawFee(amount: Money, feeRateBps: Long): Money =
    amount.applyRateRoundDown(feeRateBps)

/**
 * 到账金额 = 提现金额 − 手续费。
 */
fun calcWithdrawReceived(amount: Money, fee: Money): Money = amount.minus(fee)

/**
 * 提现申请 UI 层校验，按顺序返回首个不满足的条件。
 */
fun validateWithdraw(
    amount: Money,
    balance: Money,
    selectedAccount: UserAccount?,
    isVerified: Boolean
): WithdrawValidationResult = when {
    // The order sets which failure is reported: verification first, the balance check last.
    !isVerified -> WithdrawValidationResult.NotVerified
    selectedAccount == null -> WithdrawValidationResult.NoAccountSelected
    amount.fen <= 0L -> WithdrawValidationResult.AmountZeroOrNegative
    amount.fen > balance.fen -> WithdrawValidationResult.AmountExceedsBalance
    else -> WithdrawValidationResult.OK
}

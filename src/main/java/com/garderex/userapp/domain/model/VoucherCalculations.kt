/*
 * Checks the fields of a transfer voucher and compares a transferred amount with an order amount.
 * Both are pure functions over Money values held in fen, and each returns a result type instead of
 * throwing.
 */
package com.garderex.userapp.domain.model

import com.garderex.userapp.core.money.Money

fun validateVoucherFields(
    transferOrderNo: String,
    transferAmount: Money,
    hasScreenshot: Boolean,
    isLockExpired: Boolean = false
): VoucherValidationResult {
    // Checks run in a fixed order and stop at the first failure, so an expired lock is reported
    // even when every other field is also bad.
    if (isLockExpired) {
        return VoucherValidationResult.Invalid(VoucherFailure.LOCK_EXPIRED, "锁价单已过期，请重新锁价后再提交")
    }
    if (transferOrderNo.isBlank() || transferOrderNo.length > 64) {
        return VoucherValidationResult.Invalid(VoucherFailure.INVALID_ORDER_NO, "转账单号必须在 1 ~ 64 字符之间")
    }
    // Amount is in fen: 0.01 to 999,999,999.99 yuan.
    if (transferAmount.fen !in 1..99_999_999_999L) {
        return VoucherValidationResult.Invalid(VoucherFailure.INVALID_AMOUNT, "转账金额须在 0.01 元 ~ 999,999,999.99 元之间")
    }
    if (!hasScreenshot) {
        return VoucherValidationResult.Invalid(VoucherFailure.MISSING_SCREENSHOT, "请上传转账截图")
    }
    return VoucherValidationResult.Valid
}

// A verified result carries the surplus over the order amount; a failed one carries the transferred amount.
fun reconcileTransfer(orderAmount: Money, transferAmount: Money): ReconcileResult =
    if (transferAmount.fen >= orderAmount.fen) {
        // For example, an order of 10000 fen and a transfer of 10050 fen give 50 fen and VERIFIED,
        // and an exact match gives zero.
        ReconcileResult(Money.ofFen(transferAmount.fen - orderAmount.fen), ReconcileStatus.VERIFIED)
    } else {
        ReconcileResult(transferAmount, ReconcileStatus.FAILED)
    }

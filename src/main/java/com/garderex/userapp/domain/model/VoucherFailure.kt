/*
 * Lists the reasons validateVoucherFields can reject a voucher.
 */
package com.garderex.userapp.domain.model

enum class VoucherFailure {
    INVALID_ORDER_NO,
    INVALID_AMOUNT,
    MISSING_SCREENSHOT,
    LOCK_EXPIRED
}

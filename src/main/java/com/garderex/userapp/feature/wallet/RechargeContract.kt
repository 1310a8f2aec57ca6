/*
 * Checks recharge state before submitting: whether agreements are accepted and whether the chosen
 * method is usable.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.RechargeMethod

/**
 * True only when both boxes are ticked and both agreement texts are non-blank.
 */
internal fun RechargeState.hasAcceptedRechargeAgreements(): Boolean =
    agreed &&
        antiFraudAgreed &&
        agreementContent.isNotBlank() &&
        antiFraudContent.isNotBlank()

internal fun RechargeState.methodSelectionError(): String? {
    if (!isLoaded || isLoading || error != null) return "充值资料尚未就绪，请重新加载"
    if (method !in availableMethods) return "当前暂无可用充值方式"
    // Transfer methods also need a selected account of the same method; other methods skip this
    // check.
    if (method == RechargeMethod.ALIPAY_TRANSFER || method == RechargeMethod.BANK_TRANSFER) {
        if (selectedAccount?.method != method) return "请先选择充值对象"
    }
    return null
}

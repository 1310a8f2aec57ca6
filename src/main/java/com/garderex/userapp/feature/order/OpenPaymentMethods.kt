/*
 * Builds the mall payment-method list. It loads the policy and resolves it for balance, direct
 * Alipay and Yike Alipay, or uses built-in methods when the scene is unconfigured. It then expands
 * any Yike entry into channels before publishing the list. A failure to load or resolve the policy
 * stops the flow through paymentPolicyFailed.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.repository.PaymentSceneRepository

private suspend fun OrderViewModel.openPaymentMethods(sceneRepository: PaymentSceneRepository) {
    val policyResult = sceneRepository.getPolicy()
    if (policyResult !is ApiResult.Success) {
        paymentPolicyFailed(paymentMessage(policyResult, "支付方式加载失败"))
        return
    }
    // Exceptions from resolve are caught here, and their message is reported instead of being
    // thrown from the coroutine.
    val resolvedResult = runCatching {
        policyResult.data.resolve(
            PaymentSceneKey.MALL,
            setOf(PaymentMethodCode.BALANCE, PaymentMethodCode.ALIPAY_DIRECT, PaymentMethodCode.YIKE_ALIPAY),
        )
    }
    val resolved = resolvedResult.getOrElse {
        paymentPolicyFailed(it.message)
        return
    }
    // Built-in methods when the scene has no configured policy.
    val methods = if (resolved.configured) resolved.methods else listOf(
        orderPaymentMethod(PaymentMethodCode.ALIPAY_DIRECT, "支付宝支付", true),
        orderPaymentMethod(PaymentMethodCode.YIKE_ALIPAY, "在线支付", false),
        orderPaymentMethod(PaymentMethodCode.BALANCE, "余额支付", false),
    )
    val availableMethods = if (methods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
        // A missing repository or a failed projection call gives null, which is still passed to
        // the expansion.
        val yikeProjection = yikePaymentRepository?.getProjection()?.let { if (it is ApiResult.Success) it.data else null }
        methods.expandAvailableYikeChannels(PaymentSceneKey.MALL, yikeProjection)
    } else methods
    // The method flagged default is preselected, or else the first one. An empty list selects
    // nothing and shows a hint instead.
    updateState {
        it.copy(
            isLoading = false,
            paymentMethods = availableMethods,
            selectedPaymentCode = availableMethods.firstOrNull { method -> method.isDefault }?.code ?: availableMethods.firstOrNull()?.code,
            paymentHint = if (availableMethods.isEmpty()) "当前暂无可用支付方式" else null,
        )
    }
}

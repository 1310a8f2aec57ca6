/*
 * Loads the payment options for the SVIP recharge scene into the view model's state. It fetches
 * the scene policy and keeps only the direct Alipay and Yike Alipay codes. If nothing is
 * configured it uses a fixed pair instead, then expands any Yike entry against an optional
 * projection. The result is mapped to membership payment methods, a default is picked and loading
 * ends, while every failure path goes to paymentPolicyFailed.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.core.util.toSafeUserMessage
import com.garderex.userapp.domain.model.PaymentMethodCode
import com.garderex.userapp.domain.model.PaymentSceneKey
import com.garderex.userapp.domain.model.expandAvailableYikeChannels
import com.garderex.userapp.domain.model.resolve
import com.garderex.userapp.domain.repository.PaymentSceneRepository
import com.garderex.userapp.domain.repository.YikePaymentRepository

internal suspend fun MembershipViewModel.loadPaymentMethods(
    sceneRepository: PaymentSceneRepository,
    yikeRepository: YikePaymentRepository?,
) {
    when (val policyResult = sceneRepository.getPolicy()) {
        is ApiResult.Success -> {
            // An IllegalArgumentException raised anywhere in this block becomes a user message,
            // with a fixed fallback text, instead of escaping the coroutine.
            try {
                val resolved =
                    policyResult.data.resolve(
                        sceneKey = PaymentSceneKey.SVIP_RECHARGE,
                        allowedMethods =
                            setOf(
                                PaymentMethodCode.ALIPAY_DIRECT,
                                PaymentMethodCode.YIKE_ALIPAY,
                            ),
                    )
                // Built-in methods are used when the scene has no configured policy.
                var methods =
                    if (resolved.configured) {
                        resolved.methods
                    } else {
                        listOf(
                            membershipPolicy(
                                code = PaymentMethodCode.YIKE_ALIPAY,
                                displayName = "在线支付",
                                isDefault = true,
                            ),
                            membershipPolicy(
                                code = PaymentMethodCode.ALIPAY_DIRECT,
                                displayName = "支付宝支付",
                                isDefault = false,
                            ),
                        )
                    }
                // Yike channels are expanded from the projection; without a repository or a
                // successful projection the expansion runs with no projection.
                if (methods.any { it.code == PaymentMethodCode.YIKE_ALIPAY }) {
                    // A missing repository and a non-success projection result both give null
                    // here, so a projection failure never fails the whole load.
                    val projection =
                        yikeRepository?.getProjection()
                            ?.let { result -> result as? ApiResult.Success }
                            ?.data
                    methods =
                        methods.expandAvailableYikeChannels(
                            sceneKey = PaymentSceneKey.SVIP_RECHARGE,
                            projection = projection,
                        )
                }

                // Codes with no membership equivalent are dropped, so availableMethods can be
                // shorter than methods or even empty.
                val availableMethods =
                    methods.mapNotNull { policy -> policy.code.toMembershipPaymentMethod() }
                // Only the first policy flagged isDefault counts, and if its code does not map
                // there is no default.
                val defaultMethod =
                    methods
                        .firstOrNull { policy -> policy.isDefault }
                        ?.code
                        ?.toMembershipPaymentMethod()
                // The selection order is the default if it is still available, else the first
                // available method, else the previous paymentMethod. For example, with available
                // [A, B] and default B, B is chosen. With nothing available, the old value stays
                // and errorMessage tells the user.
                updateState {
                    copy(
                        paymentMethods = availableMethods,
                        paymentMethod =
                            defaultMethod?.takeIf { method -> method in availableMethods }
                                ?: availableMethods.firstOrNull()
                                ?: paymentMethod,
                        paymentPolicyLoading = false,
                        paymentPolicyError = if (availableMethods.isEmpty()) "当前暂无可用支付方式" else null,
                    )
                }
            } catch (exception: IllegalArgumentException) {
                paymentPolicyFailed(
                    exception.message.toSafeUserMessage("支付方式加载失败，请稍后重试"),
                )
            }
        }
        is ApiResult.Error ->
            paymentPolicyFailed(policyResult.message)
        else ->
            paymentPolicyFailed("支付方式加载失败，请重试")
    }
}

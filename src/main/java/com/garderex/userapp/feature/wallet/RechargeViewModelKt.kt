/*
 * Maps recharge methods to Yike payment methods and polls a Yike recharge order after the cashier
 * flow. Each fetched order is stored in view-model state. Polling stops at the first credited,
 * failed or manual-review status, and otherwise ends with a pending message via failYikeSubmit.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.YikePaymentMethod

import kotlinx.coroutines.delay

/**
 * Returns null for every method that does not go through the Yike cashier.
 */
internal fun RechargeMethod.toYikePaymentMethodOrNull(): YikePaymentMethod? {
    return when (this) {
        RechargeMethod.YIKE_ALIPAY -> YikePaymentMethod.ALIPAY
        RechargeMethod.YIKE_WECHAT -> YikePaymentMethod.WECHAT
        else -> null
    }
}

private fun RechargeMethod.requiresTransferAccount(): Boolean {
    return this == RechargeMethod.ALIPAY_TRANSFER || this == RechargeMethod.BANK_TRANSFER
}

// Polls the recharge order until it is credited, rejected or the attempts run out.
internal suspend fun RechargeViewModel.pollYikeRechargeOrder(
    launchFailed: Boolean,
    rechargeOrderNo: String
) {
    // A failed launch gets a single query. Otherwise there are eight tries spaced 1500 ms apart,
    // which is seven delays or about 10.5 s of waiting.
    val attempts = if (launchFailed) 1 else 8
    val pendingMessage = if (launchFailed) {
        "收银台打开失败，充值结果尚未确认，请稍后查询"
    } else {
        "充值结果未确认，请稍后查看余额"
    }

    repeat(attempts) { index ->
        when (val result = yikePaymentRepository.queryRechargeOrder(rechargeOrderNo)) {
            is ApiResult.Success -> {
                updateState {
                    copy(pendingYikeOrder = result.data)
                }
                if (result.data.isCredited) {
                    completeYikeRecharge()
                    return
                }
                if (result.data.creditStatus == "FAILED") {
                    failYikeSubmit("充值入账失败，请联系客服处理")
                    return
                }
                if (result.data.creditStatus == "MANUAL_REVIEW") {
                    failYikeSubmit("充值待人工处理，请稍后查看余额")
                    return
                }
            }

            is ApiResult.Error -> {
                // Errors are ignored until the last attempt. After a failed launch, even that last
                // error falls through to the pending message.
                if (index == attempts - 1 && !launchFailed) {
                    failYikeSubmit(result.message)
                    return
                }
            }
            else -> Unit
        }
        // No delay follows the final attempt, so the pending message appears right after it.
        if (index + 1 < attempts) {
            delay(1500)
        }
    }

    failYikeSubmit(pendingMessage)
}

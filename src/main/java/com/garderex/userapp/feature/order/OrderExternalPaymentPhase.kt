/*
 * Whether an external payment awaits the platform or backend confirmation.
 */
package com.garderex.userapp.feature.order

/**
 * 外跳支付后的等待与确认阶段。
 */
enum class OrderExternalPaymentPhase {
    AWAITING_PLATFORM,
    CONFIRMING_BACKEND,
}

/*
 * Screen state for one postal deposit report: the step, details, media and total weight default
 * from the order, while the popup, payment method, submit and preview fields track the UI.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GoldBalanceDetail
import com.garderex.userapp.domain.model.PostalDepositOrder
import com.garderex.userapp.domain.model.postalDepositReportStepIndex

data class StoreGoldReportState(
    val order: PostalDepositOrder,
    val stepIndex: Int = postalDepositReportStepIndex(order.status),
    val detectionDetails: List<GoldBalanceDetail> = order.goldBalances,
    val detectionImages: List<String> = order.inspectionImages,
    val detectionVideos: List<String> = order.inspectionVideos,
    val totalDiscountedWeight: Double = order.goldBalances.sumOf { it.discountedWeight },
    val showPaymentPopup: Boolean = false,
    val paymentMethod: PostalReportPaymentMethod = PostalReportPaymentMethod.ALIPAY,
    val isSubmitting: Boolean = false,
    val previewImages: List<String>? = null,
    val previewImageIndex: Int = 0,
) : UiState

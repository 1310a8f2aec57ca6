/*
 * Display state of the payment result screen, with every shown value held as a ready-made string.
 * The defaults start in loading with placeholder texts, isSuccess set to true and both liveReport
 * flags false.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiState

data class PaymentResultState(
    val loading: Boolean = true,
    val orderNo: String = "",
    val createTime: String = "-",
    val payMethod: String = "余料支付",
    val payAmount: String = "¥0.00",
    val isSuccess: Boolean = true,
    val failReason: String = "",
    val mallType: Int = 0,
    val liveReportPending: Boolean = false,
    val liveReportFailed: Boolean = false
) : UiState

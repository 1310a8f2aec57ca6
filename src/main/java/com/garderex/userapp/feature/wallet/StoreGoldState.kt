/*
 * Holds the immutable state of the gold-storing screen. It keeps one set of inputs and agreement
 * flags for the mail flow and a parallel non-logistics set. It also holds the agreement and rule
 * texts, popup visibility flags and progress flags. As a data class with only vals, it is changed
 * by making a copy with new values.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiState

/**
 * Every field has a default, so StoreGoldState() is a complete starting state: tab 0, all text
 * empty, and isLoading already true. Weights are kept as strings, exactly as entered.
 */
data class StoreGoldState(
    val tab: Int = 0,
    val mailerName: String = "",
    val mailerPhone: String = "",
    val mailingAddress: String = "",
    val goldRecyclePrice: Double = 0.0,
    val expressNo: String = "",
    val scanningExpressNo: Boolean = false,
    val auWeight: String = "",
    val kauWeight: String = "",
    val ptWeight: String = "",
    val agWeight: String = "",
    val mailImages: List<String> = emptyList(),
    val mailAgreed: Boolean = false,
    val mailAntiFraudAgreed: Boolean = false,
    val nonLogisticsWeight: String = "",
    val taobaoOrderNo: String = "",
    val nonLogisticsImages: List<String> = emptyList(),
    val nonLogisticsAgreed: Boolean = false,
    val nonLogisticsAntiFraudAgreed: Boolean = false,
    val mailAgreementContent: String = "",
    val saveGoldAgreementContent: String = "",
    val antiFraudAgreementContent: String = "",
    val rulesContent: String = "",
    val noticeContent: String = "",
    val showMailAgreement: Boolean = false,
    val showSaveGoldAgreement: Boolean = false,
    val showAntiFraudAgreement: Boolean = false,
    val antiFraudAgreementForMail: Boolean = true,
    val rulesReadRequired: Boolean = false,
    val showRulesPopup: Boolean = false,
    val showNoticePopup: Boolean = false,
    val uploading: Boolean = false,
    val submitting: Boolean = false,
    val isLoading: Boolean = true,
) : UiState

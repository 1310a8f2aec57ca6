/*
 * Holds the whole recharge screen as one immutable UiState value, so any change means building a
 * new instance. It groups loading flags, the chosen method and account, the typed amount,
 * agreement and anti-fraud consent, and separate request-id and pending-order slots for the direct
 * Alipay and Yike flows.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.DirectAlipayRechargeOrder
import com.garderex.userapp.domain.model.RechargeAccount
import com.garderex.userapp.domain.model.RechargeMethod
import com.garderex.userapp.domain.model.YikeRechargeOrder

/**
 * Defaults describe the screen before anything loads: balance shown as "--", step 0, Alipay
 * transfer preselected, no accounts, and a minimum of 10000 fen, which is 100 yuan. The amount
 * stays as raw text, so any parsing happens outside this class.
 */
data class RechargeState(
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val balanceYuan: String = "--",
    val step: Int = 0,
    val method: RechargeMethod = RechargeMethod.ALIPAY_TRANSFER,
    val availableMethods: List<RechargeMethod> = emptyList(),
    val policyConfigured: Boolean = false,
    val alipayAccounts: List<RechargeAccount> = emptyList(),
    val bankAccounts: List<RechargeAccount> = emptyList(),
    val selectedAccount: RechargeAccount? = null,
    val minimumAmount: Money = Money.ofFen(10000L),
    val amount: String = "",
    val orderNo: String = "",
    val voucherUrl: String = "",
    val isUploading: Boolean = false,
    val agreed: Boolean = false,
    val agreementContent: String = "",
    val antiFraudContent: String = "",
    val antiFraudAgreed: Boolean = false,
    val alipayGuide: String = "",
    val bankGuide: String = "",
    val directAlipayEnabled: Boolean = false,
    val directAlipayFeeRatePercent: Double = 0.0,
    val yikeAlipayFeeRatePercent: String? = null,
    val yikeWechatFeeRatePercent: String? = null,
    val directClientRequestId: String = "",
    val pendingDirectOrder: DirectAlipayRechargeOrder? = null,
    val feeConfirmationOrder: DirectAlipayRechargeOrder? = null,
    val yikeClientRequestId: String = "",
    val pendingYikeOrder: YikeRechargeOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val showAgreement: Boolean = false,
    val showAntiFraudAgreement: Boolean = false,
    val isSubmitting: Boolean = false,
    val error: String? = null
) : UiState

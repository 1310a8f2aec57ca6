package com.garderex.userapp.feature.voucher

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.YikePaymentChannel
import com.garderex.userapp.domain.model.YikePaymentMethod

/** 凭证页面 UI 状态。 */
data class VoucherState(
    // ── 锁价跟单信息 ──────────────────────────────────────────────────────────────────────────
    val lockOrderNo: String = "",
    val metalType: Int = 1,
    val lockPriceYuan: String = "",
    val expireAtMs: Long = 0L,
    val expireTimeDisplay: String = "",
    val fromMaterialTopUp: Boolean = false,

    // ── 锁价准备阶段 UI 标志 ──────────────────────────────────────────────────────────────────
    val countdownDisplay: String = "00:00:00",
    val isExpired: Boolean = false,
    val isLoadingAccounts: Boolean = false,
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val selectedPaymentMode: String = "",
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val yikeChannels: List<YikePaymentChannel> = emptyList(),
    val selectedYikePaymentMethod: YikePaymentMethod? = null,

    // ── 凭证阶段 UI 状态 ──────────────────────────────────────────────────────────────────────
    val alipay: TransferAccount? = null,
    val bankCard: TransferAccount? = null,
    val selectedAccountIsBank: Boolean = false,         // 当前展示银行卡还是支付宝
    val transferOrderNo: String = "",
    val transferAmount: String = "",
    val screenshotUrl: String? = null,
    val uploading: Boolean = false,
    val agreementChecked: Boolean = false,
    val showAgreementSheet: Boolean = false,
    val agreementContent: String = "",
    val agreementCode: String = "",
    val agreementTitle: String = "",
    val isSubmitting: Boolean = false,
    val balanceClientRequestId: String = "",
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val yikeConfirmReady: Boolean = false,
    val yikeConfirming: Boolean = false,
    // ── 共用 ─────────────────────────────────────────────────────────────────────────────────
    val submitError: String? = null,
    val isSubmitted: Boolean = false,
) : UiState {
    /** 可用收款账户数量（支付宝、银行卡中非空的个数）。 */
    val availableTypeCount: Int get() = listOfNotNull(alipay, bankCard).size

    /** 当前展示的收款账户。 */
    val currentAccount: TransferAccount? get() = if (selectedAccountIsBank) bankCard else alipay
}

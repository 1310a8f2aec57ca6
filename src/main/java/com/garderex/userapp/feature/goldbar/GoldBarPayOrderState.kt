/*
 * Immutable UI state for paying a gold bar order: loaded order detail, delivery and pickup
 * choices, payment policy, agreement and signing flags, transfer vouchers, and wallet password
 * prompts. Updates replace the whole value through the data class copy, so readers always see one
 * consistent snapshot. The derived properties below have no backing fields and are recomputed on
 * every read from the current fields, so they never go stale. Freight, fee totals, the footer
 * total and the balance check all depend on deliveryType, selectedPayType, fixedPayAmount and the
 * integral state together.
 */
package com.garderex.userapp.feature.goldbar

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.GoldBarOrderDetail
import com.garderex.userapp.domain.model.GoldBarTransferInfo
import com.garderex.userapp.domain.model.PaymentMethodPolicy
import com.garderex.userapp.domain.model.TransferAccount
import com.garderex.userapp.domain.model.YikeBusinessOrder
import com.garderex.userapp.domain.model.toYikePaymentMethodOrNull
import com.garderex.userapp.domain.model.restrictedGoldBarDeliveryMinimum
import com.garderex.userapp.domain.model.formatGoldBarDeliveryMinimum
import com.garderex.userapp.feature.order.IntegralDeductionState

/**
 * Defaults describe the state before loading: loading is true, deliveryType is 3, the pay type is
 * "transfer", and no payment policy is configured.
 */
data class GoldBarPayOrderState(
    val detail: GoldBarOrderDetail? = null,
    val loading: Boolean = true,
    val error: String? = null,

    /** 底部进度条当前位置。*/
    val currentStep: Int = 1,
    val deliveryType: Int = 3,
    val depositOnly: Boolean = false,
    val deliveryMinimumWeights: Map<Int, Double>? = null,
    val countdownText: String = "00:00:00",
    val countdownExpired: Boolean = false,
    val address: Address? = null,
    val courierList: List<CourierOption> = DEFAULT_COURIER_LIST,
    val courierIndex: Int = DEFAULT_COURIER_INDEX,

    val receiverName: String = "",
    val receiverPhone: String = "",
    val pickupReservationDate: String = "",
    /** 上门自提门店。 */
    val pickupStoreName: String = "—",
    val pickupStoreAddress: String = "—",
    val pickupStoreHours: String = "—",
    /** 自提门店开放日列表。 */
    val pickupAvailableDates: List<String> = emptyList(),
    val pickupDatesLoaded: Boolean = false,

    /** 黄金余额，供存料选择判断 */
    val currentMetalBalance: Double = 0.0,
    /** 当前选中支付方式，如 yue / transfer */
    val selectedPayType: String = "transfer",
    /** 线上支付是否开启 */
    val onlinePaymentIsOpen: Boolean = false,
    val directPayCode: String = "",
    /** 钱包（余额）支付开关 */
    val balancePayEnabled: Boolean = false,
    val paymentPolicyConfigured: Boolean = false,
    val paymentMethods: List<PaymentMethodPolicy> = emptyList(),
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    /** 待支付的乙客线上支付订单。*/
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val userBalance: Double = 0.0,
    val userIntegral: Int = 0,
    val isSvip: Boolean = false,
    val buyGoldAuditTips: String = "",
    /** 实名认证状态 */
    val realNameVerified: Boolean = false,
    val agreedAgreement: Boolean = false,

    /** 协议标题 */
    val agreementTitle: String = "买金协议",
    /** 合同编码 */
    val agreementCode: String = "",
    /** e签宝用户协议ID */
    val eSignAgreementId: Long? = null,
    val agreementConfigError: String? = null,
    val eSignChecking: Boolean = false,
    val eSignStarting: Boolean = false,
    val eSignCompleted: Boolean = false,
    val agreementBlocked: Boolean = false,
    val signingPending: Boolean = false,
    val agreementRetry: Boolean = false,
    val showAgreementSheet: Boolean = false,
    val agreementHtml: String = "",
    val agreementLoading: Boolean = false,

    val showAntiFraudSheet: Boolean = false,
    val antiFraudHtml: String = "",
    val antiFraudLoading: Boolean = false,

    val showSubmitGuideSheet: Boolean = false,
    val submitGuideHtml: String = "",
    val submitGuideLoading: Boolean = false,

    val transferInfo: GoldBarTransferInfo? = null,
    val transferIsBank: Boolean = false,
    /** 转账关联单号 */
    val transferOrderNo: String = "",
    /** 转账凭证图片 */
    val voucherImages: List<VoucherImage> = emptyList(),
    val uploading: Boolean = false,

    val submitting: Boolean = false,
    val pricePreviewLoading: Boolean = false,
    val pricePreviewReady: Boolean = false,
    val integral: IntegralDeductionState = IntegralDeductionState(),
    /** 余额不足弹窗 */
    val showBalanceInsufficientDialog: Boolean = false,
    /** 支付密码弹窗 */
    val showPayPasswordSheet: Boolean = false,
    val payPasswordVerifying: Boolean = false,
    val payPasswordAttempt: Int = 0,
    val realtimeCheckout: Boolean = false,
    val fixedCheckout: Boolean = false,
    val fixedPayAmount: Double? = null,
    val quotedOnlinePayAmount: Double? = null,
) : UiState {

    // Passes empty collections when the detail or the weight map has not arrived yet, so this can
    // be read safely before loading finishes.
    val restrictedDeliveryMinimumWeight: Double
        get() = restrictedGoldBarDeliveryMinimum(
            items = detail?.items.orEmpty(),
            minimumWeights = deliveryMinimumWeights.orEmpty(),
        )

    val restrictedDeliveryMessage: String
        get() = "该规格合计克重不足${formatGoldBarDeliveryMinimum(restrictedDeliveryMinimumWeight)}g，仅支持存料加工"

    // Picks an account by transferIsBank alone, so it is null when the chosen kind is missing even
    // if the other kind exists.
    val currentAccount: TransferAccount?
        get() = if (transferIsBank) transferInfo?.bankCard else transferInfo?.alipay

    // Counts the non-null transfer accounts, from 0 to 2.
    val availableTypeCount: Int
        get() = listOfNotNull(transferInfo?.alipay, transferInfo?.bankCard).size

    // Freight is charged only when deliveryType is 1 and a price preview is ready. A missing
    // shippingFee or any other delivery type gives 0.0.
    val selectedFreight: Double
        get() = if (deliveryType == 1 && pricePreviewReady) detail?.shippingFee ?: 0.0 else 0.0

    // With a configured policy, only the policy-derived channels are shown. Without one, the
    // channels built from the three flags come first, followed by any policy channels.
    val payChannels: List<GoldBarPayChannel>
        get() = if (paymentPolicyConfigured) {
            paymentMethods.toGoldBarPayChannels(
                onlinePaymentIsOpen = onlinePaymentIsOpen,
                directPayCode = directPayCode,
                balancePayEnabled = balancePayEnabled,
            )
        } else {
            resolveGoldBarPayChannels(
                onlinePaymentIsOpen = onlinePaymentIsOpen,
                directPayCode = directPayCode,
                balancePayEnabled = balancePayEnabled,
            ) + paymentMethods.toGoldBarPayChannels(
                onlinePaymentIsOpen = onlinePaymentIsOpen,
                directPayCode = directPayCode,
                balancePayEnabled = balancePayEnabled,
            )
        }

    /** 底部合计：固定金额优先，其次线上支付报价，再按支付方式计算。*/
    val footerTotalText: String
        get() = fixedPayAmount?.let(::formatGoldBarMoney)
            ?: quotedOnlinePayAmount
                ?.takeIf { selectedPayType.toYikePaymentMethodOrNull() != null }
                ?.let(::formatGoldBarMoney)
            ?: detail?.let {
                // For "yue", the total includes any fixed amount and the confirmed integral
                // deduction, through balancePayableAfterAmount.
                if (selectedPayType == "yue") {
                    formatGoldBarMoney(balancePayableAfterAmount)
                } else {
                    // Other pay types go through computeFooterTotal, which also receives the
                    // handling fee. A null detail falls through to "0.00".
                    computeFooterTotal(it.payAmount, it.payHandlingFee, selectedPayType)
                }
            }
            ?: "0.00"

    // Uses 0.0 when no detail is loaded, so the text is still formatted money.
    val transferPayAmountText: String
        get() = formatGoldBarMoney(computeTransferPayAmount(detail?.payAmount ?: 0.0))

    val balancePayableBefore: Double
        get() = computeBalancePayableBefore(detail?.payAmount ?: 0.0)

    // A fixed pay amount overrides the computed value. The confirmed preview's payableAfter is
    // null until an integral preview has been confirmed.
    val balancePayableAfterAmount: Double
        get() = fixedPayAmount ?: computeBalancePayableAfter(
            payableBefore = balancePayableBefore,
            integralDeductionCount = integral.selectedCount,
            previewPayableAfter = integral.confirmedPreview?.payableAfter,
        )

    // This is only true for the "yue" pay type. For example, a balance of 50.0 against a payable
    // 80.0 is insufficient, but an exact match is not.
    val balanceInsufficient: Boolean
        get() = selectedPayType == "yue" && userBalance < balancePayableAfterAmount

    val balanceAmountText: String
        get() = formatGoldBarMoney(userBalance)

    val goldBarIntegralValidation: String
        get() = integral.validationMessage

    val canUseGoldBarIntegral: Boolean
        get() = integral.canUse

    /** deliveryType 为 3 时不计工费与附加费。*/
    val feeTotals: GoldBarFeeTotals
        get() {
            // Passes the order's labor and extra amounts in, with zeros when there is no detail.
            val totals = orderItemsFeeTotals(
                items = detail?.items.orEmpty(),
                fallbackWeight = detail?.totalWeight ?: 0.0,
                fallbackLabor = detail?.laborAmount ?: 0.0,
                fallbackExtra = detail?.extraFee ?: 0.0
            )
            // Keeps all other computed totals and overrides only labor4 and extra4. For types
            // other than 3, each one takes the order's own amount and falls back to the computed
            // value when that amount is null.
            return totals.copy(
                labor4 = if (deliveryType == 3) 0.0 else detail?.laborAmount ?: totals.labor4,
                extra4 = if (deliveryType != 3) detail?.extraFee ?: totals.extra4 else 0.0,
            )
        }

    // Compares the user's metal balance with weight4 from the adjusted fee totals.
    val depositSummary: DepositBalanceSummary
        get() = calcDepositBalanceSummary(currentMetalBalance, feeTotals.weight4)

    // Recomputed from deliveryType and currentStep whenever it is read.
    val progressSteps: List<GoldBarProgressStep>
        get() = resolveProgressSteps(deliveryType, currentStep, false)
}

/*
 * Holds everything the membership screen shows as one immutable UiState value: membership and user
 * data, VIP level benefits, the agreement dialog, the payment sheet with its payment policy, and a
 * pending Yike cashier order. Each section has its own loading and error fields, so one section
 * can load or fail without touching another.
 */
package com.garderex.userapp.feature.membership

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.CurrentVipLevelBenefit
import com.garderex.userapp.domain.model.Membership
import com.garderex.userapp.domain.model.User
import com.garderex.userapp.domain.model.VipLevelBenefit
import com.garderex.userapp.domain.model.YikeBusinessOrder

/**
 * The defaults describe the screen before any data arrives. A null signedToday means not yet
 * known, which differs from false. purchasePrice starts as "199", and paymentMethods lists only
 * ALIPAY, which is also the selected method.
 */
data class MembershipState(
    val membership: Membership? = null,
    val user: User? = null,
    val signedToday: Boolean? = null,
    val currentVipBenefit: CurrentVipLevelBenefit? = null,
    val vipLevelBenefits: List<VipLevelBenefit> = emptyList(),
    val isVipLevelBenefitsLoading: Boolean = false,
    val vipLevelBenefitsError: String? = null,
    val isActive: Boolean = false,
    val isStale: Boolean = false,
    val isLoading: Boolean = false,
    val purchasePrice: String = "199",
    val showRenewPage: Boolean = false,
    val showAgreement: Boolean = false,
    val agreementType: MembershipAgreementType = MembershipAgreementType.SERVICE,
    val agreementContent: String = "",
    val agreementLoading: Boolean = false,
    val agreementError: String? = null,
    val showPaymentSheet: Boolean = false,
    val paymentMethods: List<MembershipPaymentMethod> = listOf(MembershipPaymentMethod.ALIPAY),
    val paymentMethod: MembershipPaymentMethod = MembershipPaymentMethod.ALIPAY,
    val paymentPolicyLoading: Boolean = false,
    val paymentPolicyError: String? = null,
    val pendingYikeOrder: YikeBusinessOrder? = null,
    val awaitingYikeCashierReturn: Boolean = false,
    val yikeCashierWentBackground: Boolean = false,
    val isPaying: Boolean = false,
    val error: String? = null,
) : UiState

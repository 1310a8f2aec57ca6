package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.data.remote.dto.RechargeRecordDto
import com.garderex.userapp.data.remote.dto.WithdrawRecordDto
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.domain.model.WalletBalance

/**
 * 提现页状态，UI 仅 read-only 消费。
 */
data class WalletState(
    val balance: WalletBalance? = null,
    val accounts: List<UserAccount> = emptyList(),

    // 提现表单
    val selectedAccount: UserAccount? = null,
    val withdrawAmount: String = "",
    val fee: Money? = null,
    val received: Money? = null,
    val feeRateBps: Long = 0L,
    val isVerified: Boolean = false,
    val agreed: Boolean = false,
    val agreementContent: String = "",
    val tipsContent: String = "",
    val coupons: List<Coupon> = emptyList(),
    val selectedCoupon: Coupon? = null,

    // BottomSheet / Dialog / Agreement
    val showAccountPicker: Boolean = false,
    val showCouponPicker: Boolean = false,
    val showAgreement: Boolean = false,
    val showConfirmation: Boolean = false,

    // 列表
    val withdrawRecords: List<WithdrawRecordDto> = emptyList(),
    val rechargeRecords: List<RechargeRecordDto> = emptyList(),

    // 通用
    val isLoading: Boolean = false,
    val isWithdrawing: Boolean = false,
    val error: String? = null,
) : UiState

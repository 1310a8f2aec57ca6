/*
 * Holds the group-buy deposit screen as one immutable UiState value. Its defaults describe a
 * screen with no detail loaded, quantity 1, balance payment, and no dialog or payment in progress.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.GroupBuyProductDetail

data class GroupBuyDepositState(
    val detail: GroupBuyProductDetail? = null,
    val selectedSpecId: String = "",
    val purchaseQuantity: Int = 1,
    val pinkOrderId: String = "",
    val balanceFen: Long = 0,
    val paymentMethod: GroupBuyPayMethod = GroupBuyPayMethod.BALANCE,
    val agreementChecked: Boolean = false,
    val agreementHtml: String = "",
    val showAgreement: Boolean = false,
    val showPassword: Boolean = false,
    val loading: Boolean = false,
    val paying: Boolean = false,
    val paymentCompleted: Boolean = false,
) : UiState

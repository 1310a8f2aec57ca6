/*
 * Holds the immutable state of the group-buy final payment screen: the loaded order, the
 * addresses, the express and payment choices, and the sheet and dialog flags, plus values derived
 * again on every read.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiState
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.feature.materialtopup.MaterialTopUpConfirmation

data class GroupBuyFinalPaymentState(
    val order: GroupBuyOrder? = null,
    val addresses: List<Address> = emptyList(),
    val selectedAddressId: Long = 0L,
    val selectedExpress: GroupBuyExpressOption? = null,
    val paymentMethod: GroupBuyPayMethod = GroupBuyPayMethod.BALANCE,
    val balanceFen: Long = 0L,
    val agreementChecked: Boolean = false,
    val agreementHtml: String = "",
    val showAgreement: Boolean = false,
    val showAddressSheet: Boolean = false,
    val showExpressSheet: Boolean = false,
    val showPassword: Boolean = false,
    val showWeights: Boolean = false,
    val loading: Boolean = false,
    val paying: Boolean = false,
    val showTopUpConfirm: Boolean = false,
    val topUpConfirmation: MaterialTopUpConfirmation? = null,
    val toppingUp: Boolean = false
) : UiState {
    val selectedAddress: Address? get() = addresses.firstOrNull { it.id == selectedAddressId }
    /**
     * Falls back to "0.00" when the order or totalPrice is missing or blank.
     */
    val payableYuan: String get() = order?.pink?.totalPrice?.ifBlank { "0.00" } ?: "0.00"
    /**
     * Text that fails to parse counts as 0.0, so required "2.5" with stock "1" gives true, while
     * an empty required weight gives false.
     */
    val materialInsufficient: Boolean get() {
        val required = order?.pink?.actualWeight?.toDoubleOrNull() ?: 0.0
        val stock = order?.residualWeight?.toDoubleOrNull() ?: 0.0
        return required > 0.0 && stock < required
    }
}

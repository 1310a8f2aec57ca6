/*
 * Lists the one-off effects a group-buy flow can emit: messages, login and identity prompts,
 * quantity and payment steps, and going back.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEffect
import com.garderex.userapp.domain.model.GroupBuyV1Payment

sealed interface GroupBuyV1Effect : UiEffect {
    data class Message(val text: String) : GroupBuyV1Effect
    data object Login : GroupBuyV1Effect
    data object IdentityVerification : GroupBuyV1Effect
    data object ShowQuantity : GroupBuyV1Effect
    data object SubmitPayment : GroupBuyV1Effect
    /**
     * Carries the payment data to open.
     */
    data class OpenPayment(val payment: GroupBuyV1Payment) : GroupBuyV1Effect
    data object RequestPayPassword : GroupBuyV1Effect
    data object Back : GroupBuyV1Effect
}

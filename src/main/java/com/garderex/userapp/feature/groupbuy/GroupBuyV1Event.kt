/*
 * Defines the closed set of UI events a group-buy screen can raise, each carried as a UiEvent.
 * Variants that need input are data classes holding that input; the rest are singletons with no
 * payload. Because the interface is sealed, a `when` over it can be checked for exhaustiveness, so
 * adding a variant forces every such handler to cover it.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.GroupBuyV1Selection

sealed interface GroupBuyV1Event : UiEvent {
    /**
     * Both identifiers are nullable, so an Open may name an activity, an order, both or neither;
     * checkout is false unless the caller passes it.
     */
    data class Open(
        val activityId: Long?,
        val orderNo: String?,
        val showOrders: Boolean,
        val checkout: Boolean = false
    ) : GroupBuyV1Event
    data class ActivityTab(val tab: String) : GroupBuyV1Event
    data class OpenAgreement(val kind: String) : GroupBuyV1Event
    data class Select(val value: GroupBuyV1Selection) : GroupBuyV1Event
    data class Quantity(val value: Int) : GroupBuyV1Event
    data class Confirm(val action: String) : GroupBuyV1Event
    data class IdentityPrompt(val navigate: Boolean) : GroupBuyV1Event
    data class SelectAddress(val id: Long) : GroupBuyV1Event
    data class Query(val close: Boolean = false) : GroupBuyV1Event
    /**
     * Unlike Open, this variant needs a non-null order number; checkout again defaults to false.
     */
    data class Order(val no: String, val checkout: Boolean = false) : GroupBuyV1Event
    data class Orders(val status: String = "") : GroupBuyV1Event
    data class Pay(val password: String = "") : GroupBuyV1Event
    data class ChangeQuantity(val value: Int) : GroupBuyV1Event
    data class ExitText(val value: String) : GroupBuyV1Event

    /**
     * Data objects carry no state, so every use is the same instance and compares equal by
     * identity.
     */
    data object PullRefresh : GroupBuyV1Event
    data object Preview : GroupBuyV1Event
    data object Refresh : GroupBuyV1Event
    data object Fulfillment : GroupBuyV1Event
    data object EditFulfillment : GroupBuyV1Event
    data object LoadPickupDates : GroupBuyV1Event
    data object LoadShippingOptions : GroupBuyV1Event
    data object NextStep : GroupBuyV1Event
    data object Checkout : GroupBuyV1Event
    data object AcceptAgreement : GroupBuyV1Event
    data object ToggleAgreement : GroupBuyV1Event
    data object PreparePay : GroupBuyV1Event
    data object StartSign : GroupBuyV1Event
    data object ExitTick : GroupBuyV1Event
    data object CloseTracking : GroupBuyV1Event
    data object OpenTracking : GroupBuyV1Event
    data object PreviousStep : GroupBuyV1Event
    data object PrepareJoin : GroupBuyV1Event
    data object Join : GroupBuyV1Event
    data object More : GroupBuyV1Event
    data object Execute : GroupBuyV1Event
    data object ResumePayment : GroupBuyV1Event
    data object Foreground : GroupBuyV1Event
    data object Back : GroupBuyV1Event
    /**
     * Takes a non-null activity id, unlike the nullable one in Open.
     */
    data class Activity(val id: Long) : GroupBuyV1Event
}

/*
 * Defines the closed set of secondary screens the app can navigate to, each carrying the arguments
 * that screen needs. Screens without arguments are singleton objects, and screens tied to a record
 * are data classes compared by value. Because the interface is sealed, a `when` over it must cover
 * every case.
 */
package com.garderex.userapp.navigation

sealed interface SecondaryRoute {
    data object IconCatalog : SecondaryRoute
    data object IdentityVerification : SecondaryRoute
    data object GoldBoard : SecondaryRoute
    data class GoldBarOrderDetail(val orderNo: String) : SecondaryRoute
    data class GroupChat(val groupId: String, val name: String, val avatarUrl: String?) : SecondaryRoute
    data class GroupSettings(val groupId: String) : SecondaryRoute
    data class GroupApproval(val groupId: String, val applicantUserId: Long, val applicantName: String) : SecondaryRoute
    data object GroupBuy : SecondaryRoute
    /**
     * selectedAddressId defaults to null, so callers that have no chosen address can leave it out.
     */
    data class GroupBuyDetail(
        val activityId: Long,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data class GroupBuyDeposit(
        val activityId: Long,
        val pinkOrderId: String,
        val quantity: Int,
        val attrValueId: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data object GroupBuyOrders : SecondaryRoute
    data class GroupBuyOrderDetail(
        val orderId: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
    data class GroupBuyPayment(
        val orderNo: String,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute
}

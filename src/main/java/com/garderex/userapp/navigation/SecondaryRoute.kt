/*
 * Lists the secondary destinations a user can navigate to as one sealed type, so a `when` over it
 * can be exhaustive. Screens without arguments are singleton objects, and screens with arguments
 * are data classes compared by value.
 */
package com.garderex.userapp.navigation

sealed interface SecondaryRoute {
    data object Abacus : SecondaryRoute
    data object AutoTrade : SecondaryRoute
    data object AutoSell : SecondaryRoute

    data object ChangePassword : SecondaryRoute
    data object Brand : SecondaryRoute
    data object About : SecondaryRoute
    /**
     * Every argument defaults to zero, so `Cart()` equals `Cart(0, 0L, 0L)`.
     */
    data class Cart(
        val initialTab: Int = 0,
        val liveRoomId: Long = 0L,
        val liveSessionId: Long = 0L,
    ) : SecondaryRoute

    data class AddressList(val selectMode: Boolean) : SecondaryRoute
    data class ArticleSearch(val initialTab: String? = null) : SecondaryRoute
    data object ArticleDraft : SecondaryRoute
    data class ArticleDetail(val articleId: Long) : SecondaryRoute
    data class ArticleCreate(val articleId: Long) : SecondaryRoute
    data object BlockedUsers : SecondaryRoute
    data class AfterSaleList(val mallType: Int) : SecondaryRoute
    data class AfterSaleApply(val orderNo: String) : SecondaryRoute
    data object BeiMall : SecondaryRoute
    data class BeiMallDetail(val productId: Long) : SecondaryRoute
    data object BeiMallOrder : SecondaryRoute
    data object BeiMallDeductionRecords : SecondaryRoute
    data object BeiMallTasks : SecondaryRoute
    data object CardManage : SecondaryRoute
    data object CapabilityTest : SecondaryRoute
    /**
     * A null `accountId` is a separate, valid value from any id.
     */
    data class CardEditor(val accountId: Long?) : SecondaryRoute

    /**
     * It declares no members, but its presence lets extension functions be called as
     * `SecondaryRoute.name()`.
     */
    companion object
}

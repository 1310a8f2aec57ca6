/*
 * Lists every secondary-screen destination as one sealed interface, so a `when` over a
 * SecondaryRoute can be checked for exhaustiveness. Screens without input are data objects.
 * Screens that need input carry it as data class properties, which gives them value equality.
 */
package com.garderex.userapp.navigation

import com.garderex.userapp.feature.share.ProductShareData

/**
 * Route objects and data classes for the secondary screens.
 */
sealed interface SecondaryRoute {
    data object PerformanceDiagnostics : SecondaryRoute
    data object ProductList : SecondaryRoute
    data object Ranking : SecondaryRoute
    data object Recommender : SecondaryRoute
    data class ProductReviews(val productId: Long) : SecondaryRoute
    /**
     * Only rating has a default, so callers must pass the other five fields, and an omitted rating
     * arrives as 0.
     */
    data class PublishReview(
        val orderNo: String,
        val productId: Long,
        val name: String,
        val image: String,
        val sku: String,
        val rating: Int = 0,
    ) : SecondaryRoute

    data object SellMetal : SecondaryRoute
    data object Settings : SecondaryRoute
    data class ShareGroupLink(val groupId: String) : SecondaryRoute
    data object StockRecords : SecondaryRoute
    data object StoreGold : SecondaryRoute
    /**
     * Both flags default to false, so Order() equals Order(false, false).
     */
    data class Order(val openFlashSale: Boolean = false, val openFactory: Boolean = false) : SecondaryRoute
    data object Profile : SecondaryRoute
    data class RefundAfterSaleDetail(val orderNo: String) : SecondaryRoute
    data object Purchasing : SecondaryRoute
    data object Recharge : SecondaryRoute
    data object PrivacyPolicy : SecondaryRoute
    data object MyGroups : SecondaryRoute
    /**
     * avatarUrl accepts null but has no default, so every caller must pass it explicitly.
     */
    data class PrivateChat(
        val userId: Long,
        val nickname: String,
        val avatarUrl: String?,
    ) : SecondaryRoute

    /**
     * Equality of this route depends on ProductShareData's own equals.
     */
    data class ProductShare(
        val data: ProductShareData,
    ) : SecondaryRoute
}

/*
 * Sealed set of home banner targets: a page route, product id, channel section, or Mine.
 */
package com.garderex.userapp.navigation

sealed interface HomeBannerDestination {
    data class Page(val route: String) : HomeBannerDestination
    data class Product(val productId: Long) : HomeBannerDestination
    data class Channel(val section: Int) : HomeBannerDestination
    data object Mine : HomeBannerDestination
}

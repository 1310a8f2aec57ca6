/*
 * Result of resolving a banner tap: no action, invalid link, home, live list, or a route.
 */
package com.garderex.userapp.navigation

sealed interface BannerDestination {
    data object None : BannerDestination

    data object Invalid : BannerDestination

    data object Home : BannerDestination

    data object LiveList : BannerDestination

    data class Page(val route: String) : BannerDestination
}

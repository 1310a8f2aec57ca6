/*
 * Maps each landing target to a home section index and carries it through a route string.
 */
package com.garderex.userapp.feature.main

/** Home section to land on; can be encoded into and parsed back from a pending auth route. */
enum class MainLandingRequest(val homeSection: Int) {
    HOME(0),
    SHOPPING(1),
    LIVE(2),
    FLASH_SALE(3),
    CUSTOM(4);

    /**
     * For example, LIVE gives pending_main_landing/2.
     */
    fun pendingAuthRoute(): String = "$PENDING_AUTH_ROUTE_PREFIX$homeSection"

    companion object {
        private const val PENDING_AUTH_ROUTE_PREFIX = "pending_main_landing/"

        fun fromPendingAuthRoute(route: String?): MainLandingRequest? {
            if (route == null || !route.startsWith(PENDING_AUTH_ROUTE_PREFIX)) return null
            // A non-numeric suffix, or an unknown index such as 9, returns null instead of a
            // default.
            val section = route.removePrefix(PENDING_AUTH_ROUTE_PREFIX).toIntOrNull() ?: return null
            return entries.firstOrNull { it.homeSection == section }
        }
    }
}

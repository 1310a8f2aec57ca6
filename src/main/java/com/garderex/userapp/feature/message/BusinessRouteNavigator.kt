/*
 * A route handler that forwards the route string unchanged to onNavigateBusiness.
 */
package com.garderex.userapp.feature.message

private class BusinessRouteNavigator(
    private val onNavigateBusiness: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(route: String) {
        onNavigateBusiness(route)
    }
}

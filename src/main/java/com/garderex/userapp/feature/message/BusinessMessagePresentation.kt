/*
 * Display data for one business message, with an optional action, route and navigation target.
 */
package com.garderex.userapp.feature.message

internal data class BusinessMessagePresentation(
    val title: String,
    val detail: String,
    val action: String?,
    val route: String?,
    val navigation: CustomerBusinessNavigation? = null,
)

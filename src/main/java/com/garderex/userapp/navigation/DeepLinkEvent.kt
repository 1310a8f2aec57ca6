/*
 * Pairs a parsed route with the sequence id used to acknowledge it.
 */
package com.garderex.userapp.navigation

data class DeepLinkEvent(
    val id: Long,
    val route: String
)

/*
 * Holds a VIP icon, medals and an optional level; allMedals defaults to medals.
 */
package com.garderex.userapp.domain.model

data class UserPanelInfo(
    val vipIconUrl: String?,
    val medals: List<Medal>,
    val allMedals: List<Medal> = medals,
    val level: Int? = null,
)

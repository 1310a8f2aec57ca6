/*
 * Holds the data for one membership task card: its title, reward text, icon and navigation route.
 */
package com.garderex.userapp.feature.membership

import org.jetbrains.compose.resources.DrawableResource

data class MembershipTask(
    val title: String,
    val reward: String,
    val icon: DrawableResource,
    val route: String,
)

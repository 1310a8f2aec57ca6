/*
 * Pairs an icon with its click action for one quick-service entry.
 */
package com.garderex.userapp.feature.mine

import org.jetbrains.compose.resources.DrawableResource

internal data class QuickServiceItem(
    val icon: DrawableResource,
    val onClick: () -> Unit,
)

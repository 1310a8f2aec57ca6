/*
 * Holds one home service entry's label, icon and click action, plus optional icon scale and
 * vertical offset.
 */
package com.garderex.userapp.feature.home

import org.jetbrains.compose.resources.DrawableResource

internal data class HomeService(
    val label: String,
    val icon: DrawableResource,
    val onClick: () -> Unit,
    val iconScale: Float = 1f,
    val iconOffsetYDp: Float = 0f,
)

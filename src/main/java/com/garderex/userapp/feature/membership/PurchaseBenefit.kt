/*
 * Holds the title, detail text and drawable icon for one purchase benefit entry.
 */
package com.garderex.userapp.feature.membership

import org.jetbrains.compose.resources.DrawableResource

internal data class PurchaseBenefit(
    val title: String,
    val detail: String,
    val icon: DrawableResource,
)

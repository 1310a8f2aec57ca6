package com.garderex.userapp.feature.wallet

import org.jetbrains.compose.resources.DrawableResource

/**
 * Pairs a numeric metal type with its display name and icon.
 */
internal data class TransferMetal(
	val type: Int,
	val name: String,
	val icon: DrawableResource
)

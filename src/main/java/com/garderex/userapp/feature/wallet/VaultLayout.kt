/*
 * Fixed dp sizes for the vault screen, set against a 390 dp design width.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.ui.unit.dp

internal object VaultLayout {
	val DesignWidth = 390.dp
	val StatusBarHeight = 44.dp
	val NavigationHeight = 44.dp
	/**
	 * Equals 44 + 44 + 251, the status bar, navigation and header content heights.
	 */
	val HeaderHeight = 339.dp
	val HeaderContentHeight = 251.dp
	val BalanceCardHeight = 231.dp
	val MainContentHeight = 442.dp
	val TipHeight = 60.dp
	val HoldingsHeight = 174.dp
	val ServicesHeight = 128.dp
	val HoldingsGridHeight = 112.dp
	val ServiceGridHeight = 62.dp
}

/*
 * Test-tag constants that let UI tests locate the vault screen and its balance card, action
 * buttons, tip, holdings and services sections.
 */
package com.garderex.userapp.feature.wallet

internal object VaultTestTags {
	const val SCREEN = "vault_screen"
	const val BALANCE_CARD = "vault_balance_card"
	const val RECHARGE = "vault_recharge"
	const val WITHDRAW = "vault_withdraw"
	const val RECORDS = "vault_records"
	const val TIP = "vault_asset_tip"
	const val HOLDINGS = "vault_holdings"
	const val STOCK_RECORDS = "vault_stock_records"
	const val SERVICES = "vault_services"
	/**
	 * This is a prefix rather than a whole tag.
	 */
	const val SERVICE_PREFIX = "vault_service_"
}

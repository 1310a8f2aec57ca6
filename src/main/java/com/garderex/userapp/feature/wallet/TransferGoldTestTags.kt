/*
 * Holds the constant test-tag strings that UI tests use to find parts of the transfer-gold screen.
 * Each is a compile-time constant, so the same literal is shared by the screen and its tests.
 */
package com.garderex.userapp.feature.wallet

internal object TransferGoldTestTags {
	const val SCREEN = "transfer_gold_screen"
	const val CONTENT = "transfer_gold_content"
	const val FILL_ALL = "transfer_gold_fill_all"
	const val SELECTOR_CARD = "transfer_gold_selector_card"
	/**
	 * Unlike the other tags this is a prefix, not a whole tag, and it ends in an underscore so
	 * that a suffix can follow.
	 */
	const val METAL_PREFIX = "transfer_gold_metal_"
	const val RECIPIENT_CARD = "transfer_gold_recipient_card"
	const val PHONE_INPUT = "transfer_gold_phone_input"
	const val NAME_INPUT = "transfer_gold_name_input"
	const val WEIGHT_FIELD = "transfer_gold_weight_field"
	const val WEIGHT_INPUT = "transfer_gold_weight_input"
	const val AGREEMENT = "transfer_gold_agreement"
	const val FOOTER = "transfer_gold_footer"
	const val SUBMIT = "transfer_gold_submit"
}

/*
 * Fixed test tag strings for the auto-sell screen's UI nodes. UI tests use them to find the
 * screen, balance, tabs, form fields, submit button, section title and empty state.
 */
package com.garderex.userapp.feature.autosell

object AutoSellTestTags {
    const val SCREEN = "auto_sell_screen"
    const val BALANCE = "auto_sell_balance"
    const val TABS = "auto_sell_tabs"
    /**
     * This is a prefix rather than a full tag, meant to be completed for each tab.
     */
    const val TAB_PREFIX = "auto_sell_tab_"
    const val FORM = "auto_sell_form"
    const val OPERATION_FIELD = "auto_sell_operation_field"
    const val PRICE_FIELD = "auto_sell_price_field"
    const val WEIGHT_FIELD = "auto_sell_weight_field"
    const val PRICE_INPUT = "auto_sell_price_input"
    const val WEIGHT_INPUT = "auto_sell_weight_input"
    const val SUBMIT = "auto_sell_submit"
    const val SECTION_TITLE = "auto_sell_section_title"
    const val EMPTY = "auto_sell_empty"
    const val EMPTY_IMAGE = "auto_sell_empty_image"
}

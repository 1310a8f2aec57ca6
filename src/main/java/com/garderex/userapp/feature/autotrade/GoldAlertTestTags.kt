/*
 * Holds the fixed test tag strings for the gold alert form's fields, option groups, tabs, notice
 * and footer.
 */
package com.garderex.userapp.feature.autotrade

/**
 * Test tags for the gold price alert form.
 */
object GoldAlertTestTags {
    const val FORM = "gold_alert_form"
    const val METAL_FIELD = "gold_alert_metal_field"
    const val TRADE_FIELD = "gold_alert_trade_field"
    const val PRICE_FIELD = "gold_alert_price_field"
    /**
     * Ends in an underscore so that a per-option suffix can be appended.
     */
    const val DIRECTION_PREFIX = "gold_alert_direction_"
    const val METAL_PREFIX = "gold_alert_metal_"
    const val TABS = "gold_alert_tabs"
    const val NOTICE = "gold_alert_notice"
    const val FOOTER = "gold_alert_footer"
}

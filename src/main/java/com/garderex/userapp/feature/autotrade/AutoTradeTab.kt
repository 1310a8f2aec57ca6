/*
 * Names the two auto-trade tabs; AutoTradeState starts on SETTING.
 */
package com.garderex.userapp.feature.autotrade

enum class AutoTradeTab {
    SETTING,
    RECORDS,
}

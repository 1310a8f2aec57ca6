/*
 * Holds the colors used by the mine feature in one object. Some are literal opaque ARGB values,
 * and others alias AppColors so they follow the shared theme.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.ui.graphics.Color

import com.garderex.userapp.core.ui.theme.AppColors

object MineTokens {
    val PageBg = Color(0xFFF2F2F2)
    val pageBgWarm = Color(0xFFF9F7F0)
    val PanelBg = Color(0xFFFFF5D8)
    /**
     * These read AppColors once, when MineTokens is first accessed, and keep that value afterward.
     */
    val cardBg = AppColors.surface
    val textDark = AppColors.textBody
    val TextGray = AppColors.textSecondary
    val textHint = AppColors.textHint
    val TextDisabled = AppColors.textDisabled

    val statGold = Color(0xFFE4A315)
    val EditBorder = Color(0xFF5C4105)
    val EditText = Color(0xFF624706)
    val PanelDivider = Color(0xFFE6D3AF)
    val itemDivider = Color(0xFFF1F3F8)
    val themeGold = Color(0xFFF8C008)
    val logoutRed = Color(0xFFF52929)
    val logoutBg = Color(0xFFFEEAEA)
    val BadgeRed = Color(0xFFEE0A24)
    val NavGoldStart = Color(0xFFFFE99E)
    val NavGoldEnd = Color(0xFFFFE079)
}

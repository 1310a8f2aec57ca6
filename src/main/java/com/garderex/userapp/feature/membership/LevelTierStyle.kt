package com.garderex.userapp.feature.membership

import androidx.compose.ui.graphics.Color

/**
 * 等级卡头部的背景色与文字色。
 */
private data class LevelTierStyle(
    val headerColor: Color,
    val headerTextColor: Color,
)

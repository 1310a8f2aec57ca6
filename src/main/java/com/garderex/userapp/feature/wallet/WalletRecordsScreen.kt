/*
 * Holds the colors, corner shape and text styles for the wallet records and stock records pages.
 * Theme-derived values read AppColors or copy AppTypography, so they follow theme changes, while
 * the Color(0x...) literals are fixed ARGB values that ignore the theme. Private values are
 * reachable only inside this file; the internal ones are shared across the module.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography

// ── 颜色常量 ──
private val RecordsPageBg         = AppColors.background         // 页面背景
/**
 * Hard-coded colors such as this one stay the same if AppColors changes.
 */
private val RecordsGold           = Color(0xFFF8C008)             // 主金色
private val RecordsText           = AppColors.textBody            // 正文
/**
 * Internal rather than private, so other files in the module can reuse this gray.
 */
internal val RecordsGray          = AppColors.textSecondary       // 灰色
private val RecordsHint           = AppColors.textHint            // 提示
private val RecordsRed            = Color(0xFFFF4D4F)             // 红色
private val RecordsAmount         = Color(0xFFF04834)             // 金额
private val RecordsSuccess        = Color(0xFF4CAF50)             // 已确认
private val RecordsSuccessBg      = Color(0xFFF0FBF0)             // 已确认标签背景
private val RecordsPending        = AppColors.textGold            // 待确认
private val RecordsPendingBg      = Color(0xFFFFF7E0)             // 待确认标签背景
private val RecordsFailureBg      = Color(0xFFFFEDED)             // 失败标签背景
/**
 * One shape instance with a fixed 6dp radius, shared by every detail action that uses it.
 */
private val RecordsDetailActionShape = RoundedCornerShape(6.dp)

// ── 通用文字样式 ──
private val RecordsTabStyle = AppTypography.body.copy(
    fontSize = 15.sp,
    lineHeight = 18.sp,
)

/**
 * copy keeps every other attribute of sectionTitle, such as weight and color, and replaces only
 * size and line height.
 */
private val RecordsCardTitleStyle = AppTypography.sectionTitle.copy(
    fontSize = 15.sp,
    lineHeight = 18.sp,
)

/**
 * Only the line height is overridden, so the font size still comes from AppTypography.body.
 */
private val RecordsInfoStyle = AppTypography.body.copy(
    lineHeight = 17.sp,
)

private val RecordsTimeStyle = AppTypography.hint.copy(
    lineHeight = 14.sp,
)

private val RecordsBadgeStyle = AppTypography.assistLabel.copy(
    lineHeight = 13.sp,
)

/**
 * The font size comes from pageTitle; only the line height is pinned to 22sp.
 */
private val RecordsAmountStyle = AppTypography.pageTitle.copy(
    lineHeight = 22.sp,
)

private val RecordsDetailActionStyle = AppTypography.assistLabel.copy(
    lineHeight = 13.sp,
)

// ── 库存流水颜色常量 ──
private val StockRecordsPageBg        = AppColors.background      // 页面背景
private val StockRecordsCardBg        = Color.White                // #FFFFFF 卡片背景
/**
 * Internal, like StockRecordsHint, so both can be used outside this file.
 */
internal val StockRecordsText         = AppColors.textPrimary      // 主文字
internal val StockRecordsHint         = AppColors.textHint         // 提示

private val StockRecordsDivider       = Color(0xFFF0F0F0)          // 分隔线
/**
 * Taken from the theme, unlike the fixed StockRecordsDivider above it.
 */
private val StockRecordsTabDivider    = AppColors.divider          // Tab下分隔线

private val StockRecordsGold          = AppColors.actionGold       // 金色
private val StockRecordsIncrease      = Color(0xFF27AE60)          // 增加
private val StockRecordsDecrease      = Color(0xFFE84C3D)          // 减少
private val StockRecordsConfirmedBg   = Color(0xFFF0FBF0)          // 已确认标签底

// 类型标签颜色
private val StockRecordsGoldTagText      = Color(0xFFB7791F)
/**
 * Each tag tier pairs a text color with a background; silver and platinum also have a dot color,
 * gold does not.
 */
private val StockRecordsGoldTagBg        = Color(0xFFFFF8E1)
private val StockRecordsSilverTagText    = Color(0xFF667085)
private val StockRecordsSilverTagBg      = Color(0xFFF2F4F7)
private val StockRecordsSilverTagDot     = Color(0xFF98A2B3)
private val StockRecordsPlatinumTagText  = Color(0xFF4F6B78)
private val StockRecordsPlatinumTagBg    = Color(0xFFEDF4F7)
private val StockRecordsPlatinumTagDot   = Color(0xFF8FAAB7)

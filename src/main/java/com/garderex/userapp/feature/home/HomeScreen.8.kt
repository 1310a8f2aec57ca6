/*
 * Lays out a price column as three centred lines in a 60dp-wide column: a gray medium-weight
 * label, the price in bold dark text, and the fixed unit 元/克 in hint colour. The price comes in as
 * an already formatted String, so no number formatting happens here. Colours are read once from
 * AppColors into file-level aliases so every Text shares the same palette. Each Text is limited to
 * one line, so long values are cut off rather than making the column taller.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// ═══════════════════════════════════════════════════════════════════
// Start：金价折线图点位数据与布局参数定义
// ═══════════════════════════════════════════════════════════════════
private data class ChartPoint(val x: Float, val y: Float)
/**
 * LightGreen and MediumGreen are public, unlike the other aliases, so other code can reference
 * these gradient colours directly.
 */
val LightGreen = AppColors.gradientLightGreen
val MediumGreen = AppColors.gradientMediumGreen
/**
 * Text colours for PriceColumn: dark for the price, gray for the label, hint for the unit.
 */
private val TextDark = AppColors.textPrimary
private val TextGray = AppColors.textSecondary
private val TextHint = AppColors.textHint

/** 价格列：标签、价格与单位 */
@Composable
private fun PriceColumn(price: String, label: String) {
    // 使用Column垂直排列价格、标签和单位
    Column(
        // 设置列宽为60dp
        modifier = Modifier.width(60.dp),
        // 设置子元素间距为微小间距
        verticalArrangement = Arrangement.spacedBy(AppSpacing.micro),
        // 设置水平居中对齐
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 显示标签
        Text(
            text = label,
            // 设置文字颜色为灰色
            color = TextGray,
            // 设置字体粗细为中等
            fontWeight = FontWeight.Medium,
            // 设置文字样式参数
            style = AppTypography.hint,
            // 设置行高参数
            lineHeight = AppTypography.hint.lineHeight,
            maxLines = 1
        )
        // 显示价格数字
        Text(
            text = price,
            // 设置文字颜色为深色
            color = TextDark,
            // 设置字体粗细为粗体
            fontWeight = FontWeight.Bold,
            // 设置文字样式参数
            style = AppTypography.hint,
            // 设置行高参数
            lineHeight = AppTypography.hint.lineHeight,
            maxLines = 1
        )
        // 显示价格单位，固定为"元/克"
        Text(
            text = "元/克",
            // 设置文字颜色为浅色提示色
            color = TextHint,
            // 设置文字样式参数
            style = AppTypography.assistLabel,
            maxLines = 1
        )
    }
}

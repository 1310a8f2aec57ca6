/*
 * Fixed heights and paddings for the flash-sale detail blocks. Summary padding and spacing reuse
 * shared AppSpacing tokens, while the other values are literal dp sizes.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

/**
 * FlashSaleDetail 页面组件高度与内部间距常量。
 */
object FlashSaleDetailLayout {
    // ─── 主体区块高度 ───
    val HeroHeight = 375.dp
    val SaleBannerHeight = 44.dp

    // ─── SummaryCard 内部间距 ───
    val SummaryVerticalPadding = AppSpacing.relaxed
    /**
     * The summary rows use fixed heights, so a larger font or extra text in a row needs a larger
     * value here.
     */
    val SummaryPriceRowHeight = 34.dp
    val SummaryProgressRowHeight = 20.dp
    val SummaryFeeHeight = 16.dp
    val SummarySpacing = AppSpacing.medium

    // ─── SaleAttributesDisplay ───
    val AttributesHeight = 116.dp

    // ─── PurchaseFlow ───
    val PurchaseStepWidth = 72.dp
    val PurchaseStepHeight = 43.dp
    val PurchaseStepCircleSize = 24.dp
    val PurchaseFlowHeight = 75.dp

    // ─── TradingFooter ───
    val FooterHeight = 62.dp
}

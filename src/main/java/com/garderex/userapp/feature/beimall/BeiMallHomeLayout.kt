/*
 * Fixed dp sizes for the BeiMall home page, set against a 390dp design width; all are constants
 * except sectionGap, which comes from AppSpacing.
 */
package com.garderex.userapp.feature.beimall

import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppSpacing

object BeiMallHomeLayout {
    val designWidth = 390.dp
    val statusBarHeight = 44.dp
    val navigationHeight = 44.dp
    val summaryHeight = 179.dp
    val signPanelHeight = 216.dp
    val signOverlap = 40.dp
    /**
     * The sign panel overlaps the summary by 40dp, so 179 + 216 - 40 = 355dp.
     */
    val summarySectionHeight = summaryHeight + signPanelHeight - signOverlap
    val sectionGap = AppSpacing.medium
    val taskPanelHeight = 112.dp
    val categoryHeight = 53.dp
    val productCardHeight = 275.dp
    val productImageHeight = 182.dp
    val productRowsHeight = 588.dp
    val endLabelHeight = 38.dp
    val annotatedPageHeight = 1246.dp
}

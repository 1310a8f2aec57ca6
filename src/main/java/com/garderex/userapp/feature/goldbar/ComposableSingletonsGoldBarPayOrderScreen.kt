/*
 * Defines two row-scoped composable lambdas that draw the previous-month and next-month button
 * labels as gray hint text.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Held as top-level values, so every caller reuses the same lambda instance.
 */
internal val previousMonthButtonContent: @Composable RowScope.() -> Unit = { Text("上个月", color = TextGray, style = AppTypography.hint) }
internal val nextMonthButtonContent: @Composable RowScope.() -> Unit = { Text("下个月", color = TextGray, style = AppTypography.hint) }

/*
 * Builds the goods block of the flash-sale confirmation screen from a FlashSaleOrderInfo, drawing
 * one row per order line and then a right-aligned item count row, with file-private colors shared
 * by every divider and the count text.
 */
package com.garderex.userapp.feature.flashsale

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.FlashSaleOrderDetail
import com.garderex.userapp.domain.model.FlashSaleOrderInfo

private val TextGray = AppColors.textSecondary
/**
 * Color shared by the dividers between order lines and the one above the count row.
 */
private val Divider = Color(0xFFF0F0F0)

// Goods section of the flash-sale confirmation screen: title, the order lines with
// dividers between them, and the total item count row.
@Composable
private fun GoodsSection(info: FlashSaleOrderInfo) {
    Section {
        SectionTitle("商品信息")
        info.orderDetailList.forEachIndexed { idx, detail ->
            GoodsRow(detail = detail)
            // Draws dividers only between rows, so three lines get two dividers; an empty list has
            // lastIndex -1 and gets none.
            if (idx < info.orderDetailList.lastIndex) {
                HorizontalDivider(color = Divider)
            }
        }
        // 共N件商品汇总
        HorizontalDivider(color = Divider)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = AppSpacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // A positive orderProNum wins; zero or negative falls back to summing cartNum, so
            // lines with 2 and 3 show 5.
            val total = info.orderProNum.takeIf { it > 0 } ?: info.orderDetailList.sumOf { it.cartNum }
            Text(text = "共${total}件商品", color = TextGray, style = AppTypography.body)
        }
    }
}

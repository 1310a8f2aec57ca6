/*
 * Lays out the store gold report card as one vertical column: a heading and a statement, then the
 * table built from the detail list, then summary rows for postage, total weight, inspector and
 * time, then two gray hint lines. The card takes every value as a parameter and keeps no state.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldBalanceDetail

// Detail card of the store gold report: inspection confirmation, its table and its summary rows.
@Composable
private fun ReportDetailCard(
    details: List<GoldBalanceDetail>,
    postage: String,
    totalWeight: Double,
    inspectorNickname: String,
    inspectionTime: String
) {
    // Clipping before the background makes the card color follow the rounded shape, and padding
    // comes last so that it insets the content inside that colored area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(wCardBg)
            .padding(AppSpacing.small)
    ) {
        Text("合后检测确认单", color = wTextDark, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle)
        Spacer(Modifier.height(AppSpacing.small))
        Text("根据双方认可的检测内容及要求进行认定，为客户合后检测认定结果如下：", color = wTextDark, style = AppTypography.body)
        Spacer(Modifier.height(AppSpacing.small))
        ReportTable(details)
        Spacer(Modifier.height(AppSpacing.small))
        // Postage is shown as passed, with only the unit appended. Each row passes its own
        // identifier string.
        ReportSummaryRow("快递费用", "${postage}元", true, "store_gold_report_postage")
        ReportSummaryRow("总计", "${fmt3(totalWeight)}g", true, "store_gold_report_total")
        // A blank or whitespace-only nickname, such as "  ", falls back to the fixed label, so
        // this row is never empty.
        ReportSummaryRow("检测人", inspectorNickname.ifBlank { "系统" }, false, "store_gold_report_inspector")
        ReportSummaryRow("检测时间", inspectionTime, false, "store_gold_report_time")
        // This line reuses inspectionTime, so it always matches the time row above.
        Text(
            text = "即:客户对${inspectionTime}合后检测重量和回收价无异议",
            modifier = Modifier.padding(top = AppSpacing.small),
            color = wTextGray,
            style = AppTypography.hint
        )
        Text(
            text = "折算公式：兑料重量 = 折足重量 = 来料熔后重量 * 折足成色",
            modifier = Modifier.padding(top = AppSpacing.small),
            color = wTextGray,
            style = AppTypography.hint
        )
    }
}

/*
 * Renders one wallet activity record as a card: a title, a divider, then a two-column row. The
 * left column stacks primary info, creation time and an optional remark. The right column stacks
 * the amount, a metal-weight line for material trades and a detail action for withdrawals. All
 * choices depend on the record's tab and fields, and onDetail is called only from the withdrawal
 * action.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord
import com.garderex.userapp.domain.model.WalletRecordTab

/**
 * Internal, unlike the other values here, so the rest of the module can use it.
 */
internal val RecordsGray = AppColors.textSecondary
private val RecordsHint = AppColors.textHint
/**
 * A fixed color for the amount text, not taken from the theme.
 */
private val RecordsAmount = Color(0xFFF04834)
private val RecordsDetailActionShape = RoundedCornerShape(6.dp)
/**
 * Each style copies a theme style and overrides only its line height.
 */
private val RecordsTimeStyle = AppTypography.hint.copy(lineHeight = 14.sp)
private val RecordsAmountStyle = AppTypography.pageTitle.copy(lineHeight = 22.sp)
private val RecordsDetailActionStyle = AppTypography.assistLabel.copy(lineHeight = 13.sp)

/**
 * Stateless, so its output depends only on record. The card itself has no click handler, and only
 * the withdrawal detail action calls onDetail.
 */
@Composable
fun WalletRecordCard(
    record: WalletActivityRecord,
    onDetail: () -> Unit
) {
    // True for these five tabs. Any other tab gets its title in normal weight with the hint style
    // instead of the bold card title style.
    val showOrderTitle =
        record.tab == WalletRecordTab.TRANSACTION ||
            record.tab == WalletRecordTab.WITHDRAW ||
            record.tab == WalletRecordTab.RECHARGE ||
            record.tab == WalletRecordTab.BUY_MATERIAL ||
            record.tab == WalletRecordTab.SELL_MATERIAL
    // Clip comes before background, so the surface fill follows the large-card corners. Padding
    // comes last, so it insets the content rather than the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = record.title,
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.textPrimary,
            fontWeight = if (showOrderTitle) FontWeight.Bold else FontWeight.Normal,
            style = if (showOrderTitle) RecordsCardTitleStyle else AppTypography.hint
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        // A box one divider thick draws the horizontal rule between the title and the details.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the left column all the width the right column does not take, so
            // the right column keeps its natural width.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.compact)
            ) {
                WalletRecordPrimaryInfo(record = record)
                Text(text = record.createTime, color = RecordsHint, style = RecordsTimeStyle)
                // The remark line appears only when the remark has non-whitespace text, so a blank
                // remark leaves no empty label.
                val remark = walletRecordRemark(record)
                if (remark.isNotBlank()) {
                    Text(
                        text = "备注：$remark",
                        color = RecordsHint,
                        style = RecordsTimeStyle
                    )
                }
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                // A blank amount hides the whole amount block, including the recharge caption.
                val amount = recordAmountText(record)
                if (amount.isNotBlank()) {
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.compact)
                    ) {
                        // Only recharge records get a caption above the amount.
                        // isRequestedRechargeAmount chooses between the requested-amount label and
                        // the recharge-amount label.
                        if (record.tab == WalletRecordTab.RECHARGE) {
                            Text(
                                text = if (record.isRequestedRechargeAmount()) "申请金额" else "充值金额",
                                color = RecordsGray,
                                style = RecordsTimeStyle
                            )
                        }
                        // Capped at 160dp and one line, so a long amount is cut off with an
                        // ellipsis instead of squeezing the left column.
                        Text(
                            text = amount,
                            modifier = Modifier.widthIn(max = 160.dp),
                            color = RecordsAmount,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = RecordsAmountStyle
                        )
                    }
                }
                // A buy shows a plus sign and a sell shows a minus. For example, a buy record with
                // weight 2.5 shows the metal name followed by +(2.5g).
                if (record.tab == WalletRecordTab.BUY_MATERIAL || record.tab == WalletRecordTab.SELL_MATERIAL) {
                    val sign = if (record.tab == WalletRecordTab.BUY_MATERIAL) "+" else "-"
                    Text(
                        text = "${record.metalTypeName}$sign(${record.weight}g)",
                        color = AppColors.textGold,
                        textAlign = TextAlign.End,
                        style = RecordsTimeStyle
                    )
                }
                // The detail action appears only for withdrawal records whose status equals 1.
                if (record.tab == WalletRecordTab.WITHDRAW && record.status == 1) {
                    // noRippleClickable comes after border and padding, so the tap area covers the
                    // whole bordered, padded label.
                    Text(
                        text = "查看详情",
                        modifier = Modifier
                            .border(AppBorders.standard, AppColors.actionGold, RecordsDetailActionShape)
                            .padding(horizontal = 10.dp, vertical = AppSpacing.tiny)
                            .noRippleClickable(onClick = onDetail),
                        color = AppColors.textGold,
                        fontWeight = FontWeight.Bold,
                        style = RecordsDetailActionStyle
                    )
                }
            }
        }
    }
}

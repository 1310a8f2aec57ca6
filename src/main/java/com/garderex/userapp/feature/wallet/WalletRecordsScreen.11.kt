/*
 * Renders the body of a withdrawal-detail dialog for one WalletActivityRecord: a title bar with a
 * close glyph, then a divider, then labelled lines. The amount is always shown. The time, voucher
 * thumbnails and remark appear only when their fields hold content. User actions go out through
 * the two callbacks, and the composable keeps no state except remembered click lambdas.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.WalletActivityRecord

/**
 * File-private aliases that map theme colours to their roles here: main text, field labels, and
 * the faint close glyph.
 */
private val RecordsText = AppColors.textBody

private val RecordsGray = AppColors.textSecondary

private val RecordsHint = AppColors.textHint

/**
 * Closing and image taps are only reported to the caller; dismissing the dialog or opening a
 * preview is left to the caller.
 */
@Composable
fun WithdrawDetailDialogContent(record: WalletActivityRecord, onClose: () -> Unit, onImageClick: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
    ) {
        // Vertical padding is zero, so the 56dp minimum height sets the bar's height and both
        // texts centre within it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = AppSpacing.large, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("提现详情", style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, color = RecordsText)
            // Only the glyph itself is the tap target, not the whole bar.
            Text("×", style = AppTypography.largeSymbol, color = RecordsHint, modifier = Modifier.noRippleClickable(onClose))
        }
        // A full-width box one divider-thickness tall serves as the horizontal rule under the
        // title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(AppColors.divider)
        )
        Column(modifier = Modifier.fillMaxWidth().padding(AppSpacing.large)) {
            // The amount is joined to the yen sign as text and is shown without a blank check,
            // unlike the lines below.
            DialogLine("提现金额：", "¥" + record.amount)
            // isNotBlank also hides a time made only of whitespace.
            if (record.createTime.isNotBlank()) DialogLine("提现时间：", record.createTime)
            if (record.transferImages.isNotEmpty()) {
                Text("转账凭证：", style = AppTypography.body, color = RecordsGray)
                Spacer(Modifier.height(AppSpacing.small))
                // Each thumbnail's click lambda is remembered, keyed on the callback and the URL.
                // Recomposition reuses the same instance until either key changes.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top
                ) {
                    // Show at most 3 vouchers; tapping one passes its URL to onImageClick.
                    record.transferImages.take(3).forEach { url ->
                        val onClick = remember(onImageClick, url) {
                            { onImageClick(url) }
                        }
                        // With five URLs, three 100dp tiles are drawn. Each is cropped to fill the
                        // square and clipped to the card shape before the border is drawn.
                        AsyncImage(
                            model = url,
                            contentDescription = "转账凭证",
                            modifier = Modifier
                                .size(100.dp)
                                .clip(AppShapes.card)
                                .border(AppBorders.standard, AppColors.border, AppShapes.card)
                                .noRippleClickable(onClick),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // Spacing is added only when the voucher block was drawn, which separates it from
                // the remark.
                Spacer(Modifier.height(AppSpacing.medium))
            }
            // The remark comes last, so it sits under any vouchers.
            if (record.remark.isNotBlank()) DialogLine("备注：", record.remark)
        }
    }
}

/*
 * Renders a withdraw coupon picker as a padded column: a title, a fixed "no coupon" row, then one
 * row per coupon, or a hint when there are no coupons. The caller owns the selection. The picker
 * only reads `selected` and reports taps through `onSelect`, passing null for the "no coupon" row.
 * The caller must feed the new value back as `selected` for the marker to move.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Coupon

// Colours used by the withdraw coupon picker
private val WithdrawGold    = AppColors.actionGold
private val WithdrawText    = AppColors.textPrimary
private val WithdrawHint    = AppColors.textHint
/**
 * Only this colour is a literal; the other picker colours come from AppColors.
 */
private val WithdrawDivider = Color(0xFFF1F3F8)

/**
 * The ColumnScope receiver means callers can only use this inside a Column's content.
 */
@Composable
private fun ColumnScope.couponPickerContent(
    coupons: List<Coupon>,
    selected: Coupon?,
    onSelect: (Coupon?) -> Unit
) {
    Column(Modifier.padding(AppSpacing.large)) {
        Text("提现加速券", color = WithdrawText, style = AppTypography.pageTitle, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .noRippleClickable { onSelect(null) },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("不使用加速券", color = WithdrawText, style = AppTypography.body)
            // The "no coupon" row is marked only when `selected` is null. If `selected` has an id
            // that matches none of the coupons, no row is marked at all.
            if (selected == null) {
                Text("已选择", color = WithdrawGold, style = AppTypography.body)
            }
        }
        coupons.forEach { coupon ->
            Box(Modifier.fillMaxWidth().height(AppBorders.divider).background(WithdrawDivider))
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .noRippleClickable { onSelect(coupon) },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the name column the remaining width, so the selected marker
                // stays at the row's end.
                Column(Modifier.weight(1f)) {
                    Text(
                        coupon.name,
                        color = WithdrawText,
                        style = AppTypography.body
                    )
                    // Coupons with a blank validity label show only their name.
                    if (coupon.validityLabel.isNotBlank()) {
                        Text(
                            coupon.validityLabel,
                            color = WithdrawHint,
                            style = AppTypography.assistLabel
                        )
                    }
                }
                // Selection is matched by id, so the marker shows even when `selected` is a
                // different Coupon instance with the same id.
                if (selected?.id == coupon.id) {
                    Text("已选择", color = WithdrawGold, style = AppTypography.body)
                }
            }
        }
        // With an empty list the loop draws nothing, so this hint sits below the "no coupon" row,
        // which is still shown and can still be tapped.
        if (coupons.isEmpty()) {
            Text(
                "暂无可用加速券",
                color = WithdrawHint,
                style = AppTypography.body,
                modifier = Modifier.padding(vertical = AppSpacing.large)
            )
        }
    }
}

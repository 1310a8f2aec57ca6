/*
 * Draws a three-step progress indicator inside a card, where `step` marks the current step and
 * `fulfillmentType` picks the last label. The connector lines are laid out by hand from the
 * measured width, and the circles come from an equal-weight row, so both must agree on three equal
 * columns. The lines are emitted first, so the circles paint over them.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

// Step progress row: connector lines between the step circles, and a numbered circle with a label for each step.
@Composable
private fun GroupBuyProgress(step: Int, fulfillmentType: Int, circle: Dp) {
    GroupBuyCard {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each column is a third of the width. Circle centres sit at segment × (index + 0.5);
            // at 300dp wide that is 50, 150 and 250dp.
            val segment = maxWidth / 3
            // There are two connectors, one between each pair of neighbouring circles. Changing
            // the number of labels means changing this count and the divisor above.
            repeat(2) { index ->
                val startX = segment * (index + 0.5f)
                // With segment 100dp and a 24dp circle, connector 0 starts at 62dp and is 76dp
                // wide, so it ends at 138dp, the left edge of circle 2. The y offset puts it at
                // the circles' vertical middle. The width is clamped so a circle wider than a
                // segment gives no negative width.
                Box(
                    modifier = Modifier
                        .offset(x = startX + circle / 2, y = circle / 2)
                        .width((segment - circle).coerceAtLeast(0.dp))
                        .height(AppBorders.emphasis)
                        .background(if (step > index + 1) GroupBuyFulfillmentGold else Color(0xFFDDD8CD)),
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The third label reads differently when `fulfillmentType` is 1. The labels are
                // numbered from 1 to match `step`.
                listOf("选择履约", "确认信息", if (fulfillmentType == 1) "支付快递费" else "确认完成").forEachIndexed { index, label ->
                    val stepIndex = index + 1
                    // Weight 1 on each of the three columns gives equal thirds, matching
                    // `segment`.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(circle)
                                .clip(AppShapes.circle)
                                .background(if (step >= stepIndex) GroupBuyFulfillmentGold else AppColors.surface)
                                .border(
                                    AppBorders.standard,
                                    if (step >= stepIndex) GroupBuyFulfillmentGold else Color(0xFFD8D4CA),
                                    AppShapes.circle,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Steps before the current one show a check mark, and the current one
                            // shows its number. At step 2, circle 1 shows ✓, circle 2 shows "2" in
                            // gold, and circle 3 stays outlined.
                            Text(
                                text = if (step > stepIndex) "✓" else stepIndex.toString(),
                                color = if (step >= stepIndex) Color(0xFF302C27) else AppColors.textHint,
                                style = AppTypography.assistLabel,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        Text(
                            text = label,
                            color = if (step >= stepIndex) Color(0xFF302C27) else Color(0xFF80796F),
                            style = AppTypography.hint.copy(fontSize = 11.5.sp),
                            fontWeight = if (step >= stepIndex) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }
    }
}

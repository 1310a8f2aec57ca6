/*
 * Renders the group-buy countdown banner and computes the order total shown for a chosen spec and
 * quantity. The banner stacks a stretched background image under a row holding a fixed label and a
 * countdown that GroupDetailCountdown turns into hours, minutes and seconds. The price calculation
 * treats each unparsable number as zero when multiplying weight by labor cost and adding the extra
 * fee. It counts at least one item, so a quantity of zero or below is priced as one.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuySpecOption
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_countdown_bg

/**
 * The Box draws its children in order, so the image is laid first as the backdrop and the row is
 * drawn over it; FillBounds stretches the image to the fixed 54dp height without keeping its
 * aspect ratio.
 */
@Composable private fun GroupCountdownStrip(remainingMs: Long) = Box(Modifier.fillMaxWidth().height(54.dp)) { Image(painterResource(Res.drawable.group_countdown_bg), null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize()); Row(Modifier.fillMaxSize().padding(horizontal = AppSpacing.large), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text("数量有限，拼手速", color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle); GroupDetailCountdown(remainingMs) } }
/**
 * For example, 90061000 ms gives 90061 s, shown as 01:01:01, because 25 hours mod 24 is 1 and
 * whole days are dropped. Negative input is clamped to 00:00:00. A colon is placed only between
 * boxes, never after the last.
 */
@Composable private fun GroupDetailCountdown(remainingMs: Long) { val total = (remainingMs / 1000).coerceAtLeast(0); val values = listOf((total / 3600) % 24, (total / 60) % 60, total % 60); Row(verticalAlignment = Alignment.CenterVertically) { values.forEachIndexed { index, value -> Box(Modifier.size(20.dp).clip(AppShapes.tag).background(AppColors.surface), contentAlignment = Alignment.Center) { Text(value.toString().padStart(2, '0'), color = Color(0xFFF52929), style = AppTypography.body, textAlign = TextAlign.Center) }; if (index < values.lastIndex) Text(":", color = Color(0xFFF52929), style = AppTypography.body, modifier = Modifier.padding(horizontal = AppSpacing.micro)) } } }
// Without a labor cost the unit price falls back to the total wage, then the spec's total price.
fun calculateGroupBuyTotal(detail: GroupBuyProductDetail, spec: GroupBuySpecOption, quantity: Int): String { val unit = when { spec.laborCost.isBlank() -> detail.totalWageYuan.toDoubleOrNull() ?: spec.totalPrice.toDoubleOrNull() ?: 0.0; else -> (spec.weight.toDoubleOrNull() ?: 0.0) * (spec.laborCost.toDoubleOrNull() ?: 0.0) + (spec.additionalFee.toDoubleOrNull() ?: 0.0) }; return toMoneyText(unit * quantity.coerceAtLeast(1)) }

/*
 * Renders the confirmation page shown after a gold-bar order is paid or, when pending is true,
 * only submitted. The data comes from a GoldBarPaymentSuccess value. GoldBarPaymentSuccessScreen
 * stacks three parts: a top bar, a middle column that takes the remaining height, and a white
 * footer pinned to the bottom. Every label/value line in the receipt card goes through
 * SuccessInfoRow. The default footer button uses successClickable to pass the result's
 * orderListStatus to onViewOrder. The pending flag changes only texts, never amounts or rows.
 */
package com.garderex.userapp.feature.goldbar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.navigation.AppRoutes
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_payment_success_vector

/**
 * File-private palette: three entries alias theme tokens and two are fixed colours, so this
 * screen's card and secondary text do not follow theme changes.
 */
private val SuccessPageBg = AppColors.background
private val SuccessCardBg = Color.White
private val SuccessGold = AppColors.actionGold
private val SuccessTextDark = AppColors.textPrimary
/**
 * Shared by the subtitle, the footer hint and every row label.
 */
private val SuccessTextGray = Color(0xFF8B8B90)

/**
 * When footerContent is null, the default "订单列表" button and hint are drawn; a non-null lambda
 * replaces both. The surrounding white, padded footer column is kept either way.
 */
@Composable
fun GoldBarPaymentSuccessScreen(
    result: GoldBarPaymentSuccess,
    onBack: () -> Unit,
    onViewOrder: (Int?) -> Unit,
    pending: Boolean = false,
    footerContent: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SuccessPageBg),
    ) {
        // The route is built from the raw orderNo, even when it is blank and the card shows "-".
        AppTopBar(title = if (pending) "提交成功" else "支付成功", pagePath = AppRoutes.goldBarPaymentSuccess(result.orderNo), onBack = onBack)
        // weight(1f) gives this column all height not used by the top bar and footer, which keeps
        // the footer at the bottom of the screen. Nothing in this column scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(42.dp))
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(Res.drawable.figma_payment_success_vector),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
            )
            Spacer(modifier = Modifier.height(AppSpacing.large))
            Text(
                text = if (pending) "订单已提交" else "下单成功！",
                color = SuccessTextDark,
                style = AppTypography.keyData,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(AppSpacing.compact))
            Text(
                text = if (pending) "请等待支付及到账确认" else "感谢您的购买",
                color = SuccessTextGray,
                style = AppTypography.body,
            )
            Spacer(modifier = Modifier.height(AppSpacing.section))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(SuccessCardBg)
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.section),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Top alignment plus the symbol's top padding lifts the smaller "¥" toward the top
                // of the large amount instead of sitting on a shared baseline.
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "¥",
                        modifier = Modifier.padding(top = AppSpacing.small),
                        color = SuccessTextDark,
                        style = AppTypography.symbol,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = formatGoldBarMoney(result.payAmount),
                        color = SuccessTextDark,
                        style = AppTypography.largeAmount,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(modifier = Modifier.height(AppSpacing.section))
                HorizontalDivider(color = AppColors.divider)
                Spacer(modifier = Modifier.height(AppSpacing.large))
                // ifBlank shows "-" for both empty and whitespace-only values. payTypeLabel on the
                // row below gets no such fallback.
                SuccessInfoRow(label = "订单编号", value = result.orderNo.ifBlank { "-" })
                Spacer(modifier = Modifier.height(AppSpacing.medium))
                SuccessInfoRow(label = "下单时间", value = result.orderTime.ifBlank { "-" })
                Spacer(modifier = Modifier.height(AppSpacing.medium))
                SuccessInfoRow(label = "支付方式", value = result.payTypeLabel)
                // These three rows depend only on the hasIntegralDeduction flag, not on the
                // amounts themselves. Each row is preceded by its own spacer, so the gaps stay
                // uniform with the rows above.
                if (result.hasIntegralDeduction) {
                    Spacer(modifier = Modifier.height(AppSpacing.medium))
                    // Here "¥" is prepended inside the same string, unlike the headline amount,
                    // which draws the symbol as a separate Text.
                    SuccessInfoRow(label = "抵扣金额", value = "¥${formatGoldBarMoney(result.integralDeductionAmount)}")
                    Spacer(modifier = Modifier.height(AppSpacing.medium))
                    SuccessInfoRow(label = "抵扣贝币数量", value = "${result.integralDeductionCount} 贝币")
                    Spacer(modifier = Modifier.height(AppSpacing.medium))
                    // emphasize switches only the value text to bold; the label keeps its normal
                    // style.
                    SuccessInfoRow(label = "实际支付金额", value = "¥${formatGoldBarMoney(result.actualPayAmount)}", emphasize = true)
                }
            }
        }
        // Modifier order matters here. background comes before padding, so the white fills the
        // padded area. navigationBarsPadding comes last, so the system navigation-bar inset is
        // added inside that white area rather than leaving a gap below it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SuccessCardBg)
                .padding(AppSpacing.large)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (footerContent != null) {
                footerContent()
            } else {
                // clip comes before background and the click modifier, so both the gold fill and
                // the touch area follow the pill shape. heightIn lets the button grow past 48 dp
                // if the text needs more room.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(AppShapes.pill)
                        .background(SuccessGold)
                        .successClickable { onViewOrder(result.orderListStatus) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "订单列表",
                        color = SuccessTextDark,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(modifier = Modifier.height(AppSpacing.small))
                Text(
                    text = "点击按钮，查看对应状态的金条订单",
                    color = SuccessTextGray,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/**
 * SpaceBetween pins the label to the left edge and the value to the right edge. The value's start
 * padding keeps at least AppSpacing.large between them when the value is long.
 */
@Composable
private fun SuccessInfoRow(label: String, value: String, emphasize: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = SuccessTextGray,
            style = AppTypography.hint,
        )
        // A value too wide for the row, such as a long order number, is cut to one line with an
        // ellipsis instead of wrapping; the label is not limited.
        Text(
            text = value,
            modifier = Modifier.padding(start = AppSpacing.large),
            color = SuccessTextDark,
            style = AppTypography.body,
            fontWeight = if (emphasize) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Clickable without a press indication.
@Composable
private fun Modifier.successClickable(onClick: () -> Unit): Modifier {
    // remember keeps one interaction source per call site across recompositions, which is why this
    // modifier factory has to be @Composable.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

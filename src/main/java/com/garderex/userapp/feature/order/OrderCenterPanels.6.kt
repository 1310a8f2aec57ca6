/*
 * Renders one flash-sale order as a card with four parts: a header (image, store name, weight and
 * total-wage tags, status badge, quantity), a divider, a summary row with item count and paid
 * amount, and a remark row, followed by an action row. Every value is read from the single
 * FlashSaleOrder passed in. Quantity and total wage are derived once through helper functions and
 * reused below. The three callbacks run only on taps, never during composition, and order.status
 * decides both whether the card body is tappable and whether a pay button is shown.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.formatFixed
import com.garderex.userapp.domain.model.FlashSaleOrder

/**
 * These colors are read from AppColors once at file initialization and shared by every card
 * instance.
 */
private val CardBg = AppColors.surface
/**
 * This is the only color not taken from the theme; it fills the 80dp image box, so a blank or
 * still-loading image still shows a block.
 */
private val ImgPlaceholder = Color(0xFFF5F5F5)
private val Divider = AppColors.divider
private val MaterialTextPrimary = AppColors.textPrimary
private val MaterialTextHint = AppColors.textHint
private val FlashSalePrice = AppColors.price

/**
 * 秒冲活动卡片。
 */
@Composable
fun FlashSaleCenterCard(
    order: FlashSaleOrder,
    onPay: () -> Unit,
    onOpenDetail: () -> Unit,
    onCustomerService: () -> Unit,
) {
    // Computed on each recomposition; quantity feeds both the "X" badge and the item-count line,
    // so both always show the same number.
    val quantity = flashSaleOrderQuantity(order)
    val totalWage = flashSaleOrderTotalWage(order)
    val primaryInfo = MaterialTextPrimary
    val hint = MaterialTextHint
    val bluePrice = FlashSalePrice
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 217.dp)
            .clip(AppShapes.largeCard)
            .background(CardBg)
            // Only orders with status 1 or 2 open the detail on tap.
            .then(if (order.status != 1 && order.status != 2) Modifier else Modifier.noRippleClickable(onOpenDetail))
            .padding(AppSpacing.medium),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp),
        ) {
            // A blank image string becomes null, so Coil gets no model instead of an empty
            // address, and the placeholder background stays visible.
            AsyncImage(
                model = order.image.ifBlank { null },
                contentDescription = null,
                modifier = Modifier
                    .size(80.dp)
                    .clip(AppShapes.image)
                    .background(ImgPlaceholder),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.medium))
            // The fixed 185dp width caps the store name, which is cut to one line with an
            // ellipsis; a blank name shows "—".
            Column(modifier = Modifier.width(185.dp)) {
                Text(
                    text = order.storeName.ifBlank { "—" },
                    style = AppTypography.sectionTitle,
                    color = primaryInfo,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(AppSpacing.compact))
                Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)) {
                    FlashSaleTag("重量: ${formatFixed(order.weight, 2)}")
                    // The tag shows the derived total wage, while the summary row further down
                    // shows order.payFee, so the two amounts can differ.
                    FlashSaleTag("总工费¥${formatFixed(totalWage, 2)}")
                }
            }
            // The weighted spacer takes the leftover width, pushing the 49dp badge column against
            // the right edge.
            Spacer(Modifier.weight(1f))
            Column(
                modifier = Modifier
                    .width(49.dp)
                    .heightIn(min = 51.dp),
                horizontalAlignment = Alignment.End,
            ) {
                // The badge receives the whole order and chooses its own look from it.
                FlashSaleStatusBadge(order)
                Spacer(Modifier.height(AppSpacing.medium))
                // For a quantity of 3 this reads "X3", and the summary line reads "共3件商品".
                Text(
                    text = "X$quantity",
                    style = AppTypography.hint,
                    color = hint,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        // A plain box with the theme's divider thickness stands in for a divider line across the
        // full card width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(Divider),
        )
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 17.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "共${quantity}件商品",
                style = AppTypography.body,
                color = primaryInfo,
                maxLines = 1,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "合计金额:",
                    style = AppTypography.body,
                    color = primaryInfo,
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // The amount uses the price color and the same two-place formatting as the tags.
                Text(
                    text = "¥ ${formatFixed(order.payFee, 2)}",
                    style = AppTypography.body,
                    color = bluePrice,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "备注信息",
                style = AppTypography.hint,
                lineHeight = AppTypography.hint.lineHeight,
                color = hint,
            )
            // The weighted box gives the remark all the width left after the label, aligned to the
            // end, so a long remark is ellipsized on one line; a blank remark shows "无".
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = AppSpacing.medium),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Text(
                    text = order.mark.ifBlank { "无" },
                    style = AppTypography.body,
                    color = primaryInfo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.medium))
        // The fixed 28dp height keeps the action row the same size whether it holds one button or
        // two.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The pay button and its spacer appear only when status is 0; otherwise "联系客服" stands
            // alone, flush right, with no leading gap.
            if (order.status == 0) {
                FlashSaleActionButton("立即支付", onPay)
                Spacer(Modifier.width(AppSpacing.small))
            }
            FlashSaleActionButton("联系客服", onCustomerService)
        }
    }
}

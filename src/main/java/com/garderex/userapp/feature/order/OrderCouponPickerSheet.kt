/*
 * Renders the coupon picker shown in a bottom sheet during ordering. OrderCouponPickerSheet picks
 * one of three states: a spinner while loading, an empty message, or a scrollable list of coupon
 * cards, with an optional error row and retry action above the last two. Each card is drawn by
 * CouponPickerItem, which uses couponFaceValue for the amount and CouponTypeTag for the type
 * label. Selection is not held here: the caller passes selectedCouponId in and learns of changes
 * through onSelect. Every card tap reports the new choice and then closes the sheet through
 * onDismiss.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Coupon

/**
 * Shows coupons for one order and reports the picked coupon, or null to clear the choice. The
 * caller must supply the selected ID and handle dismissal, because the sheet keeps no state of its
 * own.
 */
@Composable
fun OrderCouponPickerSheet(
    coupons: List<Coupon>,
    loading: Boolean,
    errorMessage: String? = null,
    selectedCouponId: Long?,
    onDismiss: () -> Unit,
    onSelect: (Coupon?) -> Unit,
    onRetry: () -> Unit = {},
) {
    // Dismissal is handed to OrderBottomSheet, and the same callback runs again after each card
    // tap below.
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(SheetBg)
                .padding(top = AppSpacing.section, bottom = AppSpacing.large),
        ) {
            // Loading takes priority over everything else, so errorMessage and coupons are ignored
            // while it is true.
            when {
                loading -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = Gold)
                    }
                }
                else -> {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The error row is independent of the coupon list. It appears above either
                        // the empty message or a list that was already loaded.
                        if (errorMessage != null) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = errorMessage,
                                    modifier = Modifier.weight(1f),
                                    color = TagRed,
                                    style = AppTypography.hint,
                                )
                                Spacer(Modifier.width(AppSpacing.small))
                                // This label is the only place onRetry is wired. It has its own
                                // padding to enlarge the touch area.
                                Text(
                                    text = "重试",
                                    modifier = Modifier
                                        .clickable(onClick = onRetry)
                                        .padding(AppSpacing.small),
                                    color = TextDark,
                                    style = AppTypography.body,
                                )
                            }
                        }
                        // The empty box's minimum height drops from 220dp to 160dp when the error
                        // row sits above it. Its message also changes to say coupons are
                        // unavailable rather than that none exist.
                        if (coupons.isEmpty()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = if (errorMessage == null) 220.dp else 160.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (errorMessage == null) "暂无可用优惠券" else "优惠券暂不可用",
                                    color = TextHint,
                                    style = AppTypography.body,
                                )
                            }
                        } else {
                            // This is a plain Column with verticalScroll inside a fixed 380dp
                            // viewport, so every coupon is composed at once. Padding comes after
                            // verticalScroll, which means it applies to the scrolled content.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(380.dp)
                                    .verticalScroll(rememberScrollState())
                                    .padding(horizontal = AppSpacing.large),
                                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                            ) {
                                // A coupon counts as selected only when its id equals
                                // selectedCouponId. A null ID therefore marks no card.
                                coupons.forEach { coupon ->
                                    val selected = selectedCouponId == coupon.id
                                    // The handler is cached and rebuilt only when a key changes.
                                    // Selected is a key because the handler's behaviour depends on
                                    // it.
                                    val onClick = remember(onSelect, selected, coupon, onDismiss) {
                                        {
                                            // Tapping toggles the selection. With selectedCouponId
                                            // 7, tapping coupon 7 sends null, and tapping coupon 9
                                            // sends coupon 9. The result is reported before
                                            // onDismiss runs.
                                            onSelect(if (selected) null else coupon)
                                            onDismiss()
                                        }
                                    }
                                    CouponPickerItem(
                                        coupon = coupon,
                                        selected = selected,
                                        onClick = onClick,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one coupon card: a red face-value block on the left and the details on the right. The
 * whole row is the tap target, not just the small action label.
 */
@Composable
private fun CouponPickerItem(
    coupon: Coupon,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Shadow comes before clip so the shadow is drawn outside the rounded clip. Clip comes before
    // background so the fill follows the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 85.dp)
            .shadow(AppElevation.low, AppShapes.tag)
            .clip(AppShapes.tag)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val faceValue = couponFaceValue(coupon)
        Box(
            modifier = Modifier
                .width(100.dp)
                .heightIn(min = 85.dp)
                .background(Brush.horizontalGradient(listOf(CouponRedStart, CouponRedEnd))),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = "¥",
                        color = Color.White,
                        style = AppTypography.symbol,
                    )
                    Text(
                        text = faceValue,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.largeAmount,
                    )
                }
                // The minimum spend goes through the same formatYuan formatting as the amount. The
                // zero-to-"0" shortening in couponFaceValue is not applied here.
                Text(
                    text = "满${coupon.minSpend.formatYuan()}元可用",
                    color = Color.White,
                    style = AppTypography.assistLabel,
                )
            }
        }

        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.small),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // Long names wrap to at most two lines and are then ellipsized. The weight lets
                // the name shrink while the tag keeps its natural width.
                CouponTypeTag(coupon.useType)
                Spacer(Modifier.width(AppSpacing.compact))
                Text(
                    text = coupon.name,
                    modifier = Modifier.weight(1f),
                    color = TextDark,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = AppTypography.body,
                )
            }
            // The note is shown for every useType except 5, including codes that CouponTypeTag
            // maps to its default label.
            if (coupon.useType != 5) {
                Spacer(Modifier.height(AppSpacing.micro))
                Text(
                    text = "注: 工费一次性抵扣",
                    color = TextHint,
                    style = AppTypography.hint,
                )
            }
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The validity text is cut to one line so the fixed-size action label beside it is
                // never pushed out.
                Text(
                    text = coupon.validityLabel,
                    modifier = Modifier.weight(1f),
                    color = TextHint,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.assistLabel,
                )
                Spacer(Modifier.width(AppSpacing.compact))
                // The action label is fixed at 68 by 22 dp. A selected card shows the grey clear
                // label, and an unselected card shows the gold use label, matching the toggle in
                // the click handler.
                Box(
                    modifier = Modifier
                        .size(width = 68.dp, height = 22.dp)
                        .clip(AppShapes.largeCard)
                        .background(if (selected) Color(0xFFCCCCCC) else Gold),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (selected) "不使用" else "立即使用",
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = AppTypography.assistLabel.copy(fontWeight = FontWeight.Medium),
                    )
                }
            }
        }
    }
}

/**
 * Maps a useType code to a short label inside a bordered tag. Codes 1, 3, 4 and 5 have their own
 * labels, and every other value falls through to the else label.
 */
@Composable
private fun CouponTypeTag(useType: Int) {
    val label = when (useType) {
        1 -> "通用"
        3 -> "品类"
        4 -> "折扣"
        5 -> "加速券"
        else -> "商品"
    }
    // The border is drawn before the background, and both use AppShapes.card, so they share the
    // same outline.
    Text(
        text = label,
        modifier = Modifier
            .border(AppBorders.standard, TagRed, AppShapes.card)
            .background(TagRedBg, AppShapes.card)
            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.hairline),
        color = TagRed,
        style = AppTypography.assistLabel,
    )
}

/**
 * Formats the amount through formatYuan and shortens an exact "0.00" result to "0". Any other
 * string is returned unchanged, so "12.50" stays "12.50".
 */
private fun couponFaceValue(coupon: Coupon): String {
    val yuan = coupon.amount.formatYuan()
    return if (yuan == "0.00") "0" else yuan
}

// Click handler without a ripple indication.
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The interaction source is remembered so the same instance survives recomposition. Passing
    // null as the indication removes the ripple while keeping the click.
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}

/**
 * File-private colours: some are aliases of AppColors tokens and the rest are fixed ARGB values
 * used only by this sheet.
 */
private val SheetBg = AppColors.surfaceMuted
private val Gold = Color(0xFFF8C008)
private val TextDark = Color(0xFF282828)
private val TextBody = AppColors.textBody
private val TextHint = AppColors.textHint
private val TagRed = Color(0xFFE83323)
private val TagRedBg = Color(0xFFFFF7F7)
private val CouponRedStart = Color(0xFFF73730)
private val CouponRedEnd = Color(0xFFF86429)

/*
 * Provides the shared Compose building blocks of the group-buy flow: section cards, label/value
 * rows, payment method and agreement rows, buttons, a weight-detail bottom sheet, an option dot
 * and a snackbar host. It also holds formatters for timestamps and fen amounts. Every tappable
 * piece goes through the private noRippleClick modifier, so taps show no ripple and can be
 * switched off. GroupWeightSheet puts GroupPrimaryButton inside OrderBottomSheet, and both dismiss
 * paths use the same onDismiss callback. The formatters are plain Long extensions with no Compose
 * state, so any code can call them.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garderex.userapp.core.ui.AppAgreementRow
import com.garderex.userapp.core.ui.AppAgreementText
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GroupBuyOrder
import com.garderex.userapp.feature.order.OrderBottomSheet

import org.jetbrains.compose.resources.painterResource

import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_alipay
import userapp.shared.generated.resources.group_balance
import userapp.shared.generated.resources.group_pay_button
import userapp.shared.generated.resources.group_select
import userapp.shared.generated.resources.group_select_active

/**
 * Wraps content in a full-width, clipped surface card with a bold title and a medium gap above the
 * content. The caller's modifier is applied before the clip and padding, so any padding it adds
 * sits outside the card background.
 */
@Composable
fun GroupSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.medium),
    ) {
        Text(
            title,
            color = GroupText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        content()
    }
}

@Composable
fun GroupInfoRow(
    label: String,
    value: String,
    valueColor: Color = GroupText,
    onClick: (() -> Unit)? = null,
) {
    // Only a non-null onClick makes the row clickable. With null the row gets a plain Modifier and
    // no click handling.
    val rowModifier = if (onClick == null) {
        Modifier
    } else {
        Modifier.noRippleClick(onClick = onClick)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(rowModifier)
            .padding(vertical = AppSpacing.compact),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // The label takes 42% and the value 58% of the row width, so a long value wraps or
        // ellipsizes inside its share instead of squeezing the label.
        Text(label, color = GroupHint, modifier = Modifier.weight(0.42f), style = AppTypography.hint)
        // A clickable row limits the value to one line and a static row allows three, both ending
        // in an ellipsis.
        Text(
            value,
            color = valueColor,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(0.58f),
            maxLines = if (onClick == null) 3 else 1,
            overflow = TextOverflow.Ellipsis,
            style = AppTypography.body,
        )
    }
}

@Composable
fun GroupPaymentMethodRow(
    method: GroupBuyPayMethod,
    selected: Boolean,
    balanceText: String = "",
    onClick: () -> Unit,
) {
    // The whole row, at least 58dp tall, is the tap target, not just the selection icon on the
    // right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .noRippleClick(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Any method other than BALANCE gets the alipay icon.
        Image(
            painter = painterResource(
                if (method == GroupBuyPayMethod.BALANCE) Res.drawable.group_balance
                else Res.drawable.group_alipay,
            ),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
        )
        Spacer(Modifier.width(AppSpacing.small))
        Column(Modifier.weight(1f)) {
            Text(
                method.label,
                color = GroupText,
                fontWeight = FontWeight.Medium,
                style = AppTypography.body,
            )
            // A blank balanceText hides the balance line, so the default empty string shows only
            // the method label.
            if (method == GroupBuyPayMethod.BALANCE && balanceText.isNotBlank()) {
                Text(
                    "可用余额：¥$balanceText",
                    color = GroupHint,
                    style = AppTypography.assistLabel,
                )
            }
        }
        Image(
            painter = painterResource(
                if (selected) Res.drawable.group_select_active
                else Res.drawable.group_select,
            ),
            contentDescription = if (selected) "已选择" else "未选择",
            modifier = Modifier.size(21.dp),
        )
    }
}

@Composable
fun GroupAgreementRow(
    checked: Boolean,
    agreementName: String,
    suffix: String = "",
    onToggle: () -> Unit,
    onOpenAgreement: () -> Unit,
) {
    // Builds the sentence from three segments, and only the middle one, the agreement name in
    // book-title brackets, carries onOpenAgreement. Checking and unchecking is left to
    // AppAgreementRow through onToggle.
    AppAgreementRow(
        checked = checked,
        onToggle = onToggle,
        parts = listOf(
            AppAgreementText("我已阅读并同意"),
            AppAgreementText("《$agreementName》", onOpenAgreement),
            AppAgreementText(suffix),
        ),
    )
}

@Composable
fun GroupSubmitButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Passes every argument straight through, so look, enabling and loading behaviour all come
    // from the shared AppSubmitButton.
    AppSubmitButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        loading = loading,
    )
}

@Composable
fun GroupPrimaryButton(
    text: String,
    loading: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Enabled draws the pay-button image stretched over the whole pill. Disabled drops the image,
    // fills the pill light grey, greys the text and turns off clicks through noRippleClick.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(if (enabled) Color.Transparent else Color(0xFFDDDDDD))
            .noRippleClick(enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (enabled) {
            Image(
                painter = painterResource(Res.drawable.group_pay_button),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds,
            )
        }
        // Loading swaps the text for a 20dp white spinner and leaves the background and click
        // handling as set by enabled.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = androidx.compose.ui.graphics.Color.White,
                strokeWidth = AppBorders.progress,
            )
        } else {
            Text(
                text,
                color = if (enabled) GroupText else GroupHint,
                fontWeight = FontWeight.Bold,
                style = AppTypography.button,
            )
        }
    }
}

@Composable
fun GroupWeightSheet(order: GroupBuyOrder, onDismiss: () -> Unit) {
    OrderBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        ) {
            Text("克重明细", color = GroupText, fontWeight = FontWeight.Bold, style = AppTypography.pageTitle)
            Spacer(Modifier.height(AppSpacing.medium))
            // Weights come from weightList(order). An empty list shows a placeholder line instead
            // of rows, and the close button appears in both cases.
            val weights = order.weightList()
            if (weights.isEmpty()) {
                Text("暂无克重明细", color = GroupHint, style = AppTypography.hint, modifier = Modifier.padding(vertical = AppSpacing.large))
            } else {
                weights.forEachIndexed { index, weight ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = AppSpacing.small),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // index is zero-based, so the label adds one: index 0 reads 第1件.
                        Text("第${index + 1}件", color = GroupHint, style = AppTypography.hint)
                        Text("${weight}g", color = GroupText, fontWeight = FontWeight.Medium, style = AppTypography.body)
                    }
                }
            }
            Spacer(Modifier.height(AppSpacing.small))
            GroupPrimaryButton(
                text = "关闭",
                modifier = Modifier.fillMaxWidth(),
                onClick = onDismiss,
            )
        }
    }
}

@Composable
fun GroupOptionDot(selected: Boolean) {
    // Draws a 19dp circle with a gold border when selected and a light grey one otherwise. Only
    // the selected state adds the 11dp gold inner dot, placed top-start inside the tiny padding.
    Box(
        modifier = Modifier
            .size(19.dp)
            .clip(AppShapes.circle)
            .border(AppBorders.standard, if (selected) GroupGold else Color(0xFFCCCCCC), AppShapes.circle)
            .padding(AppSpacing.tiny),
        contentAlignment = Alignment.TopStart,
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .size(11.dp)
                    .clip(AppShapes.circle)
                    .background(GroupGold),
            )
        }
    }
}

@Composable
fun GroupMessageHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // Shows snackbars from hostState with the default Snackbar look, capped at 300dp wide. The
    // caller's modifier is applied before the width cap.
    SnackbarHost(
        hostState = hostState,
        modifier = modifier.widthIn(max = 300.dp),
        snackbar = { data -> Snackbar(data) },
    )
}

@Composable
private fun Modifier.noRippleClick(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier =
    if (enabled) {
        val interactionSource = remember { MutableInteractionSource() }
        clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    } else {
        this
    }

// Formats epoch millis as "yyyy-MM-dd HH:mm" in UTC+8 using a days-to-civil-date conversion.
fun Long.toGroupDateTime(): String {
    // Zero and negative timestamps are treated as missing and render as --.
    if (this <= 0) return "--"
    // Converts millis to whole seconds, dropping the remainder, then adds eight hours so every
    // later field is in UTC+8.
    val total = this / 1000 + 8 * 3600
    val minute = (total / 60) % 60
    val hour = (total / 3600) % 24
    // Counts whole days and shifts them so that eras of 146097 days, the 400-year Gregorian cycle,
    // begin on a March 1. Years here run March to February, which puts any leap day at year end.
    val day = total / 86400 + 719468
    val era = day / 146097
    val doe = day - era * 146097
    // yoe is the year within the era, 0 to 399, after correcting for the 4-, 100- and 400-year
    // leap rules. doy is the day within that March-based year.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val year = yoe + era * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // mp counts months from March as 0, and (153 * mp + 2) / 5 gives the days before that month,
    // so dayOfMonth is what remains plus one.
    val mp = (5 * doy + 2) / 153
    val dayOfMonth = doy - (153 * mp + 2) / 5 + 1
    // mp 0 to 9 maps to March through December, and 10 and 11 map to January and February. Those
    // two belong to the next calendar year, which the following line adds.
    val month = mp + if (mp < 10) 3 else -9
    val y = if (month <= 2) year + 1 else year
    // Example: 86400000 gives total 115200, hour 8, minute 0, day 719469, era 4, doe 135081, yoe
    // 369, doy 307, mp 10, dayOfMonth 2 and month 1. The year rises from 1969 to 1970, so the
    // result is 1970-01-02 08:00, with only the year left unpadded.
    return "$y-${month.toInt().twoDigits()}-${dayOfMonth.toInt().twoDigits()} ${hour.toInt().twoDigits()}:${minute.toInt().twoDigits()}"
}

/**
 * Left-pads with zeros to width two: 5 becomes 05, while 12 and longer values stay as they are.
 */
private fun Int.twoDigits(): String = toString().padStart(2, '0')

/**
 * Splits an amount in fen into yuan and a zero-padded two-digit fen part: 12345 gives 123.45 and 5
 * gives 0.05.
 */
fun Long.fenToYuan(): String =
    "${this / 100}.${(this % 100).toString().padStart(2, '0')}"

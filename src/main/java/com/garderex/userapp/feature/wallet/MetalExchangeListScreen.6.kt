/*
 * Private stateless composables that draw parts of a wallet metal-exchange list entry: a metal
 * icon, name and weight tag row, a reservation status badge, and a label/value info line. They
 * share the file-private colour palette below and the app's spacing, shape and typography tokens.
 * Each one renders only from its parameters.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.painterResource

/**
 * File-private palette; some colours serve more than one role, such as the weight tag colours also
 * marking a booked status.
 */
private val ExchangePrimaryText = Color(0xFF222222)
private val ExchangeSecondaryText = Color(0xFF888888)
private val ExchangeTabText = Color(0xFF666666)
private val ExchangePrice = Color(0xFFE84C3D)
private val ExchangeSuccess = Color(0xFF35A853)
private val ExchangeSuccessBackground = Color(0xFFF0F9F1)
private val ExchangeCancelledBackground = Color(0xFFFFE8E8)
private val ExchangeWeightText = Color(0xFFC89B00)
private val ExchangeWeightBackground = Color(0xFFFFF8E5)
private val ExchangeSkeleton = Color(0xFFECECEC)

/**
 * metalType goes to both metalIcon and exchangeMetalName, so both must accept the same set of
 * codes.
 */
@Composable
private fun MetalAndWeight(
    metalType: Int,
    weight: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the metal name text right after it carries
        // the meaning.
        Image(
            painter = painterResource(metalIcon(metalType)),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(AppSpacing.small))
        Text(
            text = exchangeMetalName(metalType),
            color = ExchangePrimaryText,
            style = AppTypography.body,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(AppSpacing.compact))
        // The weight string is shown exactly as passed, with no number formatting; for example
        // "10.5" shows as "克重:10.5g".
        Text(
            text = "克重:${weight}g",
            modifier = Modifier
                .clip(AppShapes.tag)
                .background(ExchangeWeightBackground)
                .padding(horizontal = AppSpacing.compact, vertical = AppSpacing.micro),
            color = ExchangeWeightText,
            style = AppTypography.disclaimer,
        )
    }
}

@Composable
private fun ReservationStatusBadge(status: Int) {
    // Label plus (text colour, background colour) for each reservation status.
    val (label, colors) = when (status) {
        1 -> "已预约" to (ExchangeWeightText to ExchangeWeightBackground)
        2 -> "已完成" to (ExchangeSuccess to ExchangeSuccessBackground)
        3 -> "已取消" to (ExchangePrice to ExchangeCancelledBackground)
        else -> "未知状态" to (ExchangeTabText to ExchangeSkeleton)
    }
    // Clip comes before background so the fill takes the tag shape, and padding comes after so the
    // fill extends around the text.
    Text(
        text = label,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(colors.second)
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny),
        color = colors.first,
        style = AppTypography.hint,
    )
}

/**
 * Draws a fixed 22dp row with a secondary-coloured label on the left and the value pushed to the
 * right edge.
 */
@Composable
private fun ExchangeInfoLine(
    label: String,
    value: String,
    valueMedium: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Wrapping an empty Modifier in then leaves the row with no click handling or ripple when
    // onClick is null.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(22.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = ExchangeSecondaryText,
            style = AppTypography.hint,
        )
        Spacer(Modifier.width(AppSpacing.medium))
        // weight(1f) gives the value all width left after the label and spacer; a single
        // end-aligned line with ellipsis keeps long values inside the fixed row height.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = Color(0xFF333333),
            style = AppTypography.hint,
            fontWeight = if (valueMedium) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

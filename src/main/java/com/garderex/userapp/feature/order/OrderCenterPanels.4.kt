/*
 * Builds small pieces for showing lock price orders: a status badge, a lookup from metal type code
 * to its icon, and a shortener for long order numbers. The badge picks its colours from the
 * numeric status alone, but its label can come from server text. None of these helpers share
 * state, so they can be called in any order.
 */
package com.garderex.userapp.feature.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.data.remote.dto.lockPriceStatusText
import org.jetbrains.compose.resources.DrawableResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.order_material_icon_ag
import userapp.shared.generated.resources.order_material_icon_au
import userapp.shared.generated.resources.order_material_icon_pt

private val PageBg = AppColors.background
private val MaterialTextHint = AppColors.textHint
private val MaterialTagText = AppColors.textGold

// Status badge colours, one background/text pair per lock price order status.
private val MaterialCompletedBackground = Color(0xFFDCFCE7)
private val MaterialCompletedText = AppColors.success
private val MaterialExpiredBackground = Color(0xFFFEE2E2)
private val MaterialExpiredText = Color(0xFFE84C3D)
private val MaterialPendingBackground = Color(0xFFFFF7E0)
private val MaterialAuditBackground = Color(0xFFE8F4FD)
private val MaterialAuditText = Color(0xFF409EFF)

@Composable
private fun MaterialOrderStatusBadge(
    status: Int,
    statusText: String
) {
    // Non-blank statusText is shown as is. Empty or whitespace-only text falls back to the label
    // that lockPriceStatusText builds from the status code.
    val label = statusText.ifBlank { lockPriceStatusText(status) }
    // Statuses 2 and 3 share the expired colours. Any other unmatched code gets the page
    // background with hint text, so the badge barely stands out.
    val (background, textColor) = when (status) {
        0 -> MaterialPendingBackground to MaterialTagText
        1 -> MaterialAuditBackground to MaterialAuditText
        4 -> MaterialCompletedBackground to MaterialCompletedText
        2, 3 -> MaterialExpiredBackground to MaterialExpiredText
        else -> PageBg to MaterialTextHint
    }
    // The width is fixed at 49dp, while heightIn only sets a floor, so taller text can grow the
    // badge. With maxLines = 1, a longer label is cut at the edge rather than wrapped.
    Box(
        modifier = Modifier
            .width(49.dp)
            .heightIn(min = 21.dp)
            .clip(AppShapes.tag)
            .background(background),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = AppTypography.assistLabel,
            color = textColor,
            fontWeight = FontWeight.Medium,
            maxLines = 1
        )
    }
}

/**
 * Only codes 2 and 3 pick their own icons. Every other code, including unknown ones, falls back to
 * order_material_icon_au.
 */
private fun materialOrderMetalIcon(metalType: Int): DrawableResource {
    return when (metalType) {
        2 -> Res.drawable.order_material_icon_pt
        3 -> Res.drawable.order_material_icon_ag
        else -> Res.drawable.order_material_icon_au
    }
}

// Order numbers longer than 11 characters keep only their first 5 and last 6 characters.
fun formatLockPriceOrderNo(orderNo: String): String {
    // For example, "ABCDEFGHIJ123456" (16 characters) becomes "ABCDE" plus "123456", giving
    // "ABCDE123456". Since the result is 5 + 6 characters, it is never longer than 11.
    return if (orderNo.length <= 11) orderNo else orderNo.take(5) + orderNo.takeLast(6)
}

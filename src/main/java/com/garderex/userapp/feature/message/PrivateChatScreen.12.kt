/*
 * Turns custom chat messages into business card presentations and draws the small icon tiles used
 * for extra message actions. A shortcut or order card is chosen from customType and the payload
 * "kind", and it is only treated as usable when schema is "1" and the client type is accepted by
 * isKmpBusinessClientType. businessShortcutRoute maps shortcut codes or order types to route
 * strings, and businessLabel maps the same keys to display titles, with a generic fallback.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

private val ChatTextDark = AppColors.textBody

@Composable
private fun MoreMessageAction(
    icon: DrawableResource,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The fixed 58.dp width keeps tiles in a row evenly spaced. A disabled tile gets no click
    // modifier, so taps are ignored, but it looks the same as an enabled one.
    Column(
        modifier = Modifier
            .width(58.dp)
            .then(if (enabled) Modifier.noRippleClickable(onClick = onClick) else Modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.largeCard)
                .background(AppColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(icon),
                contentDescription = label,
                modifier = Modifier.size(AppSizes.icon),
                tint = ChatTextDark,
            )
        }
        Spacer(Modifier.height(AppSpacing.compact))
        Text(label, color = ChatTextDark, style = AppTypography.compactAction)
    }
}

/**
 * Shortcut types are checked first, so a message matching them never reaches the order branch. Any
 * other customType, or "order" with an unknown kind, yields null.
 */
private fun ImMessage.businessMessagePresentation(): BusinessMessagePresentation? {
    // A missing "kind" becomes an empty string, so a plain "order" message matches neither
    // subtype.
    val payloadKind = customPayload["kind"].orEmpty()
    val shortcut = customType == "business_shortcut" || (customType == "order" && payloadKind == "shortcut")
    if (shortcut) {
        val target = customerBusinessNavigation(customPayload)
        val shortcutValid = customPayload["schema"] == "1" &&
            isKmpBusinessClientType(customPayload["clientType"])
        return BusinessMessagePresentation(
            title = customPayload["title"].orEmpty().ifBlank { businessLabel(customPayload["code"], customPayload["orderType"]) },
            subtitle = customPayload["summary"].orEmpty(),
            statusLabel = if (shortcutValid && target != null) {
                "点击前往"
            } else if ((customPayload["expiresAt"]?.toLongOrNull() ?: Long.MAX_VALUE) <= currentTimeMillis()) {
                "已过期"
            } else {
                "暂不可用"
            },
            route = target?.route,
            target = target,
        )
    }
    val orderMessage = customType == "business_order" || (customType == "order" && payloadKind == "business_order")
    if (!orderMessage) return null
    // Falls back to the order ID when orderNo is blank. For example, orderId "42" gives "ID 42".
    // If both are blank the result is empty, and the subtitle then shows the unavailable text.
    val orderNo = customPayload["orderNo"].orEmpty().ifBlank {
            customPayload["orderId"].orEmpty().takeIf(String::isNotBlank)?.let { "ID $it" }.orEmpty()
        }
    val orderValid = customPayload["schema"] == "1" &&
        isKmpBusinessClientType(customPayload["clientType"])
    // Order cards always carry a null route and no target, so they never navigate.
    return BusinessMessagePresentation(
        title = if (orderValid) businessLabel(null, customPayload["orderType"]) else "订单信息不可用",
        subtitle = if (orderValid && orderNo.isNotBlank()) "订单号：$orderNo" else "该订单卡片暂不可用",
        statusLabel = null,
        route = null,
    )
}

/**
 * Only these two exact values pass. Null or any other string returns false.
 */
fun isKmpBusinessClientType(clientType: String?): Boolean = clientType == "kmp_app" || clientType == "app"

// "order" resolves by order type first; any other selector resolves by shortcut code first.
fun businessShortcutRoute(code: String?, orderType: String?, selector: String?): String? {
    // Code wins over orderType when both are set. For example, with code "recharge" and orderType
    // "withdraw", selector "order" gives "wallet_records", while any other selector gives
    // "recharge".
    val key = code ?: orderType
    return when (selector) {
        "order" -> when (orderType ?: key) {
            "custom" -> "custom_factory_orders"
            "mallOrder" -> "order"
            "goldBarOrder" -> "order"
            "buyGoldInstant", "buyGoldTransfer" -> "order"
            "seckillOrder" -> "order/flash"
            "plateReservation", "plateExchangeOrder", "postalDeposit" -> "store_gold_order"
            "withdraw", "recharge" -> "wallet_records"
            else -> null
        }
        else -> when (key) {
            "customList" -> "custom_factory_orders"
            "mallOrderList" -> "order"
            "goldBarOrder" -> "order"
            "buyGoldInstantList" -> "order"
            "buyGoldTransferList" -> "order"
            "seckillOrderList" -> "order/flash"
            "plateReservationList" -> "store_gold_order"
            "recharge" -> "recharge"
            else -> null
        }
    }
}

/**
 * Code takes precedence, so shortcut titles use the code. Order titles pass a null code, so only
 * orderType decides, and unknown keys get the generic label.
 */
private fun businessLabel(code: String?, orderType: String?): String = when (code ?: orderType) {
    "customList" -> "定制订单"
    "mallOrderList" -> "商城订单"
    "goldBarOrder" -> "金条订单"
    "buyGoldInstantList" -> "买金秒到"
    "buyGoldTransferList" -> "补料订单"
    "seckillOrderList" -> "秒杀订单"
    "custom" -> "定制订单"
    "mallOrder" -> "商城订单"
    "buyGoldInstant" -> "买金秒到"
    "buyGoldTransfer" -> "补料订单"
    "seckillOrder" -> "秒杀订单"
    "plateReservation" -> "提货预约"
    "plateExchangeOrder" -> "提货订单"
    "withdraw" -> "提现记录"
    "recharge" -> "充值记录"
    else -> "业务办理"
}

/*
 * Turns customer-service chat messages and avatars into Compose UI. customerServiceSystemText maps
 * a message's custom type to display text. CustomerServiceSystemPayload then shows that text
 * through PendingMediaPayload, which supplies the bubble's width, shape, colour and padding. For
 * avatars, customerServiceFallbackAvatar picks a scene-specific drawable that ChatAvatar can take
 * as its fallbackResource.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImScene
import com.garderex.userapp.core.im.ImTarget
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.customer_recycle
import userapp.shared.generated.resources.customer_team
import userapp.shared.generated.resources.customer_tech

private val ChatTextDark = AppColors.textBody

private val ChatGold = AppColors.actionGold

private val ChatOtherBubble = Color.White

@Composable
private fun CustomerServiceSystemPayload(
    message: ImMessage,
    isMine: Boolean,
    customerStyle: Boolean,
) {
    // Passing an empty Modifier means only the bubble's own sizing, shape, colour and padding
    // apply.
    PendingMediaPayload(
        text = customerServiceSystemText(message),
        isMine = isMine,
        customerStyle = customerStyle,
        modifier = Modifier,
    )
}

/**
 * For CS_ACCEPT, a sender named "Amy" becomes "客服Amy", while "客服Amy" is kept as is and a blank
 * name becomes "客服". Unknown types fall through to message.text unchanged.
 */
fun customerServiceSystemText(message: ImMessage): String {
    return when (message.customType) {
        "CS_ACCEPT" -> {
            val service = message.senderName.ifBlank { "客服" }
            "您好，${service.takeIf { it.startsWith("客服") } ?: "客服$service"}为您服务，请问有什么可以帮您的呢？"
        }

        "CS_TRANSFER" -> {
            // A missing or null transferToName becomes an empty string, so the greeting falls back
            // to the generic "客服".
            val transferName = (message.customPayload["transferToName"] as String?).orEmpty()
            "您好，我是${transferName.ifBlank { "客服" }}，您之前反馈的问题由我来为您处理呢~"
        }

        "CS_END" -> "本次服务已结束，祝您生活愉快！"
        else -> message.text
    }
}

@Composable
private fun PendingMediaPayload(
    text: String,
    isMine: Boolean,
    customerStyle: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = Modifier
            .widthIn(max = if (customerStyle) 240.dp else 260.dp)
            .clip(AppShapes.messageBubble)
            .background(
                if (isMine) {
                    // Own messages use a fixed colour in customer style and gold otherwise.
                    // Messages from others are always white.
                    if (customerStyle) Color(0xFFE3F2FD) else ChatGold
                } else {
                    ChatOtherBubble
                },
            )
            .then(modifier)
            .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
    ) {
        Text(text = text, color = ChatTextDark, style = AppTypography.body)
    }
}

@Composable
private fun ChatAvatar(
    url: String?,
    name: String,
    referenceStyle: Boolean,
    fallbackResource: DrawableResource?,
    onClick: (() -> Unit)?,
) {
    // Reference-style avatars are 36dp, others 38dp.
    val size = if (referenceStyle) 36.dp else 38.dp
    // Without onClick, no click handling is attached to any of the three avatar variants.
    val clickModifier = onClick?.let { Modifier.noRippleClickable(it) } ?: Modifier
    val fallbackPainter = fallbackResource?.let { painterResource(it) }
    // Precedence: a non-blank URL loads remotely, with the drawable shown on load error. Otherwise
    // the drawable is shown directly. Failing both, a coloured circle shows the name's first
    // character.
    if (!url.isNullOrBlank()) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(size).clip(AppShapes.circle).then(clickModifier),
                error = fallbackPainter,
                fallback = fallbackPainter,
                contentScale = ContentScale.Crop,
            )
        } else if (fallbackPainter != null) {
            Image(
                painter = fallbackPainter,
                contentDescription = name.ifBlank { "客服头像" },
                modifier = Modifier.size(size).clip(AppShapes.circle).then(clickModifier),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(size)
                    .clip(AppShapes.circle)
                    .background(Color(0xFFE4A315))
                    .then(clickModifier),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    name.take(1).ifBlank { "用" },
                    color = Color.White,
                    style = AppTypography.body,
                )
            }
        }
}

private fun customerServiceFallbackAvatar(target: ImTarget): DrawableResource? {
    // Non-customer-service targets get null, so a blank URL drops ChatAvatar to the letter
    // placeholder.
    if (target.scene != ImScene.CUSTOMER_SERVICE) return null
    return when {
        // Checks run in order, so a name containing both keywords gets the tech image. The id
        // check ignores case, so "JiShu01" matches.
        target.name.contains("技术") || target.id.contains("jishu", ignoreCase = true) -> Res.drawable.customer_tech
        target.name.contains("回收") -> Res.drawable.customer_recycle
        else -> Res.drawable.customer_team
    }
}

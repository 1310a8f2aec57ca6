/*
 * Private Compose building blocks for a private chat screen. They cover the empty state, centered
 * system notices, sender headers, per-message send status, invite and customer-service cards,
 * pending media tiles, composer and "more" panel actions, a full-screen preview scrim and a toast.
 * Every piece takes its colors from MessageTheme.colors, and most take their text from
 * messageStrings(). None holds its own state: inputs come in as parameters and user actions go
 * back out through callbacks such as onRetry, onAccept and onDismiss. The only remembered state is
 * the infinite spinner transition in MessageSendStatus.
 */
package com.garderex.userapp.feature.message

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageStatus
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shows a single centered placeholder line. The caller's modifier comes first, so the caller
 * decides placement, and the 24dp horizontal padding keeps the text off the edges.
 */
@Composable
private fun ChatEmptyState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = stringResource(Res.string.common_label_no_messages_yet), color = MessageTheme.colors.textSecondary, fontSize = 14.sp)
    }
}

@Composable
fun ChatSystemMessage(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
        // clip comes before background so the fill takes the rounded shape, and padding comes
        // after background so the 9dp by 3dp inset is filled with the pill color.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(5.dp))
                .background(MessageTheme.colors.bubbleDivider)
                .padding(horizontal = 9.dp, vertical = 3.dp),
        ) {
            Text(text = text, color = MessageTheme.colors.textSecondary, fontSize = 11.sp, lineHeight = 17.sp)
        }
    }
}

@Composable
private fun ChatSenderHeader(
    senderId: String,
    showAvatar: Boolean,
    currentUser: Boolean,
) {
    val strings = messageStrings()
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (currentUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // On other users' headers with avatars shown, the name is pushed 44dp in from the start,
        // and nothing is drawn in that gap here.
        if (!currentUser && showAvatar) {
            Spacer(Modifier.width(44.dp))
        }
        Text(
            strings.userPrefix(senderId),
            color = MessageTheme.colors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 17.sp,
        )
        // For the current user the row is end-aligned, so the avatar sits after the name at the
        // trailing edge with an 8dp gap.
        if (currentUser && showAvatar) {
            Spacer(Modifier.width(8.dp))
            CurrentUserAvatar()
        }
    }
}

/**
 * Sending draws a spinning arc, Failed draws a tappable "!" badge that calls onRetry, and Sent
 * emits nothing at all, so it takes up no space. The caller's modifier is applied only to the
 * outer 16dp box of the two visible states.
 */
@Composable
private fun MessageSendStatus(
    status: ImMessageStatus,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    when (status) {
        ImMessageStatus.Sending -> {
            // Density and color are read here in composition and captured by the Canvas draw
            // lambda below, which runs outside composition.
            val density = LocalDensity.current
            val indicatorColor = MessageTheme.colors.loadingIndicator
            val transition = rememberInfiniteTransition(label = "message_send_status_rotation")
            // Gives one full linear turn every 800ms, restarting from 0 each cycle with no easing
            // stall. For example, at 400ms the arc has turned 180 degrees.
            val rotation by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = 800,
                        easing = LinearEasing,
                    ),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "message_send_status_rotation_value",
            )

            Box(
                modifier = modifier.size(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.size(14.dp)) {
                    // A stroke is centered on its path, so the arc is inset by half the stroke and
                    // shrunk by the whole stroke to stay inside the canvas. At density 2 the
                    // canvas is 28px and the stroke 3px, giving a diameter of 25px at (1.5, 1.5),
                    // so the painted edge spans 0 to 28px.
                    val strokeWidth = with(density) { 1.5.dp.toPx() }
                    val diameter = size.minDimension - strokeWidth
                    rotate(rotation) {
                        // The 320-degree sweep leaves a 40-degree gap, which makes the rotation
                        // visible. The starting angle is turned further by the animated rotation.
                        drawArc(
                            color = indicatorColor,
                            startAngle = 138f,
                            sweepAngle = 320f,
                            useCenter = false,
                            topLeft = Offset(strokeWidth / 2f, strokeWidth / 2f),
                            size = Size(diameter, diameter),
                            style = Stroke(
                                width = strokeWidth,
                                cap = StrokeCap.Round,
                            ),
                        )
                    }
                }
            }
        }
        // A null interactionSource and null indication mean a tap gives no ripple. The whole 16dp
        // circle is the retry target.
        ImMessageStatus.Failed -> Box(
            modifier = modifier
                .size(16.dp)
                .clip(CircleShape)
                .background(MessageTheme.colors.dangerRaised)
                .clickable(
                    interactionSource = null,
                    indication = null,
                    onClick = onRetry,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "!",
                color = MessageTheme.colors.onDanger,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 11.sp,
            )
        }
        ImMessageStatus.Sent -> Unit
    }
}

@Composable
private fun GroupInviteMessageCard(
    message: ImMessage,
    currentUser: Boolean,
    onAccept: () -> Unit,
) {
    val strings = messageStrings()
    // A message without groupInvite is treated as not accepted and as having a blank actionID, so
    // the button below stays disabled.
    val accepted = message.groupInvite?.accepted == true
    val actionID = message.groupInvite?.actionID.orEmpty()
    Card(
        modifier = Modifier.widthIn(min = 180.dp, max = 240.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MessageTheme.colors.divider),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                strings.joinGroupInviteTitle,
                color = MessageTheme.colors.textPrimary,
                fontSize = 14.sp,
                lineHeight = 15.sp,
            )
            // The button is enabled only for a received invite that has a non-blank actionID and
            // is not yet accepted. The disabled colors equal the enabled ones, so a disabled
            // button looks the same and differs only in ignoring taps.
            Button(
                onClick = onAccept,
                enabled = !currentUser && actionID.isNotBlank() && !accepted,
                modifier = Modifier.height(26.dp),
                shape = RoundedCornerShape(4.dp),
                contentPadding = PaddingValues(0.dp),
                colors = ButtonDefaults.buttonColors(containerColor = MessageTheme.colors.inviteButtonFill, contentColor = MessageTheme.colors.onInviteButton, disabledContainerColor = MessageTheme.colors.inviteButtonFill, disabledContentColor = MessageTheme.colors.onInviteButton),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
            ) {
                Text(
                    text = when {
                        accepted -> strings.joinedInviteButton
                        currentUser -> strings.sentInviteButton
                        else -> strings.acceptInviteButton
                    },
                    fontSize = 12.sp,
                    lineHeight = 12.sp,
                )
            }
        }
    }
}

@Composable
private fun CustomerServiceSystemPayload(
    message: ImMessage,
    currentUserIsVendor: Boolean,
    selectionMode: Boolean,
) {
    val strings = messageStrings()
    val customerService = message.customerService
    // Only RequestVendor gets a card. Every other action type falls through to a plain centered
    // system line.
    when (customerService.actionType) {
        CustomerServiceActionType.RequestVendor -> Card(
            Modifier.width(240.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MessageTheme.colors.divider),
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(strings.handoffCardTitle, color = MessageTheme.colors.textPrimary, fontSize = 14.sp, lineHeight = 15.sp)
                // The vendor view applies when the current user is a vendor, or when the request's
                // target user is the message's own sender.
                val isVendorView = currentUserIsVendor || customerService.targetUserID == message.senderID
                if (isVendorView) {
                    // The button is a fixed label: it is disabled with a no-op click, and only its
                    // disabled colors and elevation are set.
                    Button(
                        onClick = { },
                        enabled = false,
                        modifier = Modifier.height(26.dp),
                        shape = RoundedCornerShape(4.dp),
                        contentPadding = PaddingValues(0.dp),
                        colors = ButtonDefaults.buttonColors(
                            disabledContainerColor = MessageTheme.colors.inviteButtonFill,
                            disabledContentColor = MessageTheme.colors.onInviteButton,
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 0.dp,
                            pressedElevation = 0.dp,
                            disabledElevation = 0.dp,
                        ),
                    ) {
                        Text(strings.connectCustomerService, fontSize = 12.sp, lineHeight = 12.sp)
                    }
                } else {
                    // Non-vendor viewers see an instruction line and then the followingText they
                    // are asked to write.
                    Text(
                        strings.writeFollowingPattern,
                        color = MessageTheme.colors.textSecondary,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                    Text(
                        customerService.followingText,
                        color = MessageTheme.colors.textPrimary,
                        fontSize = 13.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }
        else -> {
            // displayText wins when it is not blank, and otherwise a text is built from the
            // message. If both are blank, nothing is rendered.
            val text = customerService.displayText.ifBlank { strings.customerServiceSystemDisplayText(message) }
            if (text.isNotBlank()) {
                ChatSystemMessage(text)
            }
        }
    }
}

/**
 * Whether to show an image or a play tile depends only on the path: images get a 126dp cropped
 * square, anything else a 130dp square. The 8dp clip on the modifier matches the Card shape, so
 * the content is cut to the same corners.
 */
@Composable
private fun PendingMediaPayload(
    path: String,
    currentUser: Boolean,
    selectionMode: Boolean,
    modifier: Modifier,
) {
    val image = path.looksLikeImagePath()
    Card(
        modifier = modifier.size(if (image) 126.dp else 130.dp).clip(RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MessageTheme.colors.chatSurface),
    ) {
        if (image) {
            AsyncImage(
                model = path.toImageModel(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(Modifier.fillMaxSize().background(MessageTheme.colors.bubbleOwn), contentAlignment = Alignment.Center) {
                // A 38dp box with 19dp corners is a full circle behind the 14dp play icon.
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(19.dp)).background(MessageTheme.colors.primary), contentAlignment = Alignment.Center) {
                    Icon(painter = painterResource(Res.drawable.icon_play), contentDescription = null, tint = MessageTheme.colors.onPrimary, modifier = Modifier.size(14.dp))
                }
            }
        }
    }
}

/**
 * A tap target with no ripple. Its size comes only from the caller's modifier, and only the icon
 * size has a default, 24dp.
 */
@Composable
private fun ComposerIcon(
    resource: DrawableResource,
    contentDescription: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .clickable(
                interactionSource = null,
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(resource),
            contentDescription = contentDescription,
            tint = MessageTheme.colors.textPrimary,
            modifier = Modifier.size(iconSize),
        )
    }
}

/**
 * Album and camera are disabled for vendors and for closed sessions. The collapse action is always
 * enabled, so the panel can still be closed.
 */
@Composable
private fun MoreMessagePanel(
    currentUserIsVendor: Boolean,
    sessionClosed: Boolean = false,
    onAlbum: () -> Unit,
    onCamera: () -> Unit,
    onClose: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MessageTheme.colors.inputSurface)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MoreMessageAction(
            resource = Res.drawable.icon_album,
            label = messageStrings().albumAction,
            enabled = !currentUserIsVendor && !sessionClosed,
            onClick = onAlbum,
        )
        MoreMessageAction(
            resource = Res.drawable.icon_camera,
            label = messageStrings().cameraAction,
            enabled = !currentUserIsVendor && !sessionClosed,
            onClick = onCamera,
        )
        MoreMessageAction(
            resource = Res.drawable.icon_more,
            label = messageStrings().actionCollapseMorePanel,
            enabled = true,
            onClick = onClose,
        )
    }
}

@Composable
private fun MoreMessageAction(
    resource: DrawableResource,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // When disabled, the action is half transparent and its clickable ignores taps. The fixed 44dp
    // width makes long labels wrap under the icon instead of widening the row.
    Column(
        modifier = Modifier
            .width(44.dp)
            .alpha(if (enabled) 1f else 0.5f)
            .clickable(
                enabled = enabled,
                interactionSource = null,
                indication = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MessageTheme.colors.divider),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(resource),
                contentDescription = label,
                tint = MessageTheme.colors.textPrimary,
                modifier = Modifier.size(24.dp),
            )
        }
        Spacer(Modifier.height(5.dp))
        Text(
            text = label,
            color = MessageTheme.colors.textSecondary,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(44.dp),
        )
    }
}

/**
 * Covers the screen with a nearly opaque scrim. Both the outer box and the full-width inner box
 * call onDismiss, so taps around the content close the preview, as do taps on content that does
 * not consume them itself.
 */
@Composable
private fun MediaPreviewOverlay(
    onDismiss: () -> Unit,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MessageTheme.colors.scrimOverlay.copy(alpha = 0.97f))
            .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = null, indication = null, onClick = onDismiss),
        ) {
            content()
        }
    }
}

/**
 * As a BoxScope extension it has to be called inside a Box, where it aligns to the bottom center.
 * The padding before clip acts as a 96dp outer margin, while the padding after background is the
 * filled inner inset.
 */
@Composable
private fun BoxScope.ToastMessage(message: String) {
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 96.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(MessageTheme.colors.divider)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(message, color = MessageTheme.colors.textPrimary, fontSize = 14.sp)
    }
}

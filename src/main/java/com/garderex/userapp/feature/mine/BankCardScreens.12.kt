/*
 * Draws a payment account card over a red strip and lets the user swipe the card left to uncover a
 * delete button at the right edge. The caller owns the open or closed state through `revealed`,
 * `onReveal` and `onClose`. Local state only tracks a drag that is in progress. When the finger
 * lifts, the card rests wherever `revealed` says, so it stays open only if the caller updates
 * `revealed` after `onReveal`.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount
import kotlin.math.roundToInt

// Swipe-to-reveal card: a horizontal drag uncovers a delete action behind the
// account card, and the card settles open or closed on release.
@Composable
internal fun SwipeRevealPaymentAccountCard(
    account: UserAccount,
    enabled: Boolean,
    revealed: Boolean,
    onReveal: () -> Unit,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val actionWidth = 72.dp
    // Drag amounts and offsets are in pixels, so the width is converted. At density 2 this gives
    // 144 px, and the open resting offset is -144.
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    // Keyed by account id, so a reused slot showing another account starts with no stale drag.
    var isDragging by remember(account.id) { mutableStateOf(false) }
    var dragOffset by remember(account.id) { mutableFloatStateOf(0f) }
    val animatedOffset by animateFloatAsState(
        targetValue = when {
            // While dragging, the card follows the raw finger offset. Otherwise it targets the
            // settled position that `revealed` implies.
            isDragging -> dragOffset
            revealed -> -actionWidthPx
            else -> 0f
        },
        animationSpec = if (isDragging) snap() else tween(180),
        label = "card-delete-reveal",
    )
    // The clip and error background are seen only where the card has slid away from the right
    // edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BankCardManageLayout.accountCardHeight)
            .clip(AppShapes.card)
            .background(AppColors.error),
    ) {
        // The delete target fills the height of the row and spans exactly the reveal width at the
        // right edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxSize()
                .testTag("settings_card_delete_${account.id}")
                .cardNoRippleClickable(
                    enabled = enabled,
                    onClick = onDelete,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text("删除", color = Color.White, style = AppTypography.button, fontWeight = FontWeight.Medium)
        }
        // The card is placed last, so it draws on top and hides the delete action until it is
        // shifted.
        PaymentAccountCard(
            account = account,
            enabled = enabled,
            onClick = onEdit,
            modifier = Modifier
                .offset {
                    // The offset is read inside the lambda, so animation frames move the card
                    // without recomposing it.
                    IntOffset(
                        x = animatedOffset.roundToInt(),
                        y = 0,
                    )
                }
                .pointerInput(account.id, enabled, revealed, actionWidthPx) {
                    if (!enabled) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragStart = {
                            isDragging = true
                            dragOffset = if (revealed) -actionWidthPx else 0f
                        },
                        onDragEnd = {
                            isDragging = false
                            // Open once the card was dragged past 35% of the action width.
                            if (dragOffset <= -actionWidthPx * 0.35f) onReveal() else onClose()
                        },
                        onDragCancel = {
                            isDragging = false
                            if (revealed) onReveal() else onClose()
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset = (dragOffset + dragAmount).coerceIn(-actionWidthPx, 0f)
                        },
                    )
                },
        )
    }
}

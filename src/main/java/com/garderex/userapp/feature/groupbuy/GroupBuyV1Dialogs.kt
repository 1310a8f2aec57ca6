/*
 * Renders the modal UI of the group-buy flow: a bottom sheet for choosing a purchase quantity and
 * a set of confirmation dialogs chosen by the string in state.confirm. Every composable here is
 * stateless. It reads GroupBuyV1State and reports user actions through send as GroupBuyV1Event
 * values (Quantity, Confirm, ExitText, Execute), so the caller's state holder owns every change.
 * Sending Confirm("") clears the pending confirmation, and GroupBuyConfirmDialog then returns
 * early and the dialog disappears. Each interactive element checks state.busy, so nothing can be
 * dismissed or resubmitted while a request is running.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppDialog
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Bottom sheet for editing the quantity before joining. Quantity changes go through send, while
 * cancel and confirm go to the caller's onDismiss and onConfirm callbacks, so the caller decides
 * what confirming means.
 */
@Composable
fun GroupBuyQuantitySheet(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    snackbar: SnackbarHostState,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // confirmValueChange is captured once by rememberModalBottomSheetState. Wrapping busy in
    // rememberUpdatedState lets that lambda read the current value. A plain read would keep the
    // value from the first composition.
    val busy by rememberUpdatedState(state.busy)
    // The sheet cannot be swiped away while a request is running.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !busy },
    )
    // onDismissRequest handles a scrim tap or back press, and it ignores both while busy, matching
    // the swipe guard below.
    ModalBottomSheet(
        onDismissRequest = { if (!state.busy) onDismiss() },
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp),
        containerColor = AppColors.surface,
        scrimColor = Color.Black.copy(alpha = 0.45f),
    ) {
        Box {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = AppSpacing.cardContent)
                    .padding(top = 17.dp, bottom = 15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "购买数量",
                        Modifier.weight(1f),
                        style = AppTypography.sectionTitle.copy(fontSize = 14.5.sp),
                    )
                    Text(
                        "支付定金后计入成团人数",
                        Modifier
                            .widthIn(max = 180.dp)
                            .background(Color(0xFFFFF8D8), AppShapes.tag)
                            .padding(horizontal = AppSpacing.compact, vertical = 3.dp),
                        style = AppTypography.hint.copy(fontSize = 11.sp),
                        color = AppColors.textGold,
                    )
                }
                Spacer(Modifier.height(15.dp))
                val quantityShape = RoundedCornerShape(6.dp)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(quantityShape)
                        .background(Color(0xFFFFFDF8))
                        .border(AppBorders.divider, AppColors.border, quantityShape),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The decrease control is disabled at quantity 1, which keeps the lower bound
                    // at 1. For example, at quantity 2 a tap sends Quantity(1), and the next
                    // composition disables the control.
                    Box(
                        Modifier
                            .width(56.dp)
                            .heightIn(min = 48.dp)
                            .background(Color(0xFFF7F3EA))
                            .semantics { contentDescription = "减少购买数量" }
                            .clickable(enabled = !state.busy && state.quantity > 1) {
                                // Sends the target value rather than a delta. It is computed from
                                // the state captured at the last composition, so two taps before a
                                // recomposition send the same value.
                                send(GroupBuyV1Event.Quantity(state.quantity - 1))
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("-", style = AppTypography.symbol.copy(fontSize = 17.sp), color = AppColors.textPrimary)
                    }
                    Text(
                        state.quantity.toString(),
                        Modifier.weight(1f),
                        style = AppTypography.button.copy(fontSize = 17.sp),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // Unlike the decrease control, increase has no upper bound in this sheet. Only
                    // busy disables it.
                    Box(
                        Modifier
                            .width(56.dp)
                            .heightIn(min = 48.dp)
                            .background(Color(0xFFF7F3EA))
                            .semantics { contentDescription = "增加购买数量" }
                            .clickable(enabled = !state.busy) {
                                send(GroupBuyV1Event.Quantity(state.quantity + 1))
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("+", style = AppTypography.symbol.copy(fontSize = 17.sp), color = AppColors.textPrimary)
                    }
                }
                Spacer(Modifier.height(17.dp))
                Row(
                    Modifier,
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Cancel calls onDismiss directly instead of sending an event, and it is
                    // disabled while busy.
                    GroupBuyDetailButton("取消", Modifier.weight(1f), enabled = !state.busy, secondary = true, onClick = onDismiss)
                    // Confirm needs both a loaded activity and canJoin == true. A null activity
                    // leaves the button disabled even when the sheet is not busy.
                    GroupBuyDetailButton(
                        if (state.busy) "处理中..." else "确认参团",
                        Modifier.weight(1f),
                        enabled = !state.busy && state.activity?.canJoin == true,
                        onClick = onConfirm,
                    )
                }
            }
            // The snackbar host sits inside the sheet content, after the Column in the Box, so its
            // messages draw on top of the sheet rather than behind it.
            AppSnackbarHost(snackbar)
        }
    }
}

/**
 * Chooses the dialog from state.confirm. A blank value shows nothing, "EXIT" and "FULFILLMENT" go
 * to their own dialogs, "QUANTITY" gets the quantity wording, and any other non-blank value falls
 * through to the receipt confirmation.
 */
@Composable
fun GroupBuyConfirmDialog(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit) {
    if (state.confirm.isBlank()) return
    if (state.confirm == "EXIT") {
        GroupBuyExitDialog(state, send)
        return
    }
    if (state.confirm == "FULFILLMENT") {
        GroupBuyFulfillmentDialog(state, send)
        return
    }
    // Title and message are chosen by two separate when blocks keyed on the same value, so a new
    // confirm kind needs a branch in both.
    val title = when (state.confirm) {
        "QUANTITY" -> "修改购买数量"
        else -> "确认收货"
    }
    val message = when (state.confirm) {
        "QUANTITY" -> "修改数量前需要关闭原定金支付。确认关闭并更新购买数量？"
        else -> "确认已收到商品？"
    }
    // Outside dismissal is ignored while busy. The cancel button clears confirm with Confirm(""),
    // and dismissEnabled turns it off during a request.
    AppConfirmDialog(
        title = title,
        message = message,
        confirmText = "确认",
        onDismissRequest = { if (!state.busy) send(GroupBuyV1Event.Confirm("")) },
        onConfirm = { send(GroupBuyV1Event.Execute) },
        dismissText = "取消",
        onDismiss = { send(GroupBuyV1Event.Confirm("")) },
        confirmEnabled = !state.busy,
        dismissEnabled = !state.busy,
    )
}

/**
 * Asks the user to confirm the fulfillment method picked in state.selection.delivery. The message
 * changes by method, and Execute is sent on confirm.
 */
@Composable
private fun GroupBuyFulfillmentDialog(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit) {
    // Shared by outside dismissal and the dismiss action. It does nothing while busy and otherwise
    // clears confirm to close the dialog.
    val close = { if (!state.busy) send(GroupBuyV1Event.Confirm("")) }
    // Delivery 1 is express shipping and 2 is store pickup. Any other value, including 0, shows
    // the wording for depositing the order's fulfillment weight.
    val message = when (state.selection.delivery) {
        // A freight of 12 gives "快递费 ￥12，确认快递配送？". A missing price or freight prints "-" in place
        // of the amount.
        1 -> "快递费 ￥${state.price?.freight ?: "-"}，确认快递配送？"
        2 -> "确认预约门店自提？"
        else -> "确认将 ${state.order?.fulfillmentWeight}g 存入余料？"
    }
    AppConfirmDialog(
        title = "确认履约方式",
        message = message,
        confirmText = if (state.busy) "处理中..." else "确认选择",
        onDismissRequest = close,
        onConfirm = { send(GroupBuyV1Event.Execute) },
        confirmEnabled = !state.busy,
        dismissEnabled = !state.busy,
    )
}

/**
 * Exit confirmation with two guards against accidental exits: a countdown in state.exitSeconds and
 * a phrase the user must type into the field. The confirm button and the keyboard Done action
 * share one condition: not busy and canConfirmGroupBuyExit(exitSeconds, exitText). The wording
 * switches on whether the order is still waiting for its deposit.
 */
@Composable
private fun GroupBuyExitDialog(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit) {
    val close = { if (!state.busy) send(GroupBuyV1Event.Confirm("")) }
    // True only for the exact status "DEPOSIT_PENDING". A null order or any other status gives
    // false and selects the admin-review wording.
    val deposit = state.order?.status == "DEPOSIT_PENDING"
    AppDialog(onDismissRequest = close) {
        // The width is capped at 320dp, and verticalScroll keeps the longer review wording
        // reachable on short screens.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppSpacing.large)
                .padding(top = 18.dp, bottom = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .align(Alignment.CenterHorizontally)
                    .background(Color(0xFFFFF3C2), AppShapes.circle),
                contentAlignment = Alignment.Center,
            ) {
                Text("!", color = Color(0xFFB47B00), style = AppTypography.symbol.copy(fontSize = 21.sp), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(9.dp))
            Text(
                "确认退出团购",
                style = AppTypography.sectionTitle.copy(fontSize = 17.sp),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(AppSpacing.medium))
            // IntrinsicSize.Min gives the Row a definite height taken from the text column. That
            // lets the 3dp stripe's fillMaxHeight match the text. Inside the vertically scrolling
            // column there is otherwise no bounded height for it to fill.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .clip(AppShapes.tag)
                    .background(Color(0xFFFFF6F5)),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.width(3.dp).fillMaxHeight().background(Color(0xFFDF4B3F)))
                Column(
                    Modifier
                        .weight(1f)
                        .padding(horizontal = AppSpacing.medium, vertical = 11.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        buildAnnotatedString {
                            // With the deposit still pending, only the loss of the right to rejoin
                            // is stressed. Otherwise the text warns that exit needs admin review,
                            // the deposit is kept, and participation cannot be restored. The key
                            // phrases are drawn in bold red.
                            if (deposit) {
                                append("退出后将")
                                withStyle(SpanStyle(color = Color(0xFFD83B31), fontWeight = FontWeight.Bold)) {
                                    append("无法再次参与")
                                }
                                append("本次团购活动。")
                            } else {
                                append("退团需管理员审核，通过后已支付")
                                withStyle(SpanStyle(color = Color(0xFFD83B31), fontWeight = FontWeight.Bold)) {
                                    append("定金不退")
                                }
                                append("，且")
                                withStyle(SpanStyle(color = Color(0xFFD83B31), fontWeight = FontWeight.Bold)) {
                                    append("无法再次参与和恢复本次参团资格")
                                }
                                append("。")
                            }
                        },
                        color = AppColors.textBody,
                        style = AppTypography.body.copy(fontSize = 13.5.sp, lineHeight = 1.65.em),
                    )
                    // The extra hint appears only in the deposit-pending case, next to the wording
                    // it qualifies.
                    if (deposit) {
                        Text(
                            "如支付尚未关闭，退出申请将继续处理。",
                            Modifier.padding(top = AppSpacing.tiny),
                            color = AppColors.textSecondary,
                            style = AppTypography.hint,
                        )
                    }
                }
            }
            Spacer(Modifier.height(13.dp))
            // While the countdown is positive, the hint shows the remaining seconds. At 0 or below
            // it asks only for the typed phrase.
            Text(
                if (state.exitSeconds > 0) "请等待 ${state.exitSeconds} 秒，并手动输入以下文字" else "请手动输入以下文字完成确认",
                style = AppTypography.hint,
                color = AppColors.textSecondary,
            )
            Spacer(Modifier.height(AppSpacing.tiny))
            // The phrase shown for the user to type. Whether the typed text is accepted is decided
            // by canConfirmGroupBuyExit, not by this label.
            Text("我已确认退出本次团购且不退还定金", fontWeight = FontWeight.Bold, style = AppTypography.body)
            Spacer(Modifier.height(9.dp))
            val shape = RoundedCornerShape(5.dp)
            // The field is fully controlled. It shows state.exitText, so typed characters appear
            // only after the state holder stores the ExitText event and recomposes.
            BasicTextField(
                value = state.exitText,
                onValueChange = { send(GroupBuyV1Event.ExitText(it.take(20))) },
                enabled = !state.busy,
                singleLine = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(Color(0xFFFAF9F6))
                    .border(AppBorders.standard, AppColors.border, shape)
                    .heightIn(min = 40.dp)
                    .padding(horizontal = 11.dp, vertical = AppSpacing.small),
                textStyle = AppTypography.body.copy(fontSize = 13.5.sp, color = AppColors.textPrimary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    if (!state.busy && canConfirmGroupBuyExit(state.exitSeconds, state.exitText)) send(GroupBuyV1Event.Execute)
                }),
                decorationBox = { inner ->
                    androidx.compose.foundation.layout.Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the text is empty. It is drawn before
                        // inner(), so the cursor and text render over it.
                        if (state.exitText.isEmpty()) Text("请输入确认文字", style = AppTypography.body.copy(fontSize = 13.5.sp), color = AppColors.textHint)
                        inner()
                    }
                },
            )
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Positional arguments are enabled = !busy and secondary = true. The shared close
                // lambda also ignores taps while busy.
                GroupBuyRiskConfirmButton("取消", Modifier.weight(1f), !state.busy, true, close)
                // Label priority is busy, then countdown, then ready. For example, exitSeconds = 5
                // while not busy reads "5 秒后可退出", and the button stays disabled.
                GroupBuyRiskConfirmButton(
                    when {
                        state.busy -> "处理中..."
                        state.exitSeconds > 0 -> "${state.exitSeconds} 秒后可退出"
                        else -> "确认退出"
                    },
                    Modifier.weight(1f),
                    !state.busy && canConfirmGroupBuyExit(state.exitSeconds, state.exitText),
                    false,
                ) { send(GroupBuyV1Event.Execute) }
            }
        }
    }
}

/**
 * Button for the exit dialog. Primary uses a red fill with surface-colored text, and secondary
 * uses a surface fill with body text. Both use the same gray colors when disabled.
 */
@Composable
private fun GroupBuyRiskConfirmButton(
    label: String,
    modifier: Modifier,
    enabled: Boolean,
    secondary: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(5.dp)
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 39.dp),
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) AppColors.surface else Color(0xFFDF4B3F),
            contentColor = if (secondary) AppColors.textBody else AppColors.surface,
            disabledContainerColor = Color(0xFFDDD9D2),
            disabledContentColor = Color(0xFF9F9991),
        ),
        border = if (secondary && enabled) BorderStroke(AppBorders.divider, AppColors.border) else null,
        contentPadding = PaddingValues(horizontal = AppSpacing.small, vertical = AppSpacing.compact),
    ) {
        // Label text is centered, so a longer label such as the countdown text stays centered
        // within the weighted width.
        Text(label, style = AppTypography.button.copy(fontSize = 13.5.sp), textAlign = TextAlign.Center)
    }
}

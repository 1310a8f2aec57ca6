/*
 * Two full-screen dialogs share one frame. The first lists customer orders by type and sends a
 * chosen one into the current IMS session. The second is a read-only browser of a legacy
 * repository's teams and their message history, with a media preview. Each dialog remembers a
 * controller keyed on its repository and collects its StateFlow as Compose state. User taps launch
 * that controller's suspend calls on a coroutine scope tied to the composition. The order picker
 * also keeps local state for the single order being sent. While that send runs, the type chips,
 * the send and retry buttons and dismissal are all blocked.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.painterResource
import coil3.compose.AsyncImage
import com.garderex.userapp.core.im.ImMessage
import com.garderex.userapp.core.im.ImMessageType
import com.garderex.userapp.core.im.ims.ImsSessionController
import com.garderex.userapp.core.platform.NetworkVideoPlayer
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.repository.CustomerBusinessRepository
import com.garderex.userapp.domain.repository.CustomerOrder
import com.garderex.userapp.domain.repository.CustomerOrderType
import com.garderex.userapp.domain.repository.LegacyCustomerRepository
import kotlinx.coroutines.launch
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.publish_close_outline

/**
 * Bottom-sheet dialog for sending one order. The chip row switches the controller's order type,
 * and the lazy list shows the loaded orders with paging footers. The send action calls
 * session.sendOrder and closes the dialog only when that call returns true. If the session has a
 * pending business order, a retry card is placed above the list, and it uses the same
 * single-flight send path.
 */
@Composable
fun CustomerOrderPicker(
    repository: CustomerBusinessRepository,
    session: ImsSessionController,
    onDismiss: () -> Unit
) {
    // Keyed on the repository, so a different repository gets a fresh controller with its own
    // list, paging and error state.
    val ordersController = remember(repository) { CustomerOrdersController(repository) }
    val ordersState by ordersController.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Both sendingOrder and sendError are keyed on the session, so switching sessions drops a
    // stale in-flight marker and error message. sendingOrder is non-null exactly while a send
    // coroutine runs, and it also tells the list which card shows the spinner.
    var sendingOrder by remember(session) { mutableStateOf<CustomerOrder?>(null) }
    var sendError by remember(session) { mutableStateOf<String?>(null) }
    // Drives every enabled flag in the dialog, including dismissal, so nothing else can change
    // while a send is in flight.
    val sending = sendingOrder != null
    // Read on each recomposition. When it is non-null, the retry card below is shown.
    val pendingBusinessOrder = session.pendingBusinessOrder
    // Only one order may be in flight; further taps are ignored until it settles.
    val sendOrder: (CustomerOrder) -> Unit = { order: CustomerOrder ->
        if (sendingOrder == null) {
            // Set synchronously before launching, so a second tap in the same frame already sees a
            // non-null value and is ignored.
            sendingOrder = order
            sendError = null
            scope.launch {
                try {
                    // A failed send throws and reaches the catch block, which shows a message. Only
                    // a normal return dismisses the dialog.
                    session.sendBusinessOrder(order)
                    onDismiss()
                } catch (throwable: Throwable) {
                    // An exception without a message falls back to a fixed generic failure text.
                    sendError = throwable.message ?: "订单发送失败"
                } finally {
                    // Runs on success and on failure alike, so the chips, buttons and dismissal
                    // are re-enabled after every attempt.
                    sendingOrder = null
                }
            }
        }
    }

    // Keyed on the controller, so the initial MALL selection runs once per controller and not on
    // every recomposition.
    LaunchedEffect(ordersController) { ordersController.select(CustomerOrderType.MALL) }
    // Passing dismissEnabled = !sending blocks both the outside-tap dismissal and the close icon
    // while an order is being sent.
    CustomerPanelFrame(title = "发送订单", onDismiss = onDismiss, dismissEnabled = !sending, bottom = true) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.Top
        ) {
            // One chip per enum entry, in declaration order. Tapping the chip that is already
            // selected launches nothing, so the current list is not reloaded.
            CustomerOrderType.entries.forEach { type ->
                FilterChip(
                    selected = ordersState.type == type,
                    onClick = {
                        if (ordersState.type != type) scope.launch { ordersController.select(type) }
                    },
                    enabled = !sending,
                    label = { Text(type.label, style = AppTypography.compactAction) },
                    shape = AppShapes.pill,
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = AppColors.surfaceMuted,
                        labelColor = AppColors.textSecondary,
                        disabledContainerColor = AppColors.surfaceMuted,
                        disabledLabelColor = AppColors.textDisabled,
                        selectedContainerColor = AppColors.actionGold,
                        disabledSelectedContainerColor = AppColors.surfaceDisabled,
                        selectedLabelColor = AppColors.textPrimary
                    )
                )
            }
        }
        // Shown until the next send attempt clears it at the start of sendOrder.
        sendError?.let { error ->
            Text(
                text = error,
                color = AppColors.error,
                style = AppTypography.hint
            )
        }
        pendingBusinessOrder?.let { order ->
            Surface(
                shape = AppShapes.card,
                color = AppColors.surfaceMuted
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(AppSpacing.medium),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("上次发送待确认", color = AppColors.textPrimary, style = AppTypography.body)
                    // A blank order number falls back to the id. For example, number "" and id
                    // "A1" give "<type label> · A1".
                    Text(
                        text = "${order.type.label} · ${order.number.ifBlank { order.id }}",
                        color = AppColors.textSecondary,
                        style = AppTypography.hint
                    )
                    Text(
                        "请先确认这笔订单的发送结果，再发送其他订单",
                        color = AppColors.textSecondary,
                        style = AppTypography.hint
                    )
                    // Sends the same pending order through sendOrder, so the single-flight guard
                    // and the dismiss-on-success rule apply to it too.
                    OrderSendButton(
                        text = "重试原订单",
                        sending = sending,
                        enabled = !sending,
                        onClick = { sendOrder(order) }
                    )
                }
            }
        }
        // weight(1f) gives the list whatever height the frame column has left after the chips, the
        // error text and the retry card.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(vertical = AppSpacing.tiny),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
        ) {
            // The placeholder appears only when the list is empty. The when below ranks its cases:
            // loading first, then error, then the empty message. A load error with items already
            // shown is handled by the load-more footer instead.
            if (ordersState.items.isEmpty()) item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.section),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
                ) {
                    when {
                        ordersState.loading -> {
                            CircularProgressIndicator(
                                modifier = Modifier.size(AppSizes.progress),
                                color = AppColors.textGold
                            )
                            Text("正在加载订单…", color = AppColors.textHint, style = AppTypography.hint)
                        }
                        // Retry is disabled while sending, so the list cannot reload under the
                        // spinner of an order being sent.
                        ordersState.error != null -> {
                            Text("订单加载失败", color = AppColors.textPrimary, style = AppTypography.sectionTitle)
                            Text("请检查网络后重试", color = AppColors.textSecondary, style = AppTypography.hint)
                            TextButton(
                                onClick = { scope.launch { ordersController.loadMore() } },
                                enabled = !sending
                            ) { Text("重试") }
                        }
                        else -> {
                            Text(
                                "暂无${ordersState.type.label}",
                                color = AppColors.textPrimary,
                                style = AppTypography.sectionTitle
                            )
                            Text(
                                "可以切换其他订单类型查看",
                                color = AppColors.textHint,
                                style = AppTypography.hint,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
            // Keyed by order id, and LazyColumn requires those keys to be unique. Only the card
            // whose id matches sendingOrder shows the spinner, but every card is disabled while
            // any send runs.
            items(ordersState.items, key = { it.id }) { order ->
                CustomerOrderCard(
                    order = order,
                    sending = sendingOrder?.id == order.id,
                    enabled = !sending,
                    onSend = { sendOrder(order) }
                )
            }
            // The footer shows only when items exist and the controller reports more pages. All
            // three of its labels use the same loadMore call, so after a failed page the same
            // button acts as the retry.
            if (ordersState.items.isNotEmpty() && ordersState.more) item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = { scope.launch { ordersController.loadMore() } },
                        enabled = !ordersState.loading && !sending
                    ) {
                        if (ordersState.loading) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(AppSizes.progressSmall),
                                color = AppColors.textGold
                            )
                            Spacer(Modifier.width(AppSpacing.small))
                        }
                        Text(
                            when {
                                ordersState.loading -> "加载中…"
                                ordersState.error != null -> "加载失败，点击重试"
                                else -> "加载更多订单"
                            },
                            color = AppColors.textSecondary,
                            style = AppTypography.hint
                        )
                    }
                }
            }
            // When items exist and no page is left, an end-of-list banner takes the place of the
            // load-more footer.
            if (ordersState.items.isNotEmpty() && !ordersState.more) item {
                Text(
                    "————为您更新到此，一起拼单吧～～————",
                    modifier = Modifier.fillMaxWidth().padding(vertical = AppSpacing.section),
                    color = AppColors.textGold,
                    style = AppTypography.hint,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * One order row: an optional thumbnail, then title, detail and amount in a column, then the send
 * button. The order number and subtitle sit underneath. Blank optional fields are omitted, and a
 * blank title or number falls back to the type label or the id.
 */
@Composable
private fun CustomerOrderCard(
    order: CustomerOrder,
    sending: Boolean,
    enabled: Boolean,
    onSend: () -> Unit
) {
    Surface(
        shape = AppShapes.card,
        color = AppColors.surfaceMuted
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(AppSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                // With a blank image URL no slot is reserved, so the text column starts at the
                // left edge.
                if (order.imageUrl.isNotBlank()) {
                    AsyncImage(
                        model = order.imageUrl,
                        contentDescription = "订单商品图片",
                        modifier = Modifier.size(52.dp).clip(AppShapes.image),
                        contentScale = ContentScale.Crop
                    )
                }
                // weight(1f) lets the text column take the width between the image and the send
                // button, which keeps the button at the right edge.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = order.title.ifBlank { order.type.label },
                        color = AppColors.textPrimary,
                        style = AppTypography.body,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (order.detail.isNotBlank()) Text(
                        text = order.detail,
                        color = AppColors.textSecondary,
                        style = AppTypography.hint,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (order.amountText.isNotBlank()) Text(
                        text = order.amountText,
                        color = AppColors.price,
                        style = AppTypography.compactAction
                    )
                }
                OrderSendButton(
                    text = "发送",
                    sending = sending,
                    enabled = enabled,
                    onClick = onSend
                )
            }
            // Same fallback as the retry card: a blank number shows the order id.
            Text(
                "单号 ${order.number.ifBlank { order.id }}",
                color = AppColors.textSecondary,
                style = AppTypography.hint
            )
            if (order.subtitle.isNotBlank()) Text(
                order.subtitle,
                color = AppColors.textHint,
                style = AppTypography.hint
            )
        }
    }
}

/**
 * Pill button used for both send and retry. sending and enabled are independent flags. In the
 * picker, the order being sent has sending = true and enabled = false, so that button shows a
 * spinner and the in-progress label while disabled.
 */
@Composable
private fun OrderSendButton(
    text: String,
    sending: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        modifier = Modifier.heightIn(min = AppSizes.buttonMinHeight),
        enabled = enabled,
        shape = AppShapes.pill,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppColors.actionGold,
            contentColor = AppColors.textPrimary,
            disabledContainerColor = AppColors.surfaceDisabled,
            disabledContentColor = AppColors.textHint
        ),
        contentPadding = PaddingValues(horizontal = AppSpacing.medium, vertical = AppSpacing.compact)
    ) {
        if (sending) {
            CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressSmall),
                color = AppColors.textSecondary
            )
            Spacer(Modifier.width(AppSpacing.small))
        }
        Text(
            text = if (sending) "发送中…" else text,
            style = AppTypography.compactAction
        )
    }
}

/**
 * Read-only dialog over the legacy repository. With no team selected, it lists the teams. After a
 * team is chosen, it lists that team's messages, with a top row that loads earlier records.
 * Tapping a media message opens a second frame that plays the video or shows the image. Every
 * action is a suspend call on the controller, launched on the composition scope.
 */
@Composable
fun LegacyCustomerArchive(repository: LegacyCustomerRepository, onDismiss: () -> Unit) {
    // Keyed on the repository, so a new repository gets a fresh controller with its own team and
    // message state.
    val model = remember(repository) { CustomerArchiveController(repository) }
    val ui by model.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the message whose media is being previewed. Null means no preview frame is shown.
    val preview = remember { mutableStateOf<ImMessage?>(null) }
    DisposableEffect(Unit) { onDispose { } }
    // Loads the team directory once per controller, without refresh. The refresh link below passes
    // refresh = true.
    LaunchedEffect(model) { model.directory() }
    CustomerPanelFrame(
        title = "旧客服记录（只读）",
        onDismiss = onDismiss
    ) {
        Text(
            "这里只查询旧系统保存的记录，不发送消息、不切换当前 IMS 会话。",
            style = AppTypography.hint
        )
        // Placed above both views, so the same spinner covers directory, team and paging loads.
        if (ui.loading) CircularProgressIndicator(modifier = Modifier.size(AppSizes.progress))
        ui.error?.let { Text(it, style = AppTypography.hint) }
        // A null team selects the directory view. Any non-null team switches the whole body to
        // that team's message list.
        if (ui.team == null) {
            Text(
                text = "刷新旧团队",
                modifier = Modifier.clickable(enabled = !ui.loading) {
                    scope.launch { model.directory() }
                },
                style = AppTypography.hint
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                // The empty text is hidden while loading, so an empty list is not reported before
                // the first load finishes.
                if (ui.teams.isEmpty() && !ui.loading) item {
                    Text("暂无旧团队记录")
                }
                // Keyed by team code. Tapping a team hands it to the controller, whose state then
                // sets team and switches the view.
                items(ui.teams, key = { it.code }) { team ->
                    Column(
                        modifier = Modifier.clickable { scope.launch { model.select(team) } },
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                    ) {
                        Text(team.name, style = AppTypography.body)
                        Text(
                            "代号 ${team.code.ifBlank { "—" }} · 未读 ${team.unreadCount}",
                            style = AppTypography.hint
                        )
                        Text(team.lastMessage.ifBlank { "暂无摘要" }, style = AppTypography.hint, maxLines = 1)
                    }
                }
            }
        } else {
            // Tapping the header calls closeTeam, which leads back to the directory view.
            Text(
                text = "${ui.team?.name} · 选择其他旧团队",
                modifier = Modifier.clickable { scope.launch { model.closeTeam() } },
                style = AppTypography.body
            )
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)
            ) {
                // The paging row comes first in the list, so earlier records are requested from
                // the top. Loading more and retrying after a failure both call model.more().
                if (ui.more) item {
                    Text(
                        text = if (ui.loading) "加载中" else "加载更早记录 / 重试",
                        modifier = Modifier.clickable(enabled = !ui.loading) {
                            scope.launch { model.loadMore() }
                        },
                        style = AppTypography.hint
                    )
                }
                if (ui.messages.isEmpty() && !ui.loading) item {
                    Text("暂无旧系统消息记录")
                }
                // Messages are keyed by messageId. Only media-type messages open the preview when
                // tapped, and other rows ignore the tap.
                items(ui.messages, key = { it.messageId }) { history ->
                    Column(
                        modifier = Modifier.clickable {
                            if (history.type.isMediaMessage) preview.value = history
                        },
                        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
                    ) {
                        Text(
                            customerConversationTime(history.timestamp),
                            style = AppTypography.hint,
                            color = AppColors.textHint
                        )
                        Text("旧系统历史记录", style = AppTypography.hint, color = AppColors.textHint)
                        Text(customerServiceSystemText(history), style = AppTypography.body)
                        if (history.type.isMediaMessage) Text(
                            "点击查看旧媒体",
                            style = AppTypography.hint,
                            color = AppColors.textHint
                        )
                    }
                }
            }
        }
    }
    // Opens as a second dialog on top of the archive. Dismissing it only clears preview, and the
    // archive stays open.
    preview.value?.let { message ->
        CustomerPanelFrame(title = "旧客服媒体（只读）", onDismiss = { preview.value = null }) {
            // A null media URL becomes an empty string, which is then handed to the player or the
            // image loader.
            val url = message.mediaUrl.orEmpty()
            // Video is shown at a fixed 16:9 width-to-height ratio. Anything else is loaded as an
            // image, and weight(1f) lets it fill the remaining height.
            if (message.type == ImMessageType.VIDEO) NetworkVideoPlayer(
                url,
                Modifier.fillMaxWidth().aspectRatio(16 / 9f),
                isPlaying = true,
                showControls = true,
                isLooping = false,
                onPlaybackStateChanged = {},
                onPlaybackError = {},
                onPlaybackEnded = {},
            ) else AsyncImage(
                model = url,
                contentDescription = "旧客服图片预览",
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
        }
    }
}

/**
 * Wraps content in a dialog without the platform's default width. With bottom = true, it is a
 * sheet pinned to the bottom with an icon close button. Otherwise it is a padded, centered card
 * with a text close link. dismissEnabled gates the outside-tap dismissal and both close controls.
 */
@Composable
private fun CustomerPanelFrame(
    title: String,
    onDismiss: () -> Unit,
    dismissEnabled: Boolean = true,
    bottom: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) = Dialog(
    onDismissRequest = { if (dismissEnabled) onDismiss() },
    properties = DialogProperties(
        usePlatformDefaultWidth = false
    )
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = if (bottom) Alignment.BottomCenter else Alignment.Center
    ) {
        // The panel is always 85% of the dialog height. The outer padding is added only in card
        // mode, so the sheet reaches the screen edges.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
                .then(if (bottom) Modifier else Modifier.padding(AppSpacing.medium)),
            shape = if (bottom) AppShapes.bottomSheet else AppShapes.card,
            color = AppColors.surface
        ) {
            // In sheet mode, navigation-bar padding keeps the content above the system navigation
            // bar. Spacing is also tighter than in card mode.
            Column(
                modifier = Modifier
                    .then(if (bottom) Modifier.navigationBarsPadding() else Modifier)
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = if (bottom) AppSpacing.small else AppSpacing.medium),
                verticalArrangement = Arrangement.spacedBy(if (bottom) AppSpacing.tiny else AppSpacing.medium),
                horizontalAlignment = Alignment.Start
            ) {
                // In this file, only the order picker passes bottom = true, which explains why the
                // icon's description names the order-sending dialog.
                if (bottom) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            title,
                            modifier = Modifier.weight(1f),
                            color = AppColors.textPrimary,
                            style = AppTypography.sectionTitle
                        )
                        IconButton(onClick = onDismiss, enabled = dismissEnabled) {
                            Icon(
                                painter = painterResource(Res.drawable.publish_close_outline),
                                contentDescription = "关闭发送订单",
                                modifier = Modifier.size(AppSizes.iconMedium),
                                tint = if (dismissEnabled) AppColors.textSecondary else AppColors.textDisabled
                            )
                        }
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(title, style = AppTypography.sectionTitle)
                        Text(
                            "关闭",
                            modifier = Modifier.clickable(enabled = dismissEnabled) { onDismiss() },
                            style = AppTypography.body
                        )
                    }
                }
                // Content runs in ColumnScope, so callers can use Modifier.weight to make a list
                // fill the remaining height.
                content()
            }
        }
    }
}

private val ImMessageType.isMediaMessage: Boolean
    get() = this == ImMessageType.IMAGE || this == ImMessageType.VIDEO

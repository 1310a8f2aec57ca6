/*
 * Renders a group-buy product detail screen from GroupBuyDetailViewModel's uiState flow and its
 * one-shot effect flow. On entry the screen sends Load once, then shows a spinner, a retryable
 * status view or the product content, depending on whether detail has arrived. User actions go
 * through onEvent, which checks login before passing Join to the view model; all other events pass
 * straight through. Effects from the view model either navigate to the deposit step or show a
 * snackbar in GroupMessageHost. The spec dialog appears whenever state.showSpecSheet is true, and
 * its controls only send events, so the view model owns the selection and the quantity.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.R
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.HtmlContent
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuyProductDetail
import com.garderex.userapp.domain.model.GroupBuySpecOption
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.feature.order.OrderBottomSheet
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bag_cart_icon
import userapp.shared.generated.resources.group_countdown_bg
import userapp.shared.generated.resources.group_go_icon
import userapp.shared.generated.resources.group_order_icon
import userapp.shared.generated.resources.group_quantity_icon
import userapp.shared.generated.resources.group_spec_icon

@Composable
fun GroupBuyDetailScreen(
    viewModel: GroupBuyDetailViewModel,
    onBack: () -> Unit,
    onNavigateDeposit: (Long, String, Int, String) -> Unit,
    authRepository: AuthRepository? = null,
    onRequireLogin: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The lambda is remembered with its captured values as keys, so child composables get the same
    // instance on each recomposition until the scope, view model, repository or login callback
    // changes.
    val onEvent = remember(scope, viewModel, authRepository, onRequireLogin) {
        { event: GroupBuyDetailEvent ->
            // Joining a group requires login; other events go straight to the view model.
            if (event == GroupBuyDetailEvent.Join) {
                scope.launch {
                    // first() reads the current login value, suspending until the flow emits one.
                    // With a null authRepository the session is null, so Join without a
                    // repository always ends in onRequireLogin.
                    val isLoggedIn = authRepository?.observeSession()?.first() != null
                    if (isLoggedIn) {
                        viewModel.sendEvent(event)
                    } else {
                        onRequireLogin()
                    }
                }
            } else {
                viewModel.sendEvent(event)
            }
            // The if branch yields a Job from launch, so the explicit Unit keeps the lambda's type
            // as (GroupBuyDetailEvent) -> Unit.
            Unit
        }
    }

    // Keyed on Unit, so Load is sent once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyDetailEvent.Load)
    }
    // Effects are handled one at a time. showSnackbar suspends until the snackbar is dismissed or
    // times out, so a NavigateDeposit emitted during a message is handled only after the message goes away.
    LaunchedEffect(Unit) {
        viewModel.effect.collect { effect ->
            when (effect) {
                is GroupBuyDetailEffect.NavigateDeposit -> onNavigateDeposit(effect.activityId, effect.pinkOrderId, effect.purchaseQuantity, effect.attrValueId)
                is GroupBuyDetailEffect.ShowError -> snackbarHostState.showSnackbar(effect.message)
            }
        }
    }

    Box(modifier = modifier.fillMaxSize().background(GroupBg)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupBuyDetailHeader(
                activityId = viewModel.activityId,
                onBack = onBack
            )

            val detail = state.detail
            // The branch order matters. The spinner appears only while loading with no detail, so
            // a reload after detail exists keeps the content on screen. Detail that is null while
            // not loading falls to the error view.
            when {
                state.loading && detail == null -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = GroupGold)
                    }
                }

                detail == null -> {
                    // When error is null, the fixed fallback text is shown, and the status type is
                    // inferred from an empty error string.
                    val message = state.error ?: "商品信息加载失败"
                    CommonStatusContent(
                        type = inferCommonStatusType("团购商品加载失败", state.error.orEmpty()),
                        description = message,
                        onAction = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.Load) } },
                        modifier = Modifier.fillMaxSize()
                    )
                }

                else -> {
                    GroupBuyDetailContent(
                        state = state,
                        onEvent = onEvent
                    )
                }
            }
        }
        // Placed after the Column inside the Box, so the message host draws above the content at
        // the center.
        GroupMessageHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.Center)
        )
    }

    // The sheet opens even when detail is null. In that case the spec grid is empty and only the
    // quantity row appears.
    if (state.showSpecSheet) {
        GroupSpecSheet(
            detail = state.detail,
            selectedId = state.selectedAttrValueId,
            quantity = state.quantity,
            onSelect = remember(viewModel) { { valueId: String -> viewModel.sendEvent(GroupBuyDetailEvent.SelectSpec(valueId)) } },
            onDecrease = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.ChangeQuantity(-1)) } },
            onIncrease = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.ChangeQuantity(1)) } },
            onDismiss = remember(viewModel) { { viewModel.sendEvent(GroupBuyDetailEvent.CloseSpecSheet) } }
        )
    }
}

/*
 * Renders a group-buy detail page from a state object, sending user actions back through onEvent.
 * It picks the selected spec, keeps a clock that updates every second, and works out the countdown
 * and closed state from that clock. A scrolling column shows the media, countdown strip and detail
 * cards. An action button pinned to the bottom sends Join events.
 */

@Composable
private fun GroupBuyDetailContent(
    state: GroupBuyDetailState,
    onEvent: (GroupBuyDetailEvent) -> Unit,
) {
    // Nothing is drawn until the detail is loaded.
    val detail = state.detail ?: return
    // Uses the spec matching the selected key, else the first spec, else an all-blank option, so
    // the child composables always get a non-null spec even when the spec list is empty.
    val selected = detail.specs.firstOrNull { it.selectionKey == state.selectedAttrValueId }
        ?: detail.specs.firstOrNull()
        ?: GroupBuySpecOption("", "", emptyList(), "", "", "", "", "")
    // Keyed on activityId, so a different activity resets the clock and restarts the ticking
    // effect below.
    val nowMs = remember(detail.activityId) { mutableLongStateOf(currentTimeMillis()) }
    // Refreshes the clock once per second so the countdown keeps ticking.
    LaunchedEffect(detail.activityId) {
        while (true) {
            delay(1_000L)
            nowMs.longValue = currentTimeMillis()
        }
    }
    val rawRemaining = detail.stopTimeMs - nowMs.longValue
    val remainingMs = rawRemaining.coerceAtLeast(0L)
    // A zero start time means there is no pre-start phase.
    val isBeforeStart = detail.startTimeMs > 0L && nowMs.longValue < detail.startTimeMs
    // A zero stop time means the activity never closes. For example, stop 10_000 and now 12_000
    // give raw -2_000, remaining 0, so it is closed.
    val isClosed = detail.stopTimeMs > 0L && remainingMs <= 0L
    // Before the start, the strip counts down to the start time; after that it counts down to the
    // stop time.
    val countdownMs = if (isBeforeStart) {
        (detail.startTimeMs - nowMs.longValue).coerceAtLeast(0L)
    } else {
        remainingMs
    }
    // A closed activity shows the ended label even if the user has already joined.
    val submitText = when {
        isClosed -> "拼团已结束"
        detail.userJoined -> "已报名"
        else -> "立即报名"
    }
    val totalText = calculateGroupBuyTotal(detail, selected, state.quantity)

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The bottom padding lets the last card scroll clear of the action bar drawn over the
        // list.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 74.dp)) {
            item {
                GroupDetailMedia(detail = detail)
                GroupCountdownStrip(remainingMs = countdownMs)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(GroupBg)
                        .padding(AppSpacing.small),
                ) {
                    GroupProductSummary(detail, selected, totalText)
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupDetailPurchaseCard(state, detail, selected, onEvent)
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupFulfillmentCard()
                    Spacer(Modifier.height(AppSpacing.small))
                    GroupProductDescription(detail = detail)
                }
            }
        }
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(AppColors.surface)
                .navigationBarsPadding()
                .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
            contentAlignment = Alignment.TopStart,
        ) {
            // While joining, the label changes and enabled blocks repeat taps; gold depends only
            // on whether the activity is closed.
            GroupDetailActionButton(
                text = if (state.joining) "报名中..." else submitText,
                loading = state.joining,
                gold = !isClosed,
                enabled = !isClosed && !state.joining,
                modifier = Modifier.fillMaxWidth(),
                onClick = { onEvent(GroupBuyDetailEvent.Join) },
            )
        }
    }
}

/*
 * Draws the top of a group-buy product detail screen: a header with a fixed title, and a square
 * image gallery with a page counter. The header passes on the route string built from the activity
 * id, and the gallery builds its image list once and shares it between the pager and the counter,
 * so both agree on the page count.
 */

/**
 * Fills GroupBuyHeader with this screen's title and with the route built from activityId.
 */
@Composable
private fun GroupBuyDetailHeader(activityId: Long, onBack: () -> Unit) {
    GroupBuyHeader(title = "商品详情", pagePath = AppRoutes.groupBuyDetail(activityId), onBack = onBack)
}

@Composable
private fun GroupDetailMedia(detail: GroupBuyProductDetail) {
    // Uses the slider images, or the main image if there are none, and drops blank entries. If
    // nothing is left, one empty entry keeps a single page. For example, no slider images and a
    // blank main image give one page that shows no picture and a counter of 1/1.
    val images = detail.product.sliderImages.ifEmpty { listOf(detail.product.image) }.filterNot(String::isBlank).ifEmpty { listOf("") }
    // The page count is read from the same list that the counter shows.
    val pagerState = rememberPagerState(pageCount = { images.size })
    Box(
        Modifier.fillMaxWidth().aspectRatio(1f).background(AppColors.surface),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank entry leaves its page showing only the surface background.
        HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
            if (images[page].isNotBlank()) {
                AsyncImage(images[page], detail.product.storeName, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            }
        }
        // Semi-transparent page counter near the bottom of the gallery
        Box(
            Modifier.align(Alignment.BottomCenter).padding(bottom = 43.dp)
                .width(45.dp).heightIn(min = 22.dp).clip(AppShapes.tag)
                .background(Color(0x88000000)),
            contentAlignment = Alignment.Center,
        ) {
            // currentPage counts from zero, so the third of five images shows "3/5".
            Text("${pagerState.currentPage + 1}/${images.size}", style = AppTypography.body, color = Color.White, textAlign = TextAlign.Center)
        }
    }
}

/*
 * Renders the group-buy countdown banner and computes the order total shown for a chosen spec and
 * quantity. The banner stacks a stretched background image under a row holding a fixed label and a
 * countdown that GroupDetailCountdown turns into days, hours, minutes and seconds. The price calculation
 * treats each unparsable number as zero when multiplying weight by labor cost and adding the extra
 * fee. It counts at least one item, so a quantity of zero or below is priced as one.
 */

/**
 * The Box draws its children in order, so the image is laid first as the backdrop and the row is
 * drawn over it; FillBounds stretches the image to the fixed 54dp height without keeping its
 * aspect ratio.
 */
@Composable private fun GroupCountdownStrip(remainingMs: Long) = Box(Modifier.fillMaxWidth().height(54.dp)) { Image(painterResource(Res.drawable.group_countdown_bg), null, contentScale = ContentScale.FillBounds, modifier = Modifier.fillMaxSize()); Row(Modifier.fillMaxSize().padding(horizontal = AppSpacing.large), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text("数量有限，拼手速", color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.sectionTitle); GroupDetailCountdown(remainingMs) } }
/**
 * For example, 90061000 ms gives 90061 s, shown as 01:01:01:01 (days, hours, minutes, seconds),
 * so whole days are kept. Negative input is clamped to 00:00:00:00. A colon is placed only
 * between boxes, never after the last.
 */
@Composable private fun GroupDetailCountdown(remainingMs: Long) { val total = (remainingMs / 1000).coerceAtLeast(0); val values = listOf(total / 86400, (total / 3600) % 24, (total / 60) % 60, total % 60); Row(verticalAlignment = Alignment.CenterVertically) { values.forEachIndexed { index, value -> Box(Modifier.size(20.dp).clip(AppShapes.tag).background(AppColors.surface), contentAlignment = Alignment.Center) { Text(value.toString().padStart(2, '0'), color = Color(0xFFF52929), style = AppTypography.body, textAlign = TextAlign.Center) }; if (index < values.lastIndex) Text(":", color = Color(0xFFF52929), style = AppTypography.body, modifier = Modifier.padding(horizontal = AppSpacing.micro)) } } }
// Without a labor cost the unit price falls back to the total wage, then the spec's total price.
fun calculateGroupBuyTotal(detail: GroupBuyProductDetail, spec: GroupBuySpecOption, quantity: Int): String { val unit = when { spec.laborCost.isBlank() -> detail.totalWageYuan.toDoubleOrNull() ?: spec.totalPrice.toDoubleOrNull() ?: 0.0; else -> (spec.weight.toDoubleOrNull() ?: 0.0) * (spec.laborCost.toDoubleOrNull() ?: 0.0) + (spec.additionalFee.toDoubleOrNull() ?: 0.0) }; return toMoneyText(unit * quantity.coerceAtLeast(1)) }

/*
 * Renders a card that summarizes a group-buy product for one chosen spec option. The card shows a
 * price line, a fee line, an in-stock tag with the store name, and the weight. Data flows one way,
 * from the detail, the option and a preformatted total into Text elements, and nothing is stored
 * or changed. Blank option fields are swapped for fallback text, so the labels never show an empty
 * amount.
 */

/**
 * The total is placed verbatim after the yuan sign, so the caller must format it. For example,
 * "128.00" shows as "￥128.00" followed by the small "起" suffix.
 */
@Composable
private fun GroupProductSummary(
    detail: GroupBuyProductDetail,
    option: GroupBuySpecOption,
    total: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(AppSpacing.small),
        verticalArrangement = Arrangement.Top,
    ) {
        // Bottom alignment, together with the suffix's bottom padding, keeps the small "起" sitting
        // low beside the larger price.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "￥$total",
                color = GroupRed,
                fontWeight = FontWeight.Bold,
                style = AppTypography.keyData,
            )
            Spacer(modifier = Modifier.width(AppSpacing.micro))
            Text(
                text = "起",
                color = GroupRed,
                modifier = Modifier.padding(bottom = AppSpacing.micro),
                style = AppTypography.assistLabel,
            )
        }
        // Both fees share one Text line, labor per gram and the extra fee per piece, separated by
        // two spaces. A blank laborCost with an additionalFee of "5" yields "工费￥0.00/g  附加费￥5/件".
        Text(
            text =
                buildString {
                    append("工费￥")
                    append(option.laborCost.ifBlank { "0.00" })
                    append("/g  ")
                    append("附加费￥")
                    append(option.additionalFee.ifBlank { "0.00" })
                    append("/件")
                },
            color = AppColors.textSecondary,
            style = AppTypography.hint,
        )
        Spacer(modifier = Modifier.height(AppSpacing.small))
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 32dp width with only a minimum height lets the tag grow taller under
            // larger fonts but never wider, and the Box centers the label.
            Box(
                modifier =
                    Modifier
                        .width(32.dp)
                        .heightIn(min = 20.dp)
                        .clip(AppShapes.tag)
                        .background(Color(0xFFF52929)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "现货",
                    color = Color.White,
                    style = AppTypography.hint,
                )
            }
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // A single line with an ellipsis stops a long store name from wrapping and making the
            // row taller.
            Text(
                text = detail.product.storeName,
                color = GroupText,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.pageTitle,
            )
        }
        Spacer(modifier = Modifier.height(AppSpacing.tiny))
        // A blank weight becomes "--", so the line reads "重量：--克" with the unit still appended.
        Text(
            text = "重量：${option.weight.ifBlank { "--" }}克",
            color = AppColors.textSecondary,
            style = AppTypography.hint,
        )
    }
}

/*
 * Renders the purchase section of a group-buy detail screen from the screen state, the product
 * detail and the selected spec option. Data flows one way: shown values come from option,
 * state.quantity and detail.quota. Every user action goes back out as a GroupBuyDetailEvent
 * through onEvent, and nothing is changed locally. Blank option strings fall back to placeholder
 * text so no metric or selector renders empty.
 */

// Purchase card: the spec metrics, the spec selector and the quantity stepper.
@Composable
private fun GroupDetailPurchaseCard(
    state: GroupBuyDetailState,
    detail: GroupBuyProductDetail,
    option: GroupBuySpecOption,
    onEvent: (GroupBuyDetailEvent) -> Unit
) {
    // Clip comes before background so the surface colour takes the card shape, and the horizontal
    // padding then applies inside the card to all three rows.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.small)
    ) {
        // Each of the three metrics has weight 1f, so they split the width left after the icon and
        // spacer equally, with a MetricDivider between neighbours.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(Res.drawable.group_order_icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // A blank weight shows "--" instead of an empty value.
            AttributeMetric(
                value = option.weight.ifBlank { "--" },
                label = "克重",
                modifier = Modifier.weight(1f)
            )
            MetricDivider()
            // A blank laborCost becomes "0.00", giving "￥0.00/g", while "12.5" gives "￥12.5/g";
            // the string is shown as given, not reformatted.
            AttributeMetric(
                value = "￥${option.laborCost.ifBlank { "0.00" }}/g",
                label = "工费",
                modifier = Modifier.weight(1f)
            )
            MetricDivider()
            // Same blank fallback as the labour cost, but with no per-gram suffix.
            AttributeMetric(
                value = "￥${option.additionalFee.ifBlank { "0.00" }}",
                label = "附加费",
                modifier = Modifier.weight(1f)
            )
        }
        GroupDetailDivider()
        // remember keyed on onEvent keeps the same click lambda across recompositions until
        // onEvent itself changes; a blank suk shows the selection prompt instead.
        GroupDetailSelector(
            icon = Res.drawable.group_spec_icon,
            label = "选择规格",
            value = option.suk.ifBlank { "请选择规格" },
            onClick = remember(onEvent) { { onEvent(GroupBuyDetailEvent.OpenSpecSheet) } }
        )
        GroupDetailDivider()
        // heightIn keeps this row at least 44dp tall even when its content is shorter.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(Res.drawable.group_quantity_icon),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(AppSpacing.small))
            // Weight 1f lets the label take the free space, pushing the stepper to the row's end.
            Text(
                text = "数量",
                modifier = Modifier.weight(1f),
                color = GroupText,
                style = AppTypography.body
            )
            // max is the quota coerced to at least 1, so a detail.quota of 0 or -3 is passed as 1. The
            // callbacks only send ChangeQuantity(-1) or ChangeQuantity(1), and this card applies
            // no bound to state.quantity itself.
            GroupQuantityStepper(
                quantity = state.quantity,
                max = detail.quota.coerceAtLeast(1),
                onDecrease = remember(onEvent) { { onEvent(GroupBuyDetailEvent.ChangeQuantity(-1)) } },
                onIncrease = remember(onEvent) { { onEvent(GroupBuyDetailEvent.ChangeQuantity(1)) } }
            )
        }
    }
}

/*
 * Draws pieces of a group-buy detail layout: a bold value over a secondary label, a short vertical
 * bar and a full-width line in the same light gray, and a rounded quantity stepper. None hold
 * state; the stepper shows the quantity it is given and hands taps to onDecrease and onIncrease,
 * so the caller owns the count and any limits.
 */

// Metric, divider and quantity stepper composables.

@Composable
private fun AttributeMetric(
    value: String,
    label: String,
    modifier: Modifier = Modifier
) {
    // Top-packed, left-aligned column; the value is capped at one line while the label may wrap.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = value,
            color = GroupText,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = AppTypography.body
        )
        Spacer(modifier = Modifier.height(AppSpacing.micro))
        Text(
            text = label,
            color = AppColors.textSecondary,
            style = AppTypography.hint
        )
    }
}

/**
 * Vertical bar 28dp tall and AppBorders.divider wide; padding comes before background, so the side
 * gaps stay transparent and only the thin line is colored.
 */
@Composable
private fun MetricDivider() {
    Box(
        modifier = Modifier
            .padding(horizontal = AppSpacing.small)
            .width(AppBorders.divider)
            .height(28.dp)
            .background(Color(0xFFF1F3F8))
    )
}

/**
 * Horizontal counterpart of MetricDivider, spanning the full width at divider thickness.
 */
@Composable
private fun GroupDetailDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(AppBorders.divider)
            .background(Color(0xFFF1F3F8))
    )
}

@Composable
private fun GroupQuantityStepper(
    quantity: Int,
    max: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit
) {
    // IntrinsicSize.Min gives the row a definite height taken from its content, so the
    // fillMaxHeight separators and count box match it instead of the whole available height;
    // heightIn sets a 32dp floor, and clip runs before background so the fill follows the tag
    // shape.
    Row(
        modifier = Modifier
            .height(IntrinsicSize.Min)
            .heightIn(min = 32.dp)
            .clip(AppShapes.tag)
            .background(Color(0xFFF6F7F9)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The flag is quantity > 1: with quantity 1 and max 5, "-" gets false and "+" gets true;
        // at 5 of 5 it is the reverse.
        QuantityButton("-", quantity > 1, onDecrease)
        Box(
            modifier = Modifier
                .width(AppBorders.divider)
                .fillMaxHeight()
                .background(AppColors.surface)
        )
        // A fixed 36dp width keeps the stepper from resizing as the count gains or loses digits.
        Box(
            modifier = Modifier
                .width(36.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = quantity.toString(),
                color = GroupText,
                style = AppTypography.body,
                textAlign = TextAlign.Center
            )
        }
        Box(
            modifier = Modifier
                .width(AppBorders.divider)
                .fillMaxHeight()
                .background(AppColors.surface)
        )
        QuantityButton("+", quantity < max, onIncrease)
    }
}

/*
 * Draws a parameterless card with two rows split by a divider: a shipping row with an icon, a time
 * text and a place text, and a guarantee row with an icon beside two stacked lines. All text is
 * literal, so every group buy shows the same card.
 */

// Shipping info and platform guarantee card on the group buy detail page.
@Composable
private fun GroupFulfillmentCard() {
    // Clip comes before background so the surface colour fills only the card shape; padding comes
    // after background so the inset area is coloured too.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .padding(horizontal = AppSpacing.small),
    ) {
        // heightIn sets only a minimum, so the row grows if the text wraps or the font scale is
        // larger.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null contentDescription, accessibility services skip the icon and read only
            // the texts.
            Image(
                painter = painterResource(Res.drawable.bag_cart_icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(AppSpacing.small))
            // weight(1f) gives this text the width left after the place text is measured, which
            // pushes the place text to the row's right end.
            Text("72小时内发货", modifier = Modifier.weight(1f), color = GroupText, style = AppTypography.body)
            Text("广东深圳", color = GroupText, style = AppTypography.body)
        }
        GroupDetailDivider()
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupGuaranteeIcon()
            Spacer(Modifier.width(AppSpacing.small))
            // Stacks the main line over a hint line in the secondary text colour.
            Column {
                Text("买的放心，用的称心", color = GroupText, style = AppTypography.body)
                Text("平台有保障", color = AppColors.textSecondary, style = AppTypography.hint)
            }
        }
    }
}

/*
 * Two file-private composables for the group-buy detail page: a small icon drawn on a canvas, and
 * a card with a bold "产品详情" (product details) title above the product's HTML content. Only code in
 * this same file can place them.
 */

// Small guarantee icon: an outlined cuff with a thumbs-up hand, drawn on a canvas.
@Composable
private fun GroupGuaranteeIcon() {
    // Every coordinate below is a fraction of the canvas size, so the drawing scales with the 20dp
    // box.
    Canvas(modifier = Modifier.size(20.dp)) {
        // The stroke width is converted to pixels once so the rectangle and the hand share one
        // line weight; at density 2 this is 2.7px.
        val stroke = 1.35.dp.toPx()
        val color = Color(0xFF434343)
        // The cuff spans 8% to 31% of the width and 48% to 87% of the height. The hand path starts
        // at x = 31%, so it meets the cuff's right edge.
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * .08f, size.height * .48f),
            size = Size(size.width * .23f, size.height * .39f),
            cornerRadius = CornerRadius(size.width * .04f),
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The outline runs from the cuff's lower right along the palm and up the fingers. It then
        // goes back across their tops at 32% height, over the thumb tip near 5%, and down to (32%,
        // 48%). It is left open because it is only stroked.
        val hand = Path().apply {
            moveTo(size.width * .31f, size.height * .78f)
            lineTo(size.width * .47f, size.height * .78f)
            cubicTo(size.width * .58f, size.height * .82f, size.width * .75f, size.height * .82f, size.width * .80f, size.height * .70f)
            lineTo(size.width * .91f, size.height * .46f)
            cubicTo(size.width * .94f, size.height * .38f, size.width * .88f, size.height * .32f, size.width * .80f, size.height * .32f)
            lineTo(size.width * .59f, size.height * .32f)
            lineTo(size.width * .62f, size.height * .15f)
            cubicTo(size.width * .64f, size.height * .05f, size.width * .49f, size.height * .04f, size.width * .45f, size.height * .15f)
            lineTo(size.width * .32f, size.height * .48f)
        }
        // Round caps and joins soften the open ends and corners to match the cuff's style.
        drawPath(hand, color, style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

@Composable
private fun GroupProductDescription(detail: GroupBuyProductDetail) {
    // The card is clipped before the background so the surface color takes the card shape. Padding
    // comes last, which insets the content while the background still fills the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.small),
    ) {
        // The 44dp minimum gives the title row a fixed floor but lets it grow for larger text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = "产品详情",
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                color = GroupText,
            )
        }
        // ifBlank shows "暂无商品详情" (no product details) when the content is empty or whitespace
        // only, so the title never sits above an empty body.
        HtmlContent(
            html = detail.product.content.ifBlank { "暂无商品详情" },
            color = GroupText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = AppSpacing.small),
        )
    }
}

/*
 * Two private building blocks for the group-buy detail screen: a pill-shaped action button and a
 * tappable selector row. Both draw with the shared GroupGold, GroupText and GroupHint colours and
 * attach taps through detailClick, so changing those values restyles both pieces together.
 */

/**
 * The gold flag picks both the fill and the text colour, while enabled alone decides whether taps
 * are handled.
 */
@Composable
private fun GroupDetailActionButton(
    text: String,
    loading: Boolean,
    gold: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The clip comes before the background so the gold or grey fill takes the pill shape, and
    // heightIn keeps the button at least 44dp tall.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(AppShapes.pill)
            .background(if (gold) GroupGold else Color(0xFFCCCCCC))
            // Clickable only while enabled
            .let { if (enabled) it.detailClick(onClick) else it },
        contentAlignment = Alignment.Center
    ) {
        // While loading, a fixed 20dp white spinner replaces the label, so the button keeps its
        // height and width.
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), Color.White, strokeWidth = AppBorders.progress)
        } else {
            Text(
                text,
                color = if (gold) GroupText else GroupHint,
                fontWeight = FontWeight.Bold,
                style = AppTypography.button
            )
        }
    }
}

@Composable
private fun GroupDetailSelector(icon: DrawableResource, label: String, value: String, onClick: () -> Unit) {
    // detailClick wraps the full-width row, so a tap anywhere on it fires onClick.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).detailClick(onClick),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        Image(painterResource(icon), null, Modifier.size(16.dp))
        Spacer(Modifier.width(AppSpacing.small))
        // weight(1f) gives the label all spare width, pushing the value and arrow to the right
        // edge.
        Text(label, Modifier.weight(1f), color = GroupText, style = AppTypography.body)
        // Only an exact match with the placeholder string shows the hint colour; long values stay
        // on one line with an ellipsis.
        Text(
            value,
            color = if (value == "请选择规格") GroupHint else GroupText,
            style = AppTypography.body,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.width(AppSpacing.small))
        Image(painterResource(Res.drawable.group_go_icon), null, Modifier.size(16.dp))
    }
}

/*
 * Draws the group-buy spec picker as a bottom sheet: a header with image, price and current
 * choice, a grid of spec pills, and a quantity stepper. The sheet keeps no state of its own; the
 * caller owns the selected key and quantity and changes them through the onSelect, onDecrease and
 * onIncrease callbacks, after which the sheet is redrawn with the new values. The price comes from
 * calculateGroupBuyTotal for the resolved spec and quantity.
 */

// Quantity stepper button; only clickable while enabled, greyed out otherwise.
@Composable
private fun QuantityButton(
  text: String,
  enabled: Boolean,
  onClick: () -> Unit,
) {
  Box(
    modifier =
      Modifier
        .width(32.dp)
        .fillMaxHeight()
        .let { if (enabled) it.detailClick(onClick) else it },
    contentAlignment = Alignment.Center,
  ) {
    Text(
      text = text,
      color = if (enabled) GroupText else Color(0xFFB8BCC4),
      style = AppTypography.pageTitle,
    )
  }
}

/**
 * Stateless sheet body; detail may be null while loading, in which case the spec grid is empty and
 * the price shows 0.00.
 */
@Composable
private fun GroupSpecSheet(
  detail: GroupBuyProductDetail?,
  selectedId: String?,
  quantity: Int,
  onSelect: (String) -> Unit,
  onDecrease: () -> Unit,
  onIncrease: () -> Unit,
  onDismiss: () -> Unit,
) {
  // The first product attribute's name labels both the header line and the section title; a
  // missing or blank name falls back to the fixed label.
  val optionLabel = detail?.productAttributes?.firstOrNull()?.name.orEmpty().ifBlank { "重量" }
  // Resolves the spec used for price and header. When selectedId is null or matches no spec key,
  // the first spec is used, while the pills below still compare against selectedId itself and so
  // may show none selected.
  val selected = detail?.specs?.find { it.selectionKey == selectedId } ?: detail?.specs?.firstOrNull()
  // First slider image, falling back to the main product image.
  val imageUrl = detail?.product?.sliderImages?.firstOrNull().orEmpty().ifBlank { detail?.product?.image.orEmpty() }
  // Both a detail and a resolved spec are needed to price; otherwise a literal zero amount is
  // shown.
  val total = if (detail != null && selected != null) calculateGroupBuyTotal(detail, selected, quantity) else "0.00"
  OrderBottomSheet(onDismiss = onDismiss) {
    GroupSpecSheetContent(
      title = optionLabel,
      options = detail?.specs.orEmpty(),
      selectedOption = selected,
      onDismiss = onDismiss,
      imageUrl = imageUrl,
      detail = detail,
      price = total,
      selectedKey = selectedId,
      onSelect = { option -> onSelect(option.selectionKey) },
      quantity = quantity,
      onDecrease = onDecrease,
      onIncrease = onIncrease,
    )
  }
}

/*
 * Draws the spec-picker bottom sheet for a group-buy product as one stateless composable: every
 * value it shows and every change it makes arrives through parameters, so the caller owns the
 * selected spec, quantity and sheet visibility. Taps only invoke the callbacks. The highlighted
 * chip is chosen by comparing selectedKey with each option's selectionKey. The fee line and the
 * confirm button read selectedOption instead, so the caller must keep those two values consistent.
 */

// Body of the spec-picker sheet: title row, product summary, spec chips,
// quantity stepper and confirm button.
@Composable
private fun ColumnScope.GroupSpecSheetContent(
    title: String,
    options: List<GroupBuySpecOption>,
    selectedOption: GroupBuySpecOption?,
    onDismiss: () -> Unit,
    imageUrl: String,
    detail: GroupBuyProductDetail?,
    price: String,
    selectedKey: String?,
    onSelect: (GroupBuySpecOption) -> Unit,
    quantity: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
) {
    // The 410dp minimum keeps the sheet from collapsing when there are few or no spec options, so
    // it does not jump in size as content changes.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = 410.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Title and close mark share one Box, so the title stays centred across the full width
        // while the close mark is pinned to the end and calls onDismiss.
        Box(
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = AppSpacing.large),
            contentAlignment = Alignment.Center
        ) {
            Text("选择规格", color = GroupText, fontWeight = FontWeight.Normal, style = AppTypography.pageTitle)
            Text(
                "×",
                modifier = Modifier.align(Alignment.CenterEnd).detailClick(onDismiss),
                color = Color(0xFF555555),
                fontWeight = FontWeight.Light,
                style = AppTypography.largeSymbol,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The thumbnail is cropped to a fixed 82dp square. The clip comes before the border
            // and background so both follow the card shape, and the store name, when present,
            // serves as the accessibility description.
            AsyncImage(
                model = imageUrl,
                contentDescription = detail?.product?.storeName,
                modifier = Modifier.size(82.dp).clip(AppShapes.card)
                    .border(AppBorders.hairline, Color(0xFFF1F3F8), AppShapes.card).background(AppColors.surface),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(AppSpacing.small))
            // Weight 1f lets the price column take whatever width the 82dp image and spacer leave.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Bottom alignment sets the small currency sign on the same lower edge as the
                // larger price figure.
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Text("¥", color = GroupRed, fontWeight = FontWeight.Bold, style = AppTypography.symbol)
                    Text(price, color = GroupRed, fontWeight = FontWeight.Bold, style = AppTypography.keyData)
                }
                Spacer(Modifier.height(AppSpacing.tiny))
                // A missing or blank fee falls back to the literal "0.00", so the line always
                // shows two numbers; for example, a null selectedOption gives both fees as 0.00.
                val laborCost = selectedOption?.laborCost?.takeIf { it.isNotBlank() } ?: "0.00"
                val additionalFee =
                    selectedOption?.additionalFee?.takeIf { it.isNotBlank() } ?: "0.00"
                // Held to one line with an ellipsis so long fee strings cannot push the layout
                // taller.
                Text(
                    text = "工费¥$laborCost/g  附加费¥$additionalFee/件",
                    color = Color(0xFF555555),
                    style = AppTypography.hint,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(AppSpacing.large))
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = AppSpacing.large),
            color = Color(0xFF555555),
            style = AppTypography.body,
        )
        Spacer(Modifier.height(AppSpacing.medium))
        // With no options, a notice replaces the chip row, and no selection callback can be
        // triggered from this sheet.
        if (options.isEmpty()) {
            Text(
                text = "该商品暂无可选规格",
                modifier = Modifier.padding(horizontal = AppSpacing.large, vertical = AppSpacing.small),
                color = GroupHint,
                style = AppTypography.hint,
            )
        } else {
            // The padding comes after horizontalScroll, so it insets the chips inside the
            // scrolling content and scrolls away with them rather than fixing a margin on the
            // viewport.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.large),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips are matched by selectionKey. Two options sharing a key would therefore
                // both appear selected, and a null selectedKey highlights none.
                options.forEach { option ->
                    val selected = selectedKey == option.selectionKey
                    // Clip precedes background so the fill takes the tag shape. A selected chip
                    // gets the gold fill and white text, and an unselected one a pale fill with
                    // normal text.
                    Box(
                        modifier = Modifier.heightIn(min = 36.dp).clip(AppShapes.tag)
                            .background(if (selected) GroupGold else Color(0xFFFEF2CD))
                            .detailClick { onSelect(option) }.padding(horizontal = AppSpacing.section),
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank suk shows the "default spec" label, so a chip is never empty.
                        Text(
                            option.suk.ifBlank { "默认规格" },
                            color = if (selected) Color.White else GroupText,
                            fontWeight = FontWeight.Medium,
                            style = AppTypography.body,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(AppSpacing.large))
        // A thin Box acts as the divider. Padding is applied before height, so the line is inset
        // to match the content margins.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large).height(AppBorders.divider)
                .background(Color(0xFFBBBBBB))
        )
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("兑换数量", modifier = Modifier.weight(1f), color = Color(0xFF555555), style = AppTypography.body)
            // The quota passed on is never below 1. A null detail or a quota of 0 both give 1,
            // while a quota of 5 passes through as 5.
            GroupQuantityStepper(
                quantity,
                detail?.quota?.coerceAtLeast(1) ?: 1,
                onDecrease,
                onIncrease
            )
        }
        Spacer(Modifier.height(AppSpacing.small))
        // Confirm is enabled only once selectedOption is non-null, and it calls onDismiss just
        // like the close mark; any confirm-specific handling has to happen in that shared
        // callback.
        GroupSubmitButton(
            text = "确定",
            enabled = selectedOption != null,
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppSpacing.large),
            onClick = onDismiss
        )
        Spacer(Modifier.height(AppSpacing.medium))
    }
}

// Clickable without a ripple.
@Composable
private fun Modifier.detailClick(onClick: () -> Unit): Modifier =
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)

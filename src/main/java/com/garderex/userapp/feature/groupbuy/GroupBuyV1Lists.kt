/*
 * Provides shared styling and timing helpers for the group-buy list screens. It holds a centered,
 * untrimmed line-height style, the ordered order tabs paired with the status filter each sends
 * (empty means all), a background brush picked by page key with a fallback for unknown keys, and a
 * composable clock that ticks every 30 seconds.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.setText
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppElevation
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.feature.order.OrderSubTabItem
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_buy_empty
import userapp.shared.generated.resources.group_buy_mascot
import userapp.shared.generated.resources.group_spec_icon

internal val groupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

private val groupBuyOrderTabs = listOf(
    "全部" to "",
    "待付定金" to "DEPOSIT_PENDING",
    "拼团中" to "GROUPING",
    "退团审核中" to "EXIT_REVIEW_PENDING",
    "待审核" to "SETTLEMENT_PENDING",
    "待付尾款" to "FINAL_PAYMENT_PENDING",
    "待选履约" to "FULFILLMENT_PENDING",
    "待付快递费" to "SHIPPING_PAYMENT_PENDING",
    "待发货" to "WAIT_SHIP",
    "待收货" to "WAIT_RECEIVE",
    "待自提" to "WAIT_PICKUP",
    "已完成" to "COMPLETED",
    "已关闭" to "CLOSED"
)

fun groupBuyPageBrush(page: String, size: Size = Size.Zero): Brush {
    // For "activities", width 1000 and height 2000 put the middle stop at 0.24. A zero height
    // falls back to 0.27, and the clamp keeps the stop strictly between the end stops.
    return when (page) {
        "activities" -> Brush.verticalGradient(
            0f to Color(0xFFFFE27A),
            // Middle stop sits at 48% of the width, measured along the height
            (if (size.height > 0f) (size.width * 0.48f / size.height).coerceIn(0.001f, 0.999f) else 0.27f) to
                Color(0xFFFFF0AD),
            1f to Color(0xFFFFF8DC)
        )
        "fulfillment" -> Brush.verticalGradient(
            0f to Color(0xFFFFE46C),
            0.48f to Color(0xFFF6F6F6),
            1f to Color(0xFFF6F6F6)
        )
        "orders" -> Brush.verticalGradient(listOf(Color(0xFFF9F7F0), Color(0xFFF9F7F0)))
        else -> Brush.verticalGradient(
            0f to Color(0xFFFFE46C),
            0.5f to Color(0xFFF6F6F6),
            0.9f to AppColors.surface
        )
    }
}

// Current time, refreshed every 30 seconds, shifted by offsetMillis
@Composable
fun rememberGroupBuyNow(offsetMillis: Long = 0L): Long {
    val nowState = remember { mutableStateOf(currentTimeMillis()) }
    // The Unit key starts the loop once and cancels it when the composable leaves composition, so
    // offset changes never restart it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowState.value = currentTimeMillis()
        }
    }
    // The offset is added when the value is read, so a new offset shows at once instead of waiting
    // for the next tick.
    return nowState.value + offsetMillis
}

/*
 * Draws the top of the group-buy list screen as a Compose header: a title row with a limited-join
 * tag and an order link, a mascot picture laid over the row's right side, and a card holding a
 * two-way tab switch. The header has no state of its own. It reads only `state.activityTab` to
 * decide which tab looks selected. Taps go out two ways: a tab sends `ActivityTab` with its
 * key through `send`, and the order link calls `onOrders` directly. Every text shares one
 * line-height style, so the text boxes line up.
 */

// Top header of the group-buy list: the title row with its order link, the mascot picture,
// and the ongoing or history tab switch.
@Composable
fun GroupBuyActivityHeader(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
    onOrders: () -> Unit,
) {
    // Stacks three parts from top to bottom: the title-and-mascot area, the tab card, and a
    // trailing gap.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The Box overlays the title column and the mascot. The 94dp minimum height leaves room
        // for the 87.5dp mascot anchored at the bottom.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 94.dp)
                .padding(horizontal = 12.5.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The 122dp end padding keeps the title row clear of the mascot. The mascot is 127dp
            // wide and is shifted 5dp right into the 12.5dp side padding, so it covers the last
            // 127 − 5 = 122dp of the content width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 9.5.dp, end = 122.dp, bottom = 6.25.dp),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            ) {
                // With a 46dp minimum height and bottom alignment, the title, tag and order link
                // sit on the lower edge of the row, close to the mascot's base.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .wrapContentHeight(Alignment.Bottom),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = "团购",
                        color = Color(0xFF2B2924),
                        maxLines = 1,
                        softWrap = false,
                        style = AppTypography.pageTitle.copy(
                            fontSize = 18.75.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 25.25.sp,
                            lineHeightStyle = groupBuyListLineHeight,
                        ),
                    )
                    // The title and the order link have no weight, so they are measured first at
                    // full width. This tag group gets only the leftover space. With fill = false
                    // it never grows past its content; it only shrinks.
                    Row(
                        modifier = Modifier.weight(1f, fill = false),
                        horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 4dp filled dot drawn in the same color as the tag text.
                        Box(
                            modifier = Modifier
                                .size(4.dp)
                                .background(Color(0xFF715A18), AppShapes.circle),
                        )
                        // The second weight lets the text give up width after the dot takes its
                        // 4dp, so on a narrow screen the label ellipsizes and the dot stays
                        // visible.
                        Text(
                            text = "限量参团",
                            color = Color(0xFF715A18),
                            modifier = Modifier.weight(1f, fill = false),
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                            style = AppTypography.hint.copy(
                                lineHeight = 16.75.sp,
                                lineHeightStyle = groupBuyListLineHeight,
                            ),
                        )
                    }
                    // Only the text's own bounds respond to taps. The tap calls onOrders directly
                    // and does not go through send.
                    Text(
                        text = "团购订单 ›",
                        color = Color(0xFF5E4A12),
                        fontWeight = FontWeight.SemiBold,
                        style = AppTypography.hint.copy(
                            fontSize = 11.5.sp,
                            lineHeight = 15.5.sp,
                            lineHeightStyle = groupBuyListLineHeight,
                        ),
                        modifier = Modifier.clickable(onClick = onOrders),
                    )
                }
            }
            // A null contentDescription marks the picture as decorative for accessibility. It is
            // pinned to the bottom end and pushed 5dp right into the Box's padding.
            Image(
                painter = painterResource(Res.drawable.group_buy_mascot),
                contentDescription = null,
                modifier = Modifier
                    .width(127.dp)
                    .height(87.5.dp)
                    .align(Alignment.BottomEnd)
                    .offset(x = 5.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Modifier order matters here. The shadow comes before clip so it draws outside the
        // rounded card. The border is painted over the background. padding(hairline) then insets
        // the content by the border width, so the inner content cannot cover the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.5.dp)
                .shadow(
                    elevation = AppElevation.low,
                    shape = AppShapes.card,
                    ambientColor = Color(0xFF49390F).copy(alpha = 0.08f),
                    spotColor = Color(0xFF49390F).copy(alpha = 0.08f),
                )
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .border(
                    width = AppBorders.hairline,
                    color = Color(0xFFDFD2A1).copy(alpha = 0.62f),
                    shape = AppShapes.card,
                )
                .padding(AppBorders.hairline)
                .padding(horizontal = AppSpacing.medium)
                .padding(top = 7.dp, bottom = 9.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The grey, rounded track of the segmented switch. The 2.5dp inset leaves a visible
            // rim around the selected pill.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(Color(0xFFF1F2F4))
                    .padding(2.5.dp),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.micro),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair holds a display label and a key. The key is compared with
                // state.activityTab and is also sent in the event. If activityTab holds any other
                // value, neither tab is highlighted.
                listOf("进行中" to "ONGOING", "历史团购" to "HISTORY").forEach { (label, tabKey) ->
                    val selected = state.activityTab == tabKey
                    // weight(1f) splits the track into equal halves. Only the selected tab gets
                    // elevation and a surface background, which makes it a raised pill. The other
                    // tab stays transparent over the grey track.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .shadow(
                                elevation = if (selected) AppElevation.low else AppElevation.none,
                                shape = AppShapes.tag,
                                ambientColor = Color(0xFF1F2329).copy(alpha = 0.08f),
                                spotColor = Color(0xFF1F2329).copy(alpha = 0.08f),
                            )
                            .clip(AppShapes.tag)
                            .background(if (selected) AppColors.surface else Color.Transparent)
                            .clickable { send(GroupBuyV1Event.ActivityTab(tabKey)) }
                            .padding(horizontal = AppSpacing.small, vertical = 6.5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Selection swaps both color and weight. The selected label is dark and
                        // SemiBold; the unselected label is grey and Normal.
                        Text(
                            text = label,
                            color = Color(if (selected) 0xFF242424 else 0xFF72767D),
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = AppTypography.body.copy(
                                fontSize = 13.5.sp,
                                lineHeight = 16.25.sp,
                                lineHeightStyle = groupBuyListLineHeight,
                            ),
                        )
                    }
                }
            }
        }
        // Fixed 5.5dp gap between the header and whatever the parent places below it.
        Spacer(modifier = Modifier.height(5.5.dp))
    }
}

/*
 * Renders the group-buy activity list and the order-tab header. groupBuyActivities adds one
 * bordered card per activity to a lazy list. Each card works out its status from a clock adjusted
 * by state.serverOffsetMillis and hands that same time to its content. The activityTab value in
 * GroupBuyV1State decides whether cards are clickable and use the strong shadow.
 * GroupBuyOrderHeader turns tab choices into GroupBuyV1Event.Orders events.
 */

fun LazyListScope.groupBuyActivities(
    state: GroupBuyV1State,
    onActivity: (id: Long) -> Unit,
) {
    // Keying by activity id keeps each item's remembered state attached to its activity when the
    // list changes, so ids must be unique within state.activities.
    items(
        items = state.activities,
        key = { it.id }
    ) { activity ->
        val nowMillis = rememberGroupBuyNow(state.serverOffsetMillis)
        val status = groupBuyActivityStatus(
            activity = activity,
            now = nowMillis
        )
        // Activities in the history tab are not clickable.
        GroupBuyCard(
            modifier = Modifier
                .border(
                    width = AppBorders.divider,
                    color = Color(0xFFECEEF1),
                    shape = AppShapes.card
                )
                .then(
                    if (state.activityTab != "HISTORY") {
                        // Only the exact string "HISTORY" turns clicks off, so any other tab
                        // value, including an unexpected one, gives a clickable card.
                        Modifier.clickable {
                            onActivity(activity.id)
                        }
                    } else {
                        Modifier
                    }
                ),
            elevated = state.activityTab != "HISTORY",
            horizontalPadding = 11.5.dp,
            contentSpacing = 4.5.dp,
            contentPadding = 12.5.dp
        ) {
            groupBuyActivityContent(
                activity = activity,
                status = status,
                nowMillis = nowMillis,
                state = state
            )
        }
    }
}

/**
 * One activity card's body: picture, name, product and price beside the status, then the deposit,
 * the group's progress and the time left to sign up.
 */
@Composable
private fun ColumnScope.groupBuyActivityContent(
    activity: GroupBuyV1Activity,
    status: String,
    nowMillis: Long,
    state: GroupBuyV1State,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.Top,
    ) {
        GroupBuyImage(activity.image, Modifier.size(72.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)) {
            Text(activity.name, color = AppColors.textPrimary, style = AppTypography.sectionTitle.copy(fontSize = 15.sp))
            Text("${activity.productName} ${activity.specName}", color = AppColors.textSecondary, style = AppTypography.hint)
            Text("${activity.priceLabel} ￥${activity.salePrice}${activity.priceUnit}", color = AppColors.price, style = AppTypography.hint)
        }
        GroupBuyStatusBadge(status, listStyle = true)
    }
    GroupBuyActivityMeta("定金", "￥${activity.deposit}/件")
    GroupBuyActivityMeta("成团进度", "${activity.people}/${activity.target}人", strongValue = true)
    if (state.activityTab != "HISTORY") GroupBuyActivityMeta("报名截止", groupBuyRemaining(activity.endTime, nowMillis))
}

/**
 * Centers text within its line height without trimming, so the extra line spacing is split evenly
 * above and below single-line meta text.
 */

@Composable
@Suppress("SameParameterValue")
private fun GroupBuyActivityMeta(
    label: String,
    value: String,
    strongValue: Boolean = false,
) {
    val metaStyle = AppTypography.assistLabel.copy(
        fontSize = 11.sp,
        lineHeight = 14.75.sp,
        lineHeightStyle = groupBuyListLineHeight
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.25.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = Color(0xFF83878E),
            style = metaStyle
        )
        // weight(1f) lets the value take whatever width the label and the 6.25dp gap leave, and
        // End alignment pushes it to the right edge.
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            color = if (strongValue) Color(0xFF575B62) else Color(0xFF555960),
            fontWeight = if (strongValue) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.End,
            style = metaStyle
        )
    }
}

@Composable
fun GroupBuyOrderHeader(
    state: GroupBuyV1State,
    send: (GroupBuyV1Event) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // remember(send) keeps the same onSelect lambda until send changes, and each selected tab
        // value is forwarded as an Orders event.
        GroupBuyTabs(
            tabs = groupBuyOrderTabs,
            selected = state.status,
            onSelect = remember(send) {
                { value: String ->
                    send(GroupBuyV1Event.Orders(value))
                }
            }
        )
        Spacer(Modifier.height(AppSpacing.compact))
    }
}

/*
 * Builds the group-buy list UI in Compose: an extension that adds one clickable card per order to
 * a lazy list, a horizontally scrolling tab strip, and a shared card container. Orders flow from
 * GroupBuyV1State into GroupBuyCard, which wraps GroupBuyOrderContent. Tabs are value/label pairs:
 * selection compares the value with the selected one and reports that value back. GroupBuyCard
 * supplies outer padding, shadow, clipping and background, then runs the caller's content.
 */

fun LazyListScope.groupBuyOrders(
    state: GroupBuyV1State,
    onOrder: (String) -> Unit,
) {
    // Keying by order number keeps each row's remembered state with its order when the list
    // changes; Compose requires these keys to be unique, so duplicate order numbers fail.
    items(state.orders, key = { it.no }) { order ->
        val now = rememberGroupBuyNow(state.serverOffsetMillis)
        // Keyed on onOrder and order, so the click lambda is rebuilt only when either changes,
        // keeping the clickable modifier stable across recompositions.
        val onClick = remember(onOrder, order) { { onOrder(order.no) } }
        // Flat variant: with elevated false the shadow uses AppElevation.none, and no content
        // spacing plus a tiny gap packs order cards tightly.
        GroupBuyCard(
            modifier = Modifier.clickable(onClick = onClick),
            elevated = false,
            contentPadding = 13.5.dp,
            gap = AppSpacing.tiny,
            horizontalPadding = 12.5.dp,
            contentSpacing = AppSpacing.none,
        ) { GroupBuyOrderContent(order, now) }
    }
}

@Composable
fun GroupBuyTabs(
    tabs: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface),
        contentPadding = PaddingValues(horizontal = AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each Pair splits into (label, value): value is compared with selected and passed to
        // onSelect, while label is only displayed. Two tabs with the same value would both show as
        // selected.
        itemsIndexed(tabs) { _, (label, value) ->
            OrderSubTabItem(label, value == selected, "", { onSelect(value) })
        }
    }
}

@Composable
fun GroupBuyCard(
    title: String = "",
    modifier: Modifier = Modifier,
    elevated: Boolean = true,
    contentPadding: Dp = AppSpacing.cardContent,
    gap: Dp = AppSpacing.compact,
    horizontalPadding: Dp = AppSpacing.medium,
    contentSpacing: Dp = AppSpacing.small,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        // The caller's modifier applies inside the card surface, before the content padding.
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = gap)
            .shadow(
                elevation = if (elevated) AppElevation.low else AppElevation.none,
                shape = AppShapes.card,
                ambientColor = Color(0xFF1F2329).copy(alpha = 0.055f),
                spotColor = Color(0xFF1F2329).copy(alpha = 0.055f),
            )
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .then(modifier)
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(contentSpacing),
    ) {
        // Blank titles, including whitespace-only ones, add no header, so the default empty title
        // gives a card with only its content.
        if (!title.isBlank()) {
            Text(text = title, color = AppColors.textPrimary, style = AppTypography.sectionTitle)
        }
        content()
    }
}

/*
 * Builds two Compose pieces for group-buy screens: a two-column label and value row whose text
 * styles and colors follow its flags, and an image box that shows a fixed icon instead of the
 * picture when the URL is blank or loading fails.
 */

@Composable
fun GroupBuyRow(
    label: String,
    value: String,
    emphasize: Boolean = false,
    compact: Boolean = false,
    style: TextStyle? = null,
    labelColor: Color = AppColors.textSecondary,
    valueColor: Color? = null,
) {
    // A non-null style overrides both columns; otherwise emphasize wins over compact for the
    // label, so emphasize=true and compact=true give sectionTitle for the label but assistLabel
    // for the value.
    val labelStyle = style ?: when {
        emphasize -> AppTypography.sectionTitle
        compact -> AppTypography.assistLabel
        else -> AppTypography.body
    }
    // The value style ignores emphasize; emphasis on the value shows only through the gold color
    // below, unless valueColor is given.
    val valueStyle = style ?: if (compact) AppTypography.assistLabel else AppTypography.body
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.Top,
    ) {
        // Both texts take weight 1f, so each gets half the row width, and long text wraps inside
        // its half.
        Text(label, color = labelColor, style = labelStyle, modifier = Modifier.weight(1f))
        Text(
            value,
            color = valueColor ?: if (emphasize) AppColors.textGold else AppColors.textPrimary,
            style = valueStyle,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
fun GroupBuyImage(url: String, modifier: Modifier) {
    // Keying remember on url resets the failure flag whenever the URL changes, so a new URL gets a
    // fresh load attempt.
    val failed = remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.clip(AppShapes.card).background(AppColors.surfaceMuted),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder icon when there is no URL or the image failed to load.
        if (url.isBlank() || failed.value) {
            // The icon stays 32 dp and centered whatever size the caller's modifier gives the box.
            Image(
                painter = painterResource(Res.drawable.group_spec_icon),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
        } else {
            // On a load error the flag flips, and the next recomposition shows the placeholder;
            // Crop fills the box clipped to the card shape.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onError = { failed.value = true },
            )
        }
    }
}

/*
 * Renders a group-buy order as a Compose row with the product image beside a column of text lines,
 * and prints order numbers so that they can wrap. GroupBuyProduct picks one of three layouts from
 * its flags: detail (largest image plus a quantity line), order list (title, product and spec,
 * then the order number through GroupBuyOrderNumber) and compact (muted product line plus a
 * quantity and price line). The paid flag adds a status line in any layout.
 */

/**
 * Centres the text in its line box without trimming, so the compact 12.5sp text sits mid-line
 * within its 19.5sp line height.
 */
private val GroupBuyListLineHeight = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.None
)

@Composable
fun GroupBuyProduct(
    order: GroupBuyV1Order,
    paid: Boolean = false,
    showOrderNo: Boolean = true,
    detail: Boolean = false
) {
    // Only the compact layout (showOrderNo false) shrinks the hint style; both other layouts use
    // hint unchanged.
    val detailTextStyle = if (showOrderNo) {
        AppTypography.hint
    } else {
        AppTypography.hint.copy(fontSize = 12.5.sp, lineHeight = 19.5.sp, lineHeightStyle = GroupBuyListLineHeight)
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
    ) {
        GroupBuyImage(
            url = order.image,
            modifier = Modifier.size(if (detail) 86.dp else if (showOrderNo) 59.dp else 49.dp)
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(if (showOrderNo) AppSpacing.tiny else AppSpacing.none),
            modifier = Modifier.weight(1f)
        ) {
            // A blank title falls back to productName; compact mode shows product and spec as its
            // first line instead.
            val title = if (showOrderNo) order.title.ifBlank { order.productName } else "${order.productName} ${order.specName}"
            Text(
                text = title,
                color = if (showOrderNo) AppColors.textPrimary else Color(0xFF716B63),
                style = when {
                    // Order matters: detail overrides the 14.5sp list size.
                    detail -> AppTypography.sectionTitle
                    showOrderNo -> AppTypography.sectionTitle.copy(fontSize = 14.5.sp)
                    else -> detailTextStyle
                }
            )
            Text(
                text = if (showOrderNo) "${order.productName} ${order.specName}" else "${order.quantity} 件 | ${order.priceLabel} ￥${order.salePrice}${order.priceUnit}",
                color = if (showOrderNo) AppColors.textSecondary else Color(0xFF716B63),
                style = detailTextStyle
            )
            if (detail) {
                // Weighted products use the per-item weight, or totalWeight when that is blank:
                // weight "", totalWeight "500" and quantity 3 give "500g × 3件".
                val quantityText = if (order.normalProduct) {
                    "${order.quantity}"
                } else {
                    "${order.weight.ifBlank { order.totalWeight }}g × ${order.quantity}"
                }
                Text(text = "${quantityText}件", color = AppColors.textSecondary, style = AppTypography.hint)
            }
            if (showOrderNo) {
                GroupBuyOrderNumber(orderNo = order.no, label = "订单号：", style = AppTypography.hint)
            }
            if (paid) {
                Text(text = "货款已付清", color = AppColors.success, style = AppTypography.hint)
            }
        }
    }
}

@Composable
fun GroupBuyOrderNumber(
    orderNo: String,
    modifier: Modifier = Modifier,
    label: String = "订单号 ",
    style: TextStyle = AppTypography.assistLabel
) {
    // The unbroken string is what accessibility services read.
    val fullText = "$label$orderNo"
    // Zero-width spaces let long order numbers wrap; semantics keep the plain text
    Text(
        text = label + orderNo.toCharArray().joinToString("\u200b"),
        modifier = modifier.clearAndSetSemantics { text = AnnotatedString(fullText) },
        color = AppColors.textHint,
        style = style
    )
}

/*
 * Renders group-buy status text as a colored pill, and an error message with a retry action. The
 * badge picks a text and background color pair from the status string and two flags, then applies
 * it through clip, background and padding. The error view centers the message above a button that
 * calls the caller's retry lambda. Neither composable keeps state, so both recompose only from
 * their parameters.
 */

// Group buy composables: the status badge and the error view with its retry button.
// Centered, untrimmed line height used by the compact list badges.

@Composable
fun GroupBuyStatusBadge(status: String, amber: Boolean = false, listStyle: Boolean = false) {
    // When both listStyle and amber are set, this fixed pair wins over every status match, so even
    // a known status renders in it.
    val (textColor, containerColor) = if (listStyle && amber) {
        Color(0xFF8A6500) to Color(0xFFFFF4C5)
    } else if (listStyle) {
        when {
            status == "报名中" -> Color(0xFF248445) to Color(0xFFE9F8EE)
            status == "未开始" -> Color(0xFF7A5900) to Color(0xFFFFF3C4)
            status == "已成团" -> Color(0xFF2766B1) to Color(0xFFE9F2FF)
            // Any status containing this substring, or equal to the second label, shares one pair;
            // a status matching no branch falls to the grey pair.
            status.contains("退款") || status == "已散团" -> Color(0xFFB55720) to Color(0xFFFFF0E7)
            else -> Color(0xFF70747A) to Color(0xFFF0F1F2)
        }
    } else {
        val primary = when {
            amber -> AppColors.textGold
            status == "报名中" -> AppColors.success
            status == "已成团" -> AppColors.agreementLink
            status.contains("退款") || status == "已散团" -> AppColors.price
            status == "未开始" -> AppColors.textGold
            else -> AppColors.textSecondary
        }
        // Outside list style, the background is the text color at 10% alpha, except for amber,
        // which uses the fixed pale fill.
        primary to if (amber) Color(0xFFFFF4C5) else primary.copy(alpha = 0.1f)
    }
    Text(
        text = status,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(containerColor)
            .padding(
                horizontal = if (listStyle) 5.25.dp else AppSpacing.tiny,
                vertical = if (listStyle) 2.5.dp else AppSpacing.micro
            ),
        color = textColor,
        style = if (listStyle) {
            // Amber list badges get a larger font and line height, 11.5sp and 16sp, against 10.5sp
            // and 14sp for the others.
            AppTypography.assistLabel.copy(
                fontSize = if (amber) 11.5.sp else 10.5.sp,
                lineHeight = if (amber) 16.sp else 14.sp,
                lineHeightStyle = groupBuyListLineHeight
            )
        } else {
            AppTypography.assistLabel
        }
    )
}

@Composable
fun GroupBuyError(message: String, retry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(AppSpacing.cardContent),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, style = AppTypography.body, color = AppColors.error)
        TextButton(onClick = retry) { Text("重试") }
    }
}

/*
 * Draws the group-buy list's footer and its empty-state placeholder from GroupBuyV1State, and
 * sends GroupBuyV1Event.More back through the send callback. The footer first calls
 * isGroupBuyListEmpty with the item count and draws nothing when that is true. Otherwise it picks
 * a single footer item from the loading, error and paging fields.
 */

/**
 * Footer shown under the group-buy list: a spinner while loading more, an error
 * with a retry button, a "more" button, or an end-of-list notice for orders.
 */
@Composable
fun GroupBuyListFooter(state: GroupBuyV1State, send: (GroupBuyV1Event) -> Unit, count: Int) {
    // Returns early only when the count is zero and no load, refresh, load-more or error is
    // pending, so a failing empty list still gets a footer.
    if (state.isGroupBuyListEmpty(count)) return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The branch order sets priority: loading beats error, and error beats "more". For
        // example, listLoadingMore true with a stale listLoadMoreError still shows only the
        // spinner.
        if (state.listLoadingMore) {
            CircularProgressIndicator(Modifier.size(AppSizes.progress), color = AppColors.themePrimary)
        } else if (state.listLoadMoreError.isNotBlank()) {
            Text(state.listLoadMoreError, color = AppColors.error, style = AppTypography.hint)
            // Retry sends the same More event as the "more" button, so a retry simply repeats the
            // load-more request.
            TextButton(onClick = { send(GroupBuyV1Event.More) }) { Text("重试") }
        } else if (state.hasMore) {
            TextButton(onClick = { send(GroupBuyV1Event.More) }) { Text("更多") }
        } else if (state.page == "orders" && count > 0) {
            Text("没有更多了", color = AppColors.textHint, style = AppTypography.hint)
        }
    }
}

/**
 * True when there are no items and nothing is loading, refreshing or failing.
 */
fun GroupBuyV1State.isGroupBuyListEmpty(count: Int): Boolean =
    count == 0 && !busy && !listLoading && !listRefreshing && !listLoadingMore && error.isBlank() && listLoadMoreError.isBlank()

/**
 * Placeholder shown when the group-buy list is empty.
 */
@Composable
fun GroupBuyListEmpty(state: GroupBuyV1State, modifier: Modifier = Modifier) {
    // The column is centred inside whatever bounds the caller's modifier gives the box.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        GroupBuyListEmptyContent(state)
    }
}

/*
 * Renders the empty state of the group-buy list: an image sized from the height its
 * BoxWithConstraints parent allows, a spacer, then a message picked from the state's page and
 * activity tab.
 */

// Empty-state content of the group-buy list, laid out inside a BoxWithConstraints.
// The image is capped at 200.5dp high and shrinks to leave 64dp of the available height.
@Composable
private fun BoxWithConstraintsScope.GroupBuyListEmptyContent(state: GroupBuyV1State) {
    // For example, a maxHeight of 150dp gives 86dp, 300dp gives the 200.5dp cap, and 40dp clamps
    // to 0dp so the size never goes negative.
    val imageHeight = minOf(200.5.dp, maxOf(maxHeight - 64.dp, 0.dp))
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Width is the height times a fixed factor, so the width-to-height ratio stays the same as
        // the image shrinks; the null content description marks it as decorative for accessibility
        // services.
        Image(
            painter = painterResource(Res.drawable.group_buy_empty),
            contentDescription = null,
            modifier = Modifier.size(width = imageHeight * 1.0972569f, height = imageHeight),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(AppSpacing.large))
        // The page check comes first, so on the orders page the activity tab is ignored; any tab
        // other than HISTORY falls to the last message.
        val emptyText = when {
            state.page == "orders" -> "\u6682\u65e0\u56e2\u8d2d\u8ba2\u5355"
            state.activityTab == "HISTORY" -> "\u6682\u65e0\u5386\u53f2\u56e2\u8d2d"
            else -> "\u6682\u65e0\u8fdb\u884c\u4e2d\u7684\u56e2\u8d2d"
        }
        Text(
            text = emptyText,
            color = AppColors.textPrimary,
            style = AppTypography.body.copy(fontSize = 16.sp),
        )
    }
}

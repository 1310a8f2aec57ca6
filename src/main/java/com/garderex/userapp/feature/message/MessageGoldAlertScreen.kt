/*
 * Renders the gold price alert page: a list of saved price alerts, each shown as a card with its
 * metal, direction, target price and trigger status. MessageGoldAlertScreen collects the view
 * model's state, sends Load once, and maps user actions (retry, pull-to-refresh) back to view
 * model events. MessageGoldAlertContent is stateless. It chooses between a spinner, an error
 * panel, an empty state and the list, using the state flags and whether any alerts are already
 * present. Each card reports a trend tap upward with only the alert's metalCode, and the
 * navigation callbacks decide what happens next.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_mine_settings_vector

import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonEmptyState
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.GoldAlert

/**
 * Reference layout width, passed to the scaffold as dp.
 */
private const val GoldAlertDesignWidth = 390f
private val GoldAlertPageBackground = AppColors.background
private val GoldAlertPrimaryText = AppColors.textPrimary
private val GoldAlertSecondaryText = AppColors.textSecondary
private val GoldAlertHintText = AppColors.textHint
private val GoldAlertBrandYellow = AppColors.actionGold
private val GoldAlertGoldText = AppColors.textGold
/**
 * Status colours are fixed values here rather than theme entries. GoldAlertPendingBackground also
 * fills the trend button, so changing it changes both.
 */
private val GoldAlertTriggeredText = Color(0xFF27AE60)
private val GoldAlertTriggeredBackground = Color(0xFFEBFBEF)
private val GoldAlertPendingBackground = Color(0xFFFFF9E8)

/**
 * Stateful entry point that owns the view model wiring; everything visual lives in
 * MessageGoldAlertContent.
 */
@Composable
fun MessageGoldAlertScreen(
    viewModel: MessageGoldAlertViewModel,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onViewTrend: (Int) -> Unit,
) {
    // Collection pauses while the lifecycle is below STARTED, so the UI does not consume state
    // updates while in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on the view model, so Load is sent once per view model instance entering composition.
    // It is sent again if another instance is passed in, or if the screen leaves and re-enters
    // composition.
    LaunchedEffect(viewModel) {
        viewModel.sendEvent(MessageGoldAlertEvent.Load)
    }
    MessageGoldAlertContent(
        state = state,
        onBack = onBack,
        onSettings = onSettings,
        onViewTrend = onViewTrend,
        onRetry = { viewModel.sendEvent(MessageGoldAlertEvent.Retry) },
        onRefresh = { viewModel.sendEvent(MessageGoldAlertEvent.Refresh) },
    )
}

/**
 * Takes plain state and callbacks, so it can be driven directly by previews or UI tests without a
 * view model. onRefresh defaults to a no-op, so pulling then only shows the indicator if
 * state.refreshing is set elsewhere.
 */
@Composable
fun MessageGoldAlertContent(
    state: MessageGoldAlertState,
    onBack: () -> Unit,
    onSettings: () -> Unit,
    onViewTrend: (Int) -> Unit,
    onRetry: () -> Unit,
    onRefresh: () -> Unit = {},
) {
    // The settings action is a 20dp box with no ripple; its tap is passed straight to onSettings.
    AppPageScaffold(
        title = "金价提醒",
        pagePath = "message_gold_alert",
        onBack = onBack,
        containerColor = GoldAlertPageBackground,
        modifier = Modifier.testTag("message_gold_alert_screen"),
        designWidth = GoldAlertDesignWidth.dp,
        topBarLayout = AppTopBarDefaults.standard48(
            titleFontSize = AppTypography.pageTitle.fontSize,
            titleLineHeight = AppTypography.pageTitle.lineHeight,
            horizontalPadding = 20.dp,
        ),
        systemBars = AppPageSystemBars(
            minStatusBarHeight = 44.dp,
            minNavigationBarHeight = messageLogisticsBottomBarHeight(),
        ),
        rightContent = {
            val settingsInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clickable(interactionSource = settingsInteraction, indication = null, onClick = onSettings)
                    .testTag("message_gold_alert_settings"),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_mine_settings_vector),
                    contentDescription = "设置",
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(GoldAlertSecondaryText),
                )
            }
        },
    ) {
        // All four branches sit inside the refresh container, so the error and empty panels can be
        // pulled too. Those two panels are made vertically scrollable so the pull gesture has
        // scrollable content to act on.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Branch order decides what survives a reload. The spinner and the error panel show
            // only when there are no alerts. For example, loading=true with three cached alerts
            // falls through to the list, so existing cards stay visible during a reload or after a
            // failed refresh.
            when {
                state.loading && state.alerts.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = GoldAlertBrandYellow)
                }
                state.error != null && state.alerts.isEmpty() -> CommonStatusContent(
                    type = CommonStatusType.LOAD_FAILED,
                    title = "加载失败",
                    actionLabel = "重新加载",
                    onAction = onRetry,
                    description = state.error,
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                )
                // Reached only when not loading-without-data and not erroring-without-data, so an
                // empty list with no error shows this placeholder.
                state.alerts.isEmpty() -> CommonEmptyState(
                    title = "暂无金价提醒",
                    description = "设置的金价提醒会显示在这里",
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                )
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(GoldAlertPageBackground)
                        .testTag("message_gold_alert_list"),
                    contentPadding = PaddingValues(
                        start = AppSpacing.medium,
                        top = AppSpacing.medium,
                        end = AppSpacing.medium,
                        bottom = AppSpacing.section,
                    ),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                ) {
                    // Combining id with index keeps keys unique even if two alerts share an id,
                    // since duplicate keys would make the lazy list throw. The trade-off is that
                    // keys change when items shift position, so per-item state is not carried
                    // across insertions or reorders. The "message_social_card_" tag prefix is kept
                    // as is and is what tests look up.
                    itemsIndexed(state.alerts, key = { index, item -> "${item.id}:$index" }) { index, item ->
                        MessageGoldAlertCard(
                            item = item,
                            onViewTrend = { onViewTrend(item.metalCode) },
                            trendTag = "message_gold_alert_trend_$index",
                            modifier = Modifier.testTag("message_social_card_$index"),
                        )
                    }
                }
            }
        }
    }
}

/**
 * One alert card. Its only output is onViewTrend, which the caller has already bound to the
 * alert's metalCode.
 */
@Composable
private fun MessageGoldAlertCard(
    item: GoldAlert,
    onViewTrend: () -> Unit,
    trendTag: String,
    modifier: Modifier = Modifier,
) {
    // Maps the numeric metal code to a label: 1 gold, 2 platinum, 3 silver. Any other value, such
    // as 0 or 4, gets the generic precious-metal label instead of failing.
    val metal = when (item.metalCode) {
        1 -> "黄金"
        2 -> "铂金"
        3 -> "白银"
        else -> "贵金属"
    }
    // isBuy false is shown as a sell alert; there is no third direction.
    val action = if (item.isBuy) "买入" else "卖出"
    val triggered = item.triggered
    // The triggered flag alone picks text, text colour and tag background together, so the three
    // always match.
    val statusText = if (triggered) "已触发" else "待触发"
    val statusTextColor = if (triggered) GoldAlertTriggeredText else GoldAlertGoldText
    val statusBackground = if (triggered) GoldAlertTriggeredBackground else GoldAlertPendingBackground
    // The card keeps at least 97dp of height, even if text is short, so cards line up in the list.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 97.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(GoldAlertBrandYellow, AppShapes.circle),
            )
            Spacer(Modifier.width(AppSpacing.compact))
            // The title combines metal and direction, for example code 1 with isBuy true gives the
            // gold-buy-alert label. The weight makes it take the remaining width and ellipsize,
            // keeping the time text pinned to the right.
            Text(
                text = "$metal${action}提醒",
                color = GoldAlertPrimaryText,
                style = AppTypography.body,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(AppSpacing.small))
            // Blank text, whether empty or whitespace only, is replaced with an unknown-time
            // label. The 130dp cap stops a long timestamp from squeezing the title to nothing.
            Text(
                text = item.createdAtText.ifBlank { "时间未知" },
                color = GoldAlertHintText,
                style = AppTypography.assistLabel,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.widthIn(max = 130.dp),
            )
        }
        Spacer(Modifier.height(AppSpacing.medium))
        // Bottom alignment keeps the trend button level with the bottom of the price/status block,
        // even when that block wraps to two lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 34.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The FlowRow lets the status tag drop below the price when a long price leaves no
            // room on the same line, instead of overlapping the trend button.
            FlowRow(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                // One Text holds two spans: the formatted price in the large amount style, and the
                // unit in the smaller body size. softWrap false with maxLines 1 means an overlong
                // price is cut with an ellipsis rather than broken across lines.
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            SpanStyle(
                                color = GoldAlertPrimaryText,
                                fontWeight = FontWeight.Black,
                            ),
                        ) {
                            append(item.targetPrice.formatYuan())
                        }
                        withStyle(
                            SpanStyle(
                                color = GoldAlertSecondaryText,
                                fontSize = AppTypography.body.fontSize,
                                fontWeight = FontWeight.Medium,
                            ),
                        ) {
                            append(" 元/克")
                        }
                    },
                    style = AppTypography.largeAmount,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                // The tag aligns to the bottom of its flow line and is lifted by micro padding, so
                // it sits near the price baseline rather than under the large digits' descent.
                Box(
                    modifier = Modifier
                        .align(Alignment.Bottom)
                        .padding(bottom = AppSpacing.micro)
                        .heightIn(min = 18.dp)
                        .background(statusBackground, AppShapes.tag)
                        .padding(horizontal = AppSpacing.compact),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = statusText,
                        color = statusTextColor,
                        style = AppTypography.hint,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
            // The trend control sits outside the FlowRow, so it never wraps; the price block's
            // weight takes only the width left after the button.
            Spacer(Modifier.width(AppSpacing.small))
            // Remembered per card so the interaction source survives recomposition; with
            // indication null, tapping shows no ripple.
            val trendInteraction = remember { MutableInteractionSource() }
            // Fixed 57dp width keeps the button the same size on every card. It reuses the pending
            // background and the brand yellow border, and carries a per-index test tag supplied by
            // the list.
            Box(
                modifier = Modifier
                    .width(57.dp)
                    .heightIn(min = 25.dp)
                    .clip(AppShapes.largeCard)
                    .background(GoldAlertPendingBackground)
                    .border(AppBorders.standard, GoldAlertBrandYellow, AppShapes.largeCard)
                    .clickable(interactionSource = trendInteraction, indication = null, onClick = onViewTrend)
                    .testTag(trendTag),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "看走势",
                    color = GoldAlertGoldText,
                    style = AppTypography.assistLabel,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

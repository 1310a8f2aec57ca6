/*
 * Renders the user's coupon list as a paged, pull-to-refresh screen split into three status tabs,
 * driven by CouponViewModel. CouponScreen collects the view model's state and one-shot messages,
 * and sends it Retry, Refresh and LoadMore events; the top bar's 领券 switches to the coupons to
 * receive, whose 领取 badge sends Claim. It keeps the selected status tab locally and
 * filters the loaded coupons by it before passing them to CouponList. CouponList watches scroll
 * position to request further pages. Each coupon is drawn by CouponTicket as amount, information
 * and action blocks, whose labels come from the plain formatting helpers at the end of the file.
 */
package com.garderex.userapp.feature.coupon

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.inferCommonStatusType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Coupon
import com.garderex.userapp.domain.model.CouponStatus
import com.garderex.userapp.domain.model.CouponType
import com.garderex.userapp.navigation.AppRoutes

private val CouponPageBg = AppColors.background
private val CouponGold = AppColors.actionGold
private val CouponGoldText = AppColors.textGold
private val CouponText = AppColors.textPrimary
private val CouponDescription = Color(0xFF666666)
internal val CouponMuted = Color(0xFF999999)
private val CouponBorder = AppColors.border
private val CouponCardShape = AppShapes.largeCard
private val CouponBadgeShape = AppShapes.largeCard
/**
 * Used as the popup content's maximum width in dp. The fixed ticket block widths of 110, 183 and
 * 73 dp add up to 366 dp, which fits inside this width.
 */
private const val CouponDesignWidth = 390

@Composable
fun CouponScreen(
    viewModel: CouponViewModel,
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onUseCoupon: (Coupon) -> Unit = {},
) {
    // The state is a delegated local, so its properties cannot be smart-cast. This is why the
    // error branch below still needs an elvis fallback.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // The selected status lives only in this composable. Switching tabs re-filters the coupons
    // already loaded and sends no event to the view model.
    var tab by remember { mutableStateOf(CouponStatus.AVAILABLE) }

    // showSnackbar suspends until the snackbar is dismissed, so effect messages are shown one
    // after another in arrival order.
    LaunchedEffect(Unit) {
        viewModel.effect.collect {
            snackbar.showSnackbar(
                when (it) {
                    is CouponEffect.ClaimSuccess -> "领取成功：" + it.couponName
                    is CouponEffect.ShowError -> it.message
                },
            )
        }
    }
    // The Unit key makes this run once each time the screen enters composition, asking the view
    // model for the user's own coupons.
    LaunchedEffect(Unit) { viewModel.sendEvent(CouponEvent.SwitchTab(CouponTab.MY)) }

    AppPageScaffold(
        title = "我的优惠券",
        pagePath = AppRoutes.COUPON,
        modifier = modifier,
        onBack = onBack,
        maxContentWidth = CouponDesignWidth.dp,
        containerColor = CouponPageBg,
        // The right slot switches between the user's coupons and the coupons still to be received.
        rightContent = {
            TextButton(onClick = { viewModel.sendEvent(CouponEvent.SwitchTab(if (state.selectedTab == CouponTab.MY) CouponTab.AVAILABLE else CouponTab.MY)) }) {
                Text(if (state.selectedTab == CouponTab.MY) "领券" else "我的券", color = CouponGoldText, style = AppTypography.body)
            }
        },
        topBarLayout = AppTopBarDefaults.standard44(),
        snackbarHost = { AppSnackbarHost(snackbar) },
        systemBars = AppPageSystemBars(
            statusBarColor = Color.White,
            navigationBarColor = CouponPageBg,
            minStatusBarHeight = 44.dp,
        ),
    ) { _ ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(CouponPageBg),
        ) {
            // Tab counts are computed over every loaded coupon, not the filtered list, so all
            // three tabs show their totals for the pages fetched so far.
            val receiving = state.selectedTab == CouponTab.AVAILABLE
            if (!receiving) CouponStatusTabs(state.myCoupons, tab) { tab = it }
            Box(Modifier.fillMaxWidth().weight(1f)) {
                when {
                    state.isLoading -> CircularProgressIndicator(
                        Modifier
                            .size(28.dp)
                            .align(Alignment.Center),
                        color = CouponGold,
                    )

                    // Reached only when not loading. If error is null on the re-read, the generic
                    // load-failure text is shown instead.
                    state.error != null -> CouponEmpty(state.error ?: "优惠券加载失败") {
                        viewModel.sendEvent(CouponEvent.Retry)
                    }

                    else -> {
                        // Paging fetches coupons of all statuses, so a page can add nothing to the
                        // current tab. An empty filtered list shows the empty state, and
                        // shouldLoadMore keeps requesting further pages while the list is empty
                        // or cannot be scrolled.
                        val list = if (receiving) state.availableCoupons else state.myCoupons.filter { it.status == tab }
                        CouponList(
                            list = list,
                            isRefreshing = state.isRefreshing,
                            isLoading = state.isLoading,
                            isLoadingMore = state.isLoadingMore,
                            hasMore = if (receiving) state.availableHasMore else state.myCouponsHasMore,
                            loadMoreError = state.loadMoreError,
                            onRefresh = { viewModel.sendEvent(CouponEvent.Refresh) },
                            onLoadMore = { viewModel.sendEvent(CouponEvent.LoadMore) },
                            onUseCoupon = if (receiving) { coupon -> viewModel.sendEvent(CouponEvent.Claim(coupon.id)) } else onUseCoupon,
                            actionText = if (receiving) "领取" else "去使用",
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CouponStatusTabs(
    list: List<Coupon>,
    status: CouponStatus,
    onSelected: (CouponStatus) -> Unit,
) {
    val tabs = listOf(
        CouponStatus.AVAILABLE to "可使用",
        CouponStatus.USED to "已使用",
        CouponStatus.EXPIRED to "已过期",
    )
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(AppColors.surface),
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = AppSpacing.large),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tab list is fixed, so the remember call inside this loop keeps the same position
            // and interaction source for each tab across recompositions.
            tabs.forEach { (item, text) ->
                val selected = status == item
                val interactionSource = remember { MutableInteractionSource() }
                Column(
                    modifier =
                        Modifier
                            .width(65.dp)
                            .heightIn(min = 24.dp)
                            .selectable(
                                selected = selected,
                                interactionSource = interactionSource,
                                indication = null,
                                role = Role.Tab,
                            ) { onSelected(item) },
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Counts are recomputed for every tab on each recomposition, which is a linear
                    // scan of the loaded list per tab.
                    val count = list.count { it.status == item }
                    Text(
                        "$text ($count)",
                        modifier = Modifier.requiredWidth(96.dp),
                        color = if (selected) CouponText else CouponMuted,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        style = AppTypography.body,
                    )
                    // The underline is always laid out and only made transparent when unselected,
                    // so switching tabs never shifts the label vertically.
                    Box(
                        Modifier
                            .width(16.dp)
                            .height(3.dp)
                            .clip(AppShapes.tag)
                            .background(
                                if (selected) {
                                    CouponGold
                                } else {
                                    Color.Transparent
                                },
                            ),
                    )
                }
            }
        }
        // Drawn over the bottom edge of the 48 dp box rather than below it, so the tab bar's
        // height stays fixed.
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), AppBorders.divider, CouponBorder)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CouponList(
    list: List<Coupon>,
    isRefreshing: Boolean,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    hasMore: Boolean,
    loadMoreError: String?,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onUseCoupon: (Coupon) -> Unit,
    actionText: String,
) {
    val listState = rememberLazyListState()
    // Load the next page once the user has scrolled to within 3 items of the end, or while the
    // list is empty or cannot be scrolled.
    val shouldLoadMore by remember(
        listState,
        list.size,
        isRefreshing,
        isLoading,
        isLoadingMore,
        hasMore,
    ) {
        derivedStateOf {
            val lastIndex =
                listState.layoutInfo.visibleItemsInfo
                    .lastOrNull()
                    ?.index ?: -1
            (list.isEmpty() ||
                (listState.layoutInfo.totalItemsCount > 0 && !listState.canScrollForward) ||
                listState.firstVisibleItemIndex > 0 ||
                listState.firstVisibleItemScrollOffset > 0) &&
                hasMore &&
                !isLoading &&
                !isRefreshing &&
                !isLoadingMore &&
                lastIndex >= listState.layoutInfo.totalItemsCount - 3
        }
    }
    // Keyed on the boolean, so onLoadMore fires only when the condition turns from false to true,
    // not on every scroll frame while it stays true.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) {
            onLoadMore()
        }
    }
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        if (list.isEmpty()) {
            CouponEmpty("暂无数据")
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(AppSpacing.medium),
                verticalArrangement =
                    Arrangement.spacedBy(
                        AppSpacing.small,
                    ),
            ) {
                // Keys must be unique; LazyColumn throws if two coupons share an id.
                items(list, key = { it.id }) { coupon ->
                    CouponTicket(coupon, onUseCoupon, actionText)
                }
                // The footer counts toward totalItemsCount, so the load threshold is measured
                // including it.
                item(key = "coupon_footer") {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = AppSpacing.medium),
                        contentAlignment = Alignment.Center,
                    ) {
                        // When more pages exist and nothing is loading or failing, no branch
                        // matches and the footer stays an empty padded box.
                        when {
                            isLoadingMore -> CircularProgressIndicator(
                                Modifier.size(24.dp),
                                color = CouponGold,
                            )

                            loadMoreError != null -> {
                                // Tapping requests the same next page again through onLoadMore.
                                TextButton(onClick = onLoadMore, content = ComposableSingletonsCouponScreenKt.retryLoadText)
                            }

                            !hasMore -> Text(
                                "没有更多优惠券了",
                                color = CouponMuted,
                                style = AppTypography.hint,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CouponTicket(
    coupon: Coupon,
    onUseCoupon: (Coupon) -> Unit,
    actionText: String = "去使用",
) {
    // Only available coupons get the gold styling. Used and expired coupons share the muted look.
    val available = coupon.status == CouponStatus.AVAILABLE
    Row(
        Modifier
            .fillMaxWidth()
            .height(96.dp)
            .clip(CouponCardShape)
            .background(AppColors.surface)
            .border(AppBorders.standard, CouponBorder, CouponCardShape),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        CouponAmountBlock(coupon, available)
        CouponInformationBlock(coupon, available)
        CouponActionBlock(coupon, onUseCoupon, actionText)
    }
}

@Composable
private fun CouponAmountBlock(
    coupon: Coupon,
    enabled: Boolean,
) {
    val foreground = if (enabled) CouponGoldText else CouponMuted
    Column(
        Modifier
            .width(110.dp)
            .fillMaxHeight()
            .background(
                if (enabled) {
                    Brush.verticalGradient(listOf(Color(0xFFFFF9E8), Color(0xFFFFF3CC)))
                } else {
                    Brush.verticalGradient(
                        listOf(
                            Color(0xFFFAFAFA),
                            Color(0xFFFAFAFA),
                        ),
                    )
                },
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The when is exhaustive over CouponType, so adding a type requires a new branch here and
        // in couponTypeLabel.
        when (coupon.type) {
            CouponType.CASH -> {
                Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(AppSpacing.micro)) {
                    Text(
                        "¥",
                        color = foreground,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.symbol,
                    )
                    Text(
                        coupon.amount.displayYuan(),
                        color = foreground,
                        fontWeight = FontWeight.Bold,
                        style = AppTypography.largeAmount,
                    )
                }
            }

            // The big number and the condition line both come from discountText, so a discount
            // coupon with no minimum spend shows the discount twice.
            CouponType.DISCOUNT -> Text(
                discountText(coupon),
                color = foreground,
                fontWeight = FontWeight.Bold,
                style = AppTypography.largeAmount,
            )

            CouponType.FREE_SHIPPING -> Text(
                "包邮",
                color = foreground,
                fontWeight = FontWeight.Bold,
                style = AppTypography.keyData,
            )
        }
        Text(
            couponTypeLabel(coupon),
            color = foreground,
            maxLines = 1,
            style = AppTypography.assistLabel,
        )
    }
}

@Composable
private fun CouponInformationBlock(
    coupon: Coupon,
    enabled: Boolean,
) {
    Column(
        Modifier
            .width(183.dp)
            .fillMaxHeight()
            .padding(AppSpacing.medium),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            coupon.name,
            color = if (enabled) CouponText else CouponMuted,
            fontWeight = FontWeight.Bold,
            style = AppTypography.body,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            couponConditionText(coupon),
            color = CouponDescription,
            style = AppTypography.assistLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            couponDateLabel(coupon),
            color = CouponMuted,
            style = AppTypography.assistLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
private fun CouponActionBlock(
    coupon: Coupon,
    onUseCoupon: (Coupon) -> Unit,
    actionText: String,
) {
    // Only the AVAILABLE branch passes onClick, so used and expired badges are not clickable.
    Box(Modifier.width(73.dp).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
        when (coupon.status) {
            CouponStatus.AVAILABLE ->
                CouponActionBadge(
                    text = actionText,
                    backgroundColor = CouponGold,
                    textColor = CouponGoldText,
                    fontWeight = FontWeight.Bold,
                    onClick = { onUseCoupon(coupon) },
                )

            CouponStatus.USED ->
                CouponActionBadge(
                    text = "已使用",
                    backgroundColor = Color.White,
                    textColor = CouponMuted,
                    fontWeight = FontWeight.Medium,
                    borderColor = Color(0xFFD9D9D9),
                )

            CouponStatus.EXPIRED ->
                CouponActionBadge(
                    text = "已过期",
                    backgroundColor = CouponBorder,
                    textColor = CouponMuted,
                    fontWeight = FontWeight.Bold,
                )
        }
    }
}

@Composable
private fun CouponActionBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color,
    fontWeight: FontWeight,
    borderColor: Color? = null,
    onClick: (() -> Unit)? = null,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier =
            Modifier
                .width(57.dp)
                .heightIn(min = 25.dp)
                .clip(CouponBadgeShape)
                .background(backgroundColor)
                .then(
                    if (borderColor != null) {
                        Modifier.border(AppBorders.standard, borderColor, CouponBadgeShape)
                    } else {
                        Modifier
                    },
                )
                .then(
                    if (onClick != null) {
                        // indication = null removes the press ripple; the badge shows no visual
                        // feedback when tapped.
                        Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = onClick,
                        )
                    } else {
                        Modifier
                    },
                ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = textColor,
            fontWeight = fontWeight,
            style = AppTypography.assistLabel,
            maxLines = 1,
        )
    }
}

@Composable
private fun CouponEmpty(
    text: String?,
    onRetry: (() -> Unit)? = null,
) {
    // Without a retry callback this is the empty-list state with fixed texts. With one, the status
    // type is left to inferCommonStatusType, given the fallback failure text and the actual
    // message.
    val type =
        if (onRetry == null) {
            CommonStatusType.EMPTY
        } else {
            inferCommonStatusType("优惠券加载失败", text.orEmpty())
        }
    CommonStatusContent(
        type = type,
        onAction = onRetry,
        modifier = Modifier.fillMaxSize(),
        title = if (onRetry == null) "暂无数据" else null,
        description = if (onRetry == null) "当前分类暂无优惠券" else text,
    )
}

/**
 * discountBps is in units where 10000 means full price. For example, 8500 gives zhe 8 and fen 5,
 * producing "8.5 折", while 9000 gives fen 0 and "9折". A missing value falls back to 10000, which
 * shows "10折".
 */
private fun discountText(coupon: Coupon): String {
    val bps = coupon.discountBps ?: 10000L
    val zhe = bps / 1000L
    val fen = bps % 1000L / 100L
    return if (fen == 0L) "$zhe" + "折" else "$zhe." + "$fen" + " 折"
}

private fun couponTypeLabel(coupon: Coupon): String =
    when (coupon.type) {
        // A cash coupon counts as a spend-threshold coupon whenever minSpend is above zero;
        // otherwise it is labelled as having no threshold.
        CouponType.CASH -> if (coupon.minSpend.fen > 0L) "满减券" else "无门槛券"
        CouponType.DISCOUNT -> "折扣券"
        CouponType.FREE_SHIPPING -> "包邮券"
    }

private fun couponConditionText(coupon: Coupon): String {
    // The minimum-spend check comes first, so any coupon with a threshold shows that threshold
    // whatever its type. The type-specific text appears only when minSpend is zero or less.
    val base =
        when {
            coupon.minSpend.fen > 0L -> "满" + coupon.minSpend.displayYuan() + "元可用"
            coupon.type == CouponType.CASH -> "最高立减" + coupon.amount.displayYuan() + "元"
            coupon.type == CouponType.DISCOUNT -> discountText(coupon)
            else -> "订单包邮"
        }
    return "$base ${couponScopeText(coupon)}"
}

/**
 * Maps the integer useType to a scope label. Any code not listed, including unknown ones, falls
 * back to the generic platform label.
 */
private fun couponScopeText(coupon: Coupon): String =
    when (coupon.useType) {
        1 -> "全场商品通用"
        2 -> "指定商品可用"
        3 -> "指定品类可用"
        5 -> "订单加速权益"
        else -> "平台优惠券"
    }

private fun couponDateLabel(coupon: Coupon): String {
    // A non-blank label from the coupon overrides the computed date text entirely.
    if (coupon.validityLabel.isNotBlank()) return coupon.validityLabel
    val date = formatDate(coupon.validToMs)
    // An expired coupon with no usable date falls through to the "valid until" form, showing the
    // dash placeholder.
    return if (
        coupon.status == CouponStatus.EXPIRED &&
        date != "—"
    ) {
        "已于 $date 过期"
    } else {
        "有效期至：$date"
    }
}

/**
 * Strips trailing zeros and then a trailing dot from formatYuan's text, so "12.50" becomes "12.5"
 * and "10.00" becomes "10".
 */
private fun Money.displayYuan(): String = formatYuan().trimEnd('0').trimEnd('.')

// Converts epoch milliseconds to a UTC "yyyy-MM-dd" date using the civil-from-days algorithm.
private fun formatDate(ms: Long): String {
    // Zero, negative and Long.MAX_VALUE timestamps are shown as a dash. Because of this early
    // return, days is never negative below, so the negative branch of the era computation is not
    // reached.
    if (ms <= 0 || ms == Long.MAX_VALUE) return "—"
    val seconds = ms / 1000L
    val days = seconds / 86_400L
    // The offset moves day zero to the start of a March-based year in a 400-year era, so the leap
    // day falls at the end of the year. Era and doe then split the day count into whole 146097-day
    // cycles plus a remainder.
    val z = days + 719_468L
    val era = (if (z >= 0) z else z - 146_096L) / 146_097L
    val doe = z - era * 146_097L
    // Each division corrects for the leap days in the 4-, 100- and 400-year cycles, turning the
    // day-of-era into a year within the era from 0 to 399.
    val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
    val y = yoe + era * 400L
    val doy = doe - (365L * yoe + yoe / 4L - yoe / 100L)
    // mp counts months from March, 0 to 11. The 153-day figure is the length of each five-month
    // run of 31- and 30-day months, which lets integer arithmetic find the month and the day
    // within it.
    val mp = (5L * doy + 2L) / 153L
    val day = doy - (153L * mp + 2L) / 5L + 1L
    val month = if (mp < 10L) mp + 3L else mp - 9L
    // January and February belong to the next calendar year, because the computed year started in
    // March.
    val year = if (month <= 2L) y + 1L else y
    return "$year-${month.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
}

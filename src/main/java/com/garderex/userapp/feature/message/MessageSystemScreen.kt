/*
 * Shows the system-notice list from a fixed in-memory list of items and reveals them page by page
 * on the client. A mock paging state holds the visible count and the refreshing and loading-more
 * flags. The screen turns the list's scroll position and those flags into one load-more condition,
 * and launches loadMore when that condition becomes true. Pull-to-refresh calls refresh on the
 * same state, and a footer item shows its status. MessageSystemRow draws each visible item as an
 * icon-font glyph in a circle, followed by a title, a description and a time label.
 */
package com.garderex.userapp.feature.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.Font
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.material_symbols_outlined

/**
 * Passed as both the initial visible count and the page size. With the twelve items below, the
 * first page holds six of them.
 */
private const val SYSTEM_NOTICE_PAGE_SIZE = 6
/**
 * Used as contentMaxWidth in dp. The fixed dp widths inside MessageSystemRow do not scale with it.
 */
private const val SystemNoticeDesignWidth = 390f

/**
 * Aliases of theme colors. The page background color fills the icon circle, while the list and the
 * rows use AppColors.surface.
 */
private val SystemNoticePageBackground = AppColors.background
private val SystemNoticePrimaryText = AppColors.textPrimary
private val SystemNoticeSecondaryText = AppColors.textSecondary
private val SystemNoticeTimeText = AppColors.textHint
private val SystemNoticeIconColor = AppColors.textGold
private val SystemNoticeDivider = AppColors.divider

/**
 * Each entry holds an icon-font glyph, a title, a description and a time label. The time label is
 * shown exactly as written, with no parsing. List order is display order, and only the first
 * visibleCount entries are shown.
 */
val MessageSystemMockItems = listOf(
    MessageSystemMockItem("\uf013", "账户安全等级升级", "登录保护已升级为双重验证", "今天"),
    MessageSystemMockItem("\uea67", "实名认证已通过", "身份信息审核通过", "昨天"),
    MessageSystemMockItem("\ue850", "提现到账通知", "提现2,680.00元已到账工商银行尾号8899", "7月30日"),
    MessageSystemMockItem("\uf075", "用户协议更新", "服务协议已更新，请查看确认", "7月28日"),
    MessageSystemMockItem("\ue898", "登录密码修改成功", "如非本人操作请立即联系客服", "7月25日"),
    MessageSystemMockItem("\uecb3", "会员等级升级", "恭喜您升级为黄金VIP会员", "7月20日"),
    MessageSystemMockItem("\ue8b0", "收货地址更新", "默认收货地址已成功修改", "7月18日"),
    MessageSystemMockItem("\ue8d1", "订单状态更新", "您的订单已由商家发货", "7月16日"),
    MessageSystemMockItem("\ue88a", "设备登录提醒", "账号在新设备完成登录", "7月12日"),
    MessageSystemMockItem("\ue8f6", "隐私设置更新", "隐私保护设置已生效", "7月8日"),
    MessageSystemMockItem("\ue7f4", "服务提醒", "请及时确认待收货订单", "7月5日"),
    MessageSystemMockItem("\ue86c", "账号资料更新", "个人资料修改成功", "7月1日"),
)

@Composable
fun MessageSystemScreen(
    onBack: () -> Unit,
) {
    // The glyph strings in the items only render as icons when this family is passed to every row.
    val iconFontFamily = FontFamily(
        Font(Res.font.material_symbols_outlined),
    )
    // The paging state tracks counts only. The shown items are always a prefix of this whole list.
    val items = MessageSystemMockItems
    val pagingState = rememberMessageMockPagingState(
        totalItems = items.size,
        initialItemCount = SYSTEM_NOTICE_PAGE_SIZE,
        pageSize = SYSTEM_NOTICE_PAGE_SIZE,
    )
    // The load-more condition and the LazyColumn must read the same list state, or the trigger
    // would track the wrong scroll position.
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Starts false, so the layouts before any scroll cannot trigger a load. Any scroll in progress
    // sets it to true, including a programmatic one, and nothing here sets it back to false.
    var hasUserScrolled by remember { mutableStateOf(false) }
    // Keyed on listState, so the collector lives as long as that state. snapshotFlow emits only
    // when isScrollInProgress changes.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { isScrolling ->
            if (isScrolling) hasUserScrolled = true
        }
    }

    // take returns the whole list when visibleCount exceeds its size.
    val visibleItems = items.take(pagingState.visibleCount)

    // derivedStateOf re-evaluates whenever scroll, layout or paging state it reads changes.
    // Readers see a change only when the Boolean result flips. lastVisibleIndex is -1 before the
    // first layout. totalItemsCount includes the footer item. For example, with six visible items,
    // totalItemsCount is 7 and the footer has index 6.
    val shouldLoadMore by remember {
        derivedStateOf {
            shouldAutoLoadMessageMockList(
                hasUserScrolled = hasUserScrolled,
                canScrollBackward = listState.canScrollBackward,
                hasMore = pagingState.hasMore,
                refreshing = pagingState.refreshing,
                loadingMore = pagingState.loadingMore,
                lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                totalItemCount = listState.layoutInfo.totalItemsCount,
            )
        }
    }
    // Runs again only when shouldLoadMore changes. The load is launched in the screen's scope, not
    // in the effect's own coroutine, so a flip back to false does not cancel a load already
    // running. Each change from false to true starts one load.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) scope.launch { pagingState.loadMore() }
    }

    // The top inset is a fixed 44dp. The bottom inset comes from messageLogisticsBottomBarHeight,
    // so this screen reserves the same bottom space as that helper defines.
    AppPageScaffold(
        title = "系统通知",
        pagePath = "message_system",
        modifier = Modifier.testTag("message_system_screen"),
        onBack = onBack,
        colors = AppTopBarDefaults.colors(containerColor = Color.White),
        topBarLayout = AppTopBarDefaults.standard48(
            titleFontSize = AppTypography.pageTitle.fontSize,
            titleLineHeight = AppTypography.pageTitle.lineHeight,
            horizontalPadding = 20.dp,
        ),
        maxContentWidth = SystemNoticeDesignWidth.dp,
        systemBars = AppPageSystemBars(
            minStatusBarHeight = 44.dp,
            minNavigationBarHeight = messageLogisticsBottomBarHeight(),
        ),
    ) { paddingValues ->
        PullToRefreshBox(
            isRefreshing = pagingState.refreshing,
            onRefresh = { scope.launch { pagingState.refresh() } },
            modifier = Modifier.fillMaxSize(),
        ) {
            // The list and the rows share the surface color, so the content padding above and
            // below the rows blends with them.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.surface)
                    .testTag("message_system_list"),
                state = listState,
                contentPadding = PaddingValues(
                    start = 0.dp,
                    top = AppSpacing.small,
                    end = 0.dp,
                    bottom = AppSpacing.section,
                ),
            ) {
                // No key is given, so items are identified by position, and the row test tags
                // follow that position index.
                itemsIndexed(
                    items = visibleItems,
                ) { index, item ->
                    Column {
                        // The divider sits inside the same Column as its row, so the row and its
                        // divider scroll as one item.
                        MessageSystemRow(
                            item = item,
                            iconFontFamily = iconFontFamily,
                            modifier = Modifier.testTag("message_system_row_$index"),
                        )
                        // The last visible row gets no divider. After more items load, the row
                        // that was last gains one.
                        if (index < visibleItems.lastIndex) {
                            Spacer(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(AppSpacing.hairline)
                                    .background(SystemNoticeDivider),
                            )
                        }
                    }
                }
                // Has a fixed key and is always the last list item. This makes it the index the
                // load-more check usually reaches at the bottom of the list.
                item(key = "mock_paging_footer") {
                    MessageMockPagingFooter(state = pagingState)
                }
            }
        }
    }
}

/**
 * Draws one notice: a 40dp glyph circle, a spacer, then a fixed 306dp box. Inside the box, the
 * title and description column shares space with a time label overlaid at its top-right corner.
 */
@Composable
private fun MessageSystemRow(
    item: MessageSystemMockItem,
    iconFontFamily: FontFamily,
    modifier: Modifier = Modifier,
) {
    // Rows are at least 72dp tall, including the large padding on every side. Larger text styles
    // make a row taller rather than clipping it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The circle fill is the page background color, so the icon stands apart from the
        // surface-colored row.
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(SystemNoticePageBackground, AppShapes.circle),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.iconGlyph,
                color = SystemNoticeIconColor,
                style = AppTypography.keyData,
                fontFamily = iconFontFamily,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.width(AppSpacing.medium))
        Box(
            modifier = Modifier
                .width(306.dp)
                .heightIn(min = 40.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 39.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The 240dp cap on the title leaves 66dp of the 306dp box free on the first line,
                // where the time label sits.
                Text(
                    text = item.title,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold,
                    color = SystemNoticePrimaryText,
                    modifier = Modifier.width(240.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.height(AppSpacing.tiny))
                // The description spans the full box width. It is on the second line, below the
                // time label, so it can use the space the title leaves.
                Text(
                    text = item.description,
                    style = AppTypography.hint,
                    color = SystemNoticeSecondaryText,
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Drawn after the column in the same Box, so it paints over the column's top-right
            // corner. Only the title's width cap keeps the two apart, and the time has no
            // ellipsis.
            Text(
                text = item.time,
                style = AppTypography.assistLabel,
                color = SystemNoticeTimeText,
                modifier = Modifier.align(Alignment.TopEnd),
                maxLines = 1,
            )
        }
    }
}

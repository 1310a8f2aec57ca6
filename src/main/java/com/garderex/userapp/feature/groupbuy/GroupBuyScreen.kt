/*
 * Renders a paged list of group-buy activities with tabs, a rule banner, pull-to-refresh and a
 * share sheet. The screen reads state only from the view model's uiState and sends every user
 * action back as a GroupBuyEvent through sendEvent. One-off effects are collected into the local
 * snackbar and shareContent holders, which the message host and the share sheet then read. The
 * initial Load is sent once on entry, and later pages are requested when a derived end-of-list
 * flag turns true.
 */
package com.garderex.userapp.feature.groupbuy

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.i18n.MZLanguageManager
import com.garderex.userapp.core.share.AppShareContent
import com.garderex.userapp.core.ui.AppShareBottomSheet
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuyActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.group_go_icon
import userapp.shared.generated.resources.group_order_icon
import userapp.shared.generated.resources.group_price_active
import userapp.shared.generated.resources.group_price_ended
import userapp.shared.generated.resources.group_tab_active
import userapp.shared.generated.resources.group_tg_banner

/**
 * Colours shared by the group-buy composables; the last two reuse theme values instead of defining
 * their own.
 */
val GroupBg = Color(0xFFF9F7F0)
val GroupGold = Color(0xFFF8C008)
val GroupGoldDark = Color(0xFFC58003)
val GroupRed = Color(0xFFFD5F3C)
val GroupText = AppColors.textBody
val GroupHint = AppColors.textHint

@Composable
internal fun GroupBuyScreen(
    viewModel: GroupBuyViewModel,
    onBack: () -> Unit = {},
    onNavigateToDetail: (Long) -> Unit = {},
    onNavigateToOrders: () -> Unit = {},
    showStandaloneHeader: Boolean = true,
    topBar: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Lifecycle-aware collection pauses updates while the screen is not at least STARTED; every
    // read goes through state.value.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // A non-null value opens the share bottom sheet; the effect collector sets it and onDismiss
    // sets it back to null.
    val shareContent = remember { mutableStateOf<AppShareContent?>(null) }
    // Becomes true when the list has reached its end and the next page may be requested.
    val shouldLoadMore = remember(listState, state.value.hasMore, state.value.isLoading, state.value.isRefreshing, state.value.isLoadingMore, state.value.loadMoreError, state.value.activities.size) {
        // derivedStateOf re-reads scroll layout on every change but only notifies readers when the
        // boolean result flips. The remember keys rebuild it whenever a paging flag or the
        // activity count changes.
        derivedStateOf {
            // With no visible items the helper receives -1 as the last visible index.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            shouldAutoLoadLegacyGroupBuyList(
                lastVisibleItemIndex = last?.index ?: -1,
                totalItemsCount = listState.layoutInfo.totalItemsCount,
                itemCount = state.value.activities.size,
                userHasScrolled = listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                hasMore = state.value.hasMore,
                loading = state.value.isLoading,
                refreshing = state.value.isRefreshing,
                loadingMore = state.value.isLoadingMore,
                hasLoadMoreError = state.value.loadMoreError != null
            )
        }
    }
    // Keyed on Unit, so Load is sent once when the screen enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(GroupBuyEvent.Load)
    }
    // This collector stays active for as long as the screen is composed, so effects emitted while
    // the screen is gone are not handled here.
    LaunchedEffect(Unit) {
        viewModel.effect.collect(GroupBuyEffectCollector(
            onNavigateToDetail = onNavigateToDetail,
            onNavigateToOrders = onNavigateToOrders,
            snackbar = snackbar,
            shareContent = shareContent
        ))
    }
    // Restarts on every flip of the flag, but only the false-to-true flip sends LoadMore, so each
    // arrival at the end requests one page.
    LaunchedEffect(shouldLoadMore.value) {
        if (shouldLoadMore.value) viewModel.sendEvent(GroupBuyEvent.LoadMore)
    }
    Box(modifier.fillMaxSize().background(GroupBg)) {
        Column(Modifier.fillMaxSize()) {
            // The built-in header appears only when it is requested and no topBar is given; a
            // supplied topBar always takes its place.
            if (showStandaloneHeader && topBar == null) GroupBuyHeader("团购", "group_buy", onBack)
            topBar?.invoke()
            GroupBuyRuleBanner(state.value.ruleHtml) { viewModel.sendEvent(GroupBuyEvent.OpenOrders) }
            // Tabs get (people, title) pairs, and a selection sends both the tab index and that
            // group's people count.
            GroupTabs(state.value.groups.map { it.people to it.title }, state.value.selectedGroupIndex) { index, people -> viewModel.sendEvent(GroupBuyEvent.SelectGroup(index, people)) }
            // weight(1f) gives the refreshable list all the height left after the header, banner
            // and tabs.
            PullToRefreshBox(state.value.isRefreshing, { viewModel.sendEvent(GroupBuyEvent.Refresh) }, Modifier.weight(1f)) {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(10.dp, 6.dp, 10.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Initial loading wins over content: while isLoading only the placeholder row
                    // shows, even if activities already exist.
                    if (state.value.isLoading) {
                        item { GroupBuyEmpty("joinLoading") }
                    } else if (state.value.activities.isEmpty()) {
                        item { GroupBuyEmpty("noGroup") }
                    } else {
                        // Keying by activity id keeps item state and scroll position tied to the
                        // right activity when pages are appended.
                        items(state.value.activities, key = { it.id }) { activity ->
                            GroupBuyActivityCard(
                                activity = activity,
                                onOpen = { viewModel.sendEvent(GroupBuyEvent.OpenDetail(activity.id)) },
                                onShare = { viewModel.sendEvent(GroupBuyEvent.Share(activity)) }
                            )
                        }
                        // Footer precedence is loading indicator, then load-more error, then
                        // end-of-list notice; when more pages exist and nothing is pending, no
                        // footer row is added.
                        if (state.value.isLoadingMore) {
                            item {
                                Text(
                                    MZLanguageManager.localized("user_ui.nacl787d4b49ea8"),
                                    Modifier.fillMaxWidth().padding(14.dp),
                                    color = GroupHint,
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else if (state.value.loadMoreError != null) {
                            item {
                                Box(Modifier.fillMaxWidth().noRippleClickable { viewModel.sendEvent(GroupBuyEvent.LoadMore) }) {
                                    GroupBuyEmpty("autoLoadingMoreFailedPullUpToRetry")
                                }
                            }
                        } else if (!state.value.hasMore) {
                            item { GroupBuyEmpty("noMoreGroupActivities") }
                        }
                    }
                }
            }
        }
        // Declared after the Column inside the Box, so messages are drawn over the list, centred.
        GroupMessageHost(snackbar, Modifier.align(Alignment.Center))
        // The sheet's visibility and content both come from shareContent; copy writes plain text
        // to the clipboard and other messages go to the same snackbar.
        AppShareBottomSheet(
            visible = shareContent.value != null,
            content = shareContent.value,
            onCopyText = { clipboard.setText(AnnotatedString(it)) },
            onWeChatShare = { share -> scope.launch { shareWebpageAndReport(share, snackbar) } },
            onDismiss = { shareContent.value = null },
            onMessage = { scope.launch { snackbar.showSnackbar(it) } }
        )
    }
}

/*
 * Draws the rule banner at the top of the group-buy screen: a background picture at a fixed aspect
 * ratio, an orders entry pinned past its bottom-right corner, and a scrollable block of rule text
 * laid over its lower part. All three sit in one Box, so later children paint over earlier ones.
 * Taps on the entry go out only through the onOrders callback, and the rule string is passed
 * unchanged to GroupBuyRuleText.
 */

/**
 * The banner's height comes from the image: the width left after the large side padding, divided
 * by 1.6772616. For example, a 335 dp wide image gives about 200 dp, and the bottom 120 dp of that
 * holds the rule text.
 */
@Composable
private fun GroupBuyRuleBanner(ruleHtml: String, onOrders: () -> Unit) {
    // zIndex(1f) lifts the banner above siblings with a lower z-index in the parent, so the part
    // of the orders entry pushed outside the banner by its offset stays on top.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large)
            .zIndex(1f),
        contentAlignment = Alignment.TopStart
    ) {
        // 背景图：铺满宽度，按固定宽高比拉伸
        Image(
            painter = painterResource(Res.drawable.group_tg_banner),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.6772616f),
            contentScale = ContentScale.FillBounds
        )
        // 右下角的团购订单入口：半透明白底 + 金色细描边
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 16.dp, y = 20.dp)
                .heightIn(min = 28.dp)
                .clip(AppShapes.cardStart)
                .background(Color.White.copy(alpha = 0.7f))
                .border(AppBorders.hairline, GroupGold, AppShapes.cardStart)
                .noRippleClickable(onClick = onOrders)
                .padding(horizontal = AppSpacing.small),
            contentAlignment = Alignment.Center
        ) {
            // In the entry's modifier chain, clip comes before background so the translucent fill
            // takes the cardStart shape. Padding comes after the click handler, so the padded
            // edges are tappable too. The offset moves the entry 16 dp right and 20 dp down, past
            // the banner's corner.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(Res.drawable.group_order_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
                // Tiny gaps keep the order icon, label and arrow apart.
                Spacer(Modifier.width(AppSpacing.tiny))
                Text(
                    text = "团购订单",
                    style = AppTypography.hint,
                    color = GroupText
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                Image(
                    painter = painterResource(Res.drawable.group_go_icon),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
        // 团购规则正文：贴底、固定高度，可滚动阅读
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(120.dp)
                .padding(horizontal = AppSpacing.small, vertical = AppSpacing.micro)
                .verticalScroll(rememberScrollState())
        ) {
            // The Column has a fixed 120 dp height and scrolls vertically, so long rule text
            // scrolls inside it instead of making the banner taller.
            GroupBuyRuleText(ruleHtml)
        }
    }
}

/*
 * Turns rule HTML into styled text lines and draws a horizontally scrolling row of group tabs.
 * GroupBuyRuleText memoizes parseGroupRuleLines per html string and renders each GroupRuleLine in
 * red and centered when it is emphasized. GroupTabs keeps no selection state of its own: the
 * caller owns selectedIndex, receives both the tapped position and its group id through onSelect,
 * and passes the new index back in.
 */

/**
 * Renders the HTML rule text as styled lines: red lines are emphasized and centered,
 * centered lines keep their alignment.
 */
@Composable
private fun GroupBuyRuleText(html: String) {
    // Keyed on html, so parsing reruns only when the rule text changes, not on every
    // recomposition.
    val lines = remember(html) { parseGroupRuleLines(html) }
    lines.forEach { line ->
        Text(
            text = line.text,
            modifier = Modifier.fillMaxWidth(),
            color = if (line.emphasized) Color(0xFFFF0000) else Color(0xFF555555),
            fontWeight = if (line.emphasized) FontWeight.Medium else FontWeight.Normal,
            textAlign = if (line.centered || line.emphasized) TextAlign.Center else TextAlign.Start,
            lineHeight = AppTypography.assistLabel.lineHeight,
            style = AppTypography.assistLabel,
        )
    }
}

/**
 * Splits the rule HTML into lines: by <p> blocks, else by <div> blocks, else by line breaks.
 * Tags are stripped and common entities decoded; the raw markup decides emphasis and centering.
 */
private fun parseGroupRuleLines(html: String): List<GroupRuleLine> {
    // Blank input yields a single unstyled placeholder line instead of an empty list.
    if (html.isBlank()) return listOf(GroupRuleLine("团购规则加载中...", false, false))
    val paragraphRegex = Regex("<p\\b[^>]*>[\\s\\S]*?</p>", RegexOption.IGNORE_CASE)
    val divRegex = Regex("<div\\b[^>]*>[\\s\\S]*?</div>", RegexOption.IGNORE_CASE)
    // Paragraphs take priority. Div blocks are used only when no <p> block exists, and splitting
    // on <br> only when neither exists. Text outside the matched blocks is ignored. For example,
    // "a<br>b" becomes the chunks "a" and "b".
    val chunks = paragraphRegex.findAll(html).map { it.value }.toList().ifEmpty {
        if (divRegex.containsMatchIn(html)) {
            divRegex.findAll(html).map { it.value }.toList()
        } else {
            html.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n").split('\n')
        }
    }
    // Each chunk is reduced to visible text. Inner <br> tags become newlines, all other tags are
    // removed, six common entities are decoded and the result is trimmed.
    val parsed = chunks.mapNotNull { chunk ->
        val clean = chunk.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            .replace(Regex("<[^>]*>"), "")
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .trim()
        // Chunks that are empty once tags are gone, such as <p><br></p>, produce no line.
        if (clean.isBlank()) return@mapNotNull null
        // Styling is read from the raw lowercased chunk, so a red or centered style on any nested
        // tag marks the whole line. For example, <p><span style="color:#FF0000">x</span></p> is
        // emphasized.
        val style = chunk.lowercase()
        GroupRuleLine(
            text = clean,
            emphasized = style.contains("#ff0000") || style.contains("#f00") || style.contains("color:red") || style.contains("color: red") || Regex("rgb\\(\\s*255\\s*,\\s*0\\s*,\\s*0\\s*\\)").containsMatchIn(style),
            centered = style.contains("text-align:center") || style.contains("text-align: center"),
        )
    }
    // If every chunk was blank, this falls back to the same placeholder used for blank input.
    return parsed.ifEmpty { listOf(GroupRuleLine("团购规则加载中...", false, false)) }
}

@Composable
fun GroupTabs(
    groups: List<Pair<Int, String>>,
    selectedIndex: Int,
    onSelect: (Int, Int) -> Unit,
) {
    // With no groups, a single tab with id -1 is shown at index 0, so the row is never empty.
    val displayGroups = groups.ifEmpty { listOf(-1 to "全部") }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.section),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab counts as selected by its position matching selectedIndex, not by its id.
        displayGroups.forEachIndexed { index, (id, name) ->
            val selected = selectedIndex == index
            Column(
                modifier = Modifier.noRippleClickable { onSelect(index, id) },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    name,
                    color = if (selected) GroupText else AppColors.textSecondary,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.sectionTitle,
                )
                Spacer(Modifier.height(AppSpacing.micro))
                // The selected tab shows a 32×8 dp indicator image under its label.
                if (selected) {
                    Image(
                        painter = painterResource(Res.drawable.group_tab_active),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier.width(32.dp).height(8.dp),
                    )
                } else {
                    // Unselected tabs get a spacer of AppSpacing.small in place of the indicator.
                    Spacer(Modifier.height(AppSpacing.small))
                }
            }
        }
    }
}

/*
 * Draws one group-buy activity as a card: a cover image on the left and, beside it, a fixed-height
 * column with the title and countdown, the spec tags, and a price banner. A clock that updates
 * once per second feeds the remaining time. That time, combined with isActive and isFull, gives
 * one availableForSale flag, which picks the banner artwork, the price colour and the action label
 * together. Tapping the card calls onOpen, and tapping the sign-up count line calls onShare.
 */

@Composable
private fun GroupBuyActivityCard(
    activity: GroupBuyActivity,
    onOpen: () -> Unit,
    onShare: () -> Unit
) {
    // Ticks once per second so the countdown stays current.
    var now by remember(activity.id) { mutableLongStateOf(currentTimeMillis()) }
    // Keyed on activity.id like the remembered clock, so showing a different activity restarts the
    // loop. The loop never exits on its own; it stops only when the coroutine is cancelled as the
    // card leaves composition.
    LaunchedEffect(activity.id) {
        while (true) {
            delay(1000)
            now = currentTimeMillis()
        }
    }
    // Clamped at zero so the badge never gets a negative duration. For example, stopTimeMs 10_000
    // and now 12_000 give -2_000, which becomes 0.
    val remaining = (activity.stopTimeMs - now).coerceAtLeast(0L)
    // An activity is joinable only if all three hold. A full or expired activity is shown as
    // unavailable even while isActive is still true.
    val availableForSale = activity.isActive && remaining > 0L && !activity.isFull
    // Only the first spec is shown. With no specs, the labour and fee tags are skipped and only
    // the fallback tag appears.
    val spec = activity.specs.firstOrNull()
    // The outer padding sets the gap around the card and sits outside the clip. The inner padding
    // sits inside the surface, so the clickable area covers the whole rounded card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.small, vertical = AppSpacing.tiny)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick = onOpen)
            .padding(AppSpacing.small)
    ) {
        // A null model when images is empty leaves just the grey placeholder background.
        AsyncImage(
            model = activity.images.firstOrNull(),
            contentDescription = activity.title,
            modifier = Modifier
                .size(width = 86.dp, height = 104.dp)
                .clip(AppShapes.image)
                .background(Color(0xFFF2F2F2)),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(AppSpacing.small))
        // The 104.dp height matches the image so SpaceBetween pins the title row to the top and
        // the price banner to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .height(104.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = activity.title,
                    modifier = Modifier.weight(1f),
                    color = GroupText,
                    style = AppTypography.sectionTitle,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Receives the already clamped remaining value, so it shows zero after the stop
                // time rather than a negative count.
                CountdownBadge(remaining)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
            ) {
                // A null spec or a blank suk both fall through to the same default group-buy
                // label.
                SpecTag((spec?.suk ?: "").ifBlank { "团购" })
                spec?.let {
                    SpecTag("工费:${it.laborCost}元/g")
                    // The fee is a string. Unparseable text counts as 0.0, so "abc" and "0" both
                    // hide the tag, while "3.5" shows it.
                    if ((it.additionalFee.toDoubleOrNull() ?: 0.0) > 0.0) {
                        SpecTag("附加费:${it.additionalFee}元")
                    }
                }
            }
            // The banner image fills this box with FillBounds and is stretched to the full width
            // at 44.dp. The text row below is drawn over it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(AppShapes.card)
            ) {
                Image(
                    painter = painterResource(
                        if (availableForSale) {
                            Res.drawable.group_price_active
                        } else {
                            Res.drawable.group_price_ended
                        }
                    ),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillBounds
                )
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = AppSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.Bottom) {
                            Text(
                                "团购价¥",
                                color = if (availableForSale) GroupRed else GroupText,
                                style = AppTypography.hint,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                activity.priceYuan,
                                color = if (availableForSale) GroupRed else GroupText,
                                style = AppTypography.inlineAmount,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // Depends only on isActive, so the invite line still appears, and can
                        // still trigger onShare, once the activity is full or its time has run
                        // out.
                        if (activity.isActive) Text(
                            "(已有${activity.sales}人报名，邀请好友)",
                            modifier = Modifier.noRippleClickable(onClick = onShare),
                            color = GroupGoldDark,
                            style = AppTypography.assistLabel,
                            maxLines = 1
                        )
                    }
                    // When the activity is unavailable, a non-blank statusName wins. Only if it is
                    // blank does the label choose between the full and ended texts, based on
                    // isFull.
                    Text(
                        if (availableForSale) "我要报名" else activity.statusName.ifBlank {
                            if (activity.isFull) "已满员" else "已结束"
                        },
                        color = if (availableForSale) GroupText else Color.White,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/*
 * Builds small Compose pieces for the group-buy screen: a one-line tag, a four-cell countdown, a
 * ripple-free click modifier and a pure check for loading the next list page. The countdown only
 * splits the value it is given, so callers must pass a fresh remaining time to make it tick.
 */

@Composable
private fun SpecTag(text: String) {
    // One line with an ellipsis keeps long spec text from wrapping inside the tag.
    Text(
        text = text,
        modifier = Modifier
            .clip(AppShapes.tag)
            .background(Color(0x1AC58003))
            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.micro),
        color = GroupGoldDark,
        style = AppTypography.hint,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
fun CountdownBadge(remainingMs: Long) {
    // For example, 90061000 ms gives s = 90061, d = 1, h = 1, m = 1 and sec = 1, shown as
    // 01:01:01:01. padStart only pads, so 100 days or more shows three digits.
    val s = remainingMs / 1000
    val d = s / 86400
    val h = (s % 86400) / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    Row(verticalAlignment = Alignment.CenterVertically) {
        listOf(d, h, m, sec).forEachIndexed { i, v ->
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(AppShapes.tag)
                    .background(Brush.horizontalGradient(listOf(Color(0xFFFF9F23), GroupRed))),
                contentAlignment = Alignment.Center,
            ) { Text(v.toString().padStart(2, '0'), color = Color.White, style = AppTypography.hint) }
            // Separators follow only the first three cells, so nothing trails the seconds.
            if (i < 3) Text(":", modifier = Modifier.padding(horizontal = AppSpacing.micro), color = Color(0xFFFF9F23), style = AppTypography.assistLabel)
        }
    }
}

@Composable
fun Modifier.noRippleClickable(enabled: Boolean = true, onClick: () -> Unit): Modifier =
    if (enabled) {
        // remember keeps the same interaction source across recompositions.
        val s = remember { MutableInteractionSource() }
        clickable(indication = null, interactionSource = s, onClick = onClick)
    } else {
        // When disabled, the receiver is returned unchanged, so no click handling is added.
        this
    }

// Loads the next page once the user has scrolled to within three items of the end.
fun shouldAutoLoadLegacyGroupBuyList(
    lastVisibleItemIndex: Int,
    totalItemsCount: Int,
    itemCount: Int,
    userHasScrolled: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean = itemCount > 0 &&
    userHasScrolled &&
    hasMore &&
    !loading &&
    !refreshing &&
    !loadingMore &&
    !hasLoadMoreError && lastVisibleItemIndex >= totalItemsCount - 3

/**
 * One centred hint row of the list: the loading, empty, load-more-failed or end-of-list notice.
 */
@Composable
private fun GroupBuyEmpty(kind: String) {
    val text = when (kind) {
        "joinLoading" -> MZLanguageManager.localized("user_ui.nacl787d4b49ea8")
        "noGroup" -> "暂无拼团活动"
        "autoLoadingMoreFailedPullUpToRetry" -> "加载失败，上拉重试"
        else -> "没有更多拼团活动了"
    }
    Text(text, Modifier.fillMaxWidth().padding(14.dp), color = GroupHint, fontSize = 12.sp, textAlign = TextAlign.Center)
}

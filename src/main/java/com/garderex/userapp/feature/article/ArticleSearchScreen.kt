/*
 * Renders the article search page from a view model: the UI state flow drives both the top bar and
 * the tabbed body, and a separate one-shot effect flow is turned into caller navigation callbacks
 * or a toast. The pager's first page comes from the state's selected tab, with the first tab used
 * as a fallback. A toast message held in local state is drawn over the scaffold and cleared by a
 * timed effect. The effect collector and the toast timer run as separate coroutines that share
 * only the toast variable.
 */
package com.garderex.userapp.feature.article

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyGridLayoutInfo
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.OfficialAccountBadge
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.TabPagerState
import com.garderex.userapp.core.ui.rememberTabPagerState
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Article
import com.garderex.userapp.domain.model.OtherUserProfile
import com.garderex.userapp.core.money.Money
import com.garderex.userapp.domain.model.Product
import com.garderex.userapp.feature.home.ProductCategoryTabs
import com.garderex.userapp.feature.main.HomeBottomBar
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.art_like_active
import userapp.shared.generated.resources.figma_search_back_vector
import userapp.shared.generated.resources.figma_search_icon_vector
import userapp.shared.generated.resources.group_buy_mascot
import userapp.shared.generated.resources.mock_message_follow_avatar_1
import userapp.shared.generated.resources.mock_message_follow_avatar_2
import userapp.shared.generated.resources.mock_message_follow_avatar_3
import userapp.shared.generated.resources.mock_message_follow_avatar_4
import userapp.shared.generated.resources.mock_message_follow_avatar_5
import userapp.shared.generated.resources.publish_close_outline

/**
 * Width, in dp, passed to the scaffold as its design width.
 */
private const val SEARCH_DESIGN_WIDTH = 390f

/**
 * Short aliases for theme colours. GoldText and PrimaryText are internal, so other files in this
 * module can use them.
 */
private val PageBackground = AppColors.background
private val BrandGold = AppColors.actionGold
internal val GoldText = AppColors.textGold
internal val PrimaryText = AppColors.textPrimary
private val SecondaryText = AppColors.textSecondary
private val HintText = AppColors.textHint
private val PriceRed = AppColors.price

@Composable
fun ArticleSearchScreen(
    model: ArticleSearchViewModel,
    onBack: () -> Unit = {},
    onArticleClick: (Long) -> Unit = {},
    onProductClick: (Long) -> Unit = {},
    onUserClick: (Long) -> Unit = {},
    onGroupChat: (ArticleSearchGroup) -> Unit = {},
    onJoinGroup: (String) -> Unit = {},
    onMainTabSelect: (Int) -> Unit = {},
    onPublish: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes arriving in the
    // background recompose only on return.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val tabs = ArticleSearchTab.visibleTabs
    // indexOf returns -1 when the selected tab is not among the visible tabs, and coerceAtLeast(0)
    // turns that into page 0, the first tab.
    val pagerState = rememberTabPagerState(tabs.indexOf(uiState.selectedTab).coerceAtLeast(0)) { tabs.size }
    // Null means no toast is shown; any non-null text is drawn as the overlay below.
    val toastState = remember { mutableStateOf<String?>(null) }
    var toastMessage by toastState

    // Keyed on the model, so collection starts once per view model instance. The callbacks it
    // calls are the ones captured when that coroutine was launched.
    LaunchedEffect(model) {
        model.effect.collect(
            ArticleSearchEffectCollector(
                onArticleClick, focusManager, keyboardController, onProductClick, onUserClick, onGroupChat, onJoinGroup, toastState
            )
        )
    }

    // The toast hides itself after a short delay.
    LaunchedEffect(toastMessage) {
        // The effect relaunches only when the key changes. A different message cancels the running
        // delay and starts a fresh 1800 ms, but the same text set again while it is still shown
        // does not restart the timer.
        if (toastMessage != null) {
            delay(1800)
            toastMessage = null
        }
    }

    // The outer Box lets the toast sit on top of the whole scaffold, including the top and bottom
    // bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBackground)
            .testTag("article_search_screen")
    ) {
        // The custom top bar and the scaffold's topBarHeight are both given the same 44 dp value.
        // The bottom bar always marks index 1 as selected.
        AppPageScaffold(
            title = "",
            pagePath = "article_search",
            containerColor = PageBackground,
            topBarHeight = 44.dp,
            copyPathOnCenterClick = false,
            centerContent = { _ ->
                ArticleSearchTopBarContent(
                    onBack = onBack,
                    model = model,
                    focusManager = focusManager,
                    keyboardController = keyboardController,
                    uiState = uiState
                )
            },
            topBarLayout = AppTopBarDefaults.custom(
                contentHeight = 44.dp,
                horizontalPadding = AppSpacing.none,
                leftSlotWidth = 0.dp,
                rightSlotWidth = 0.dp,
                navigationTouchSize = 0.dp,
                navigationIconSize = 0.dp,
                titleFontSize = AppTypography.pageTitle.fontSize
            ),
            bottomBar = {
                HomeBottomBar(
                    selectedIndex = 1,
                    onSelect = onMainTabSelect,
                    onPublish = onPublish
                )
            },
            designWidth = SEARCH_DESIGN_WIDTH.dp,
            systemBars = AppPageSystemBars(),
            content = { contentPadding ->
                ArticleSearchBody(
                    tabs = tabs,
                    pagerState = pagerState,
                    model = model,
                    uiState = uiState,
                    contentPadding = contentPadding
                )
            }
        )

        // Drawn after the scaffold, so it paints above it, centred, on a translucent black card.
        toastMessage?.let {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(AppShapes.card)
                    .background(Color.Black.copy(alpha = 0.8f))
                    .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium)
            ) {
                Text(
                    text = it,
                    color = Color.White,
                    style = AppTypography.body
                )
            }
        }
    }
}

@Composable
private fun ArticleSearchTopBarContent(
    onBack: () -> Unit,
    model: ArticleSearchViewModel,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    uiState: ArticleSearchState,
) {
    SearchHeader(
        keyword = uiState.keyword,
        onBack = onBack,
        onKeywordChange = { model.sendEvent(ArticleSearchEvent.KeywordChanged(it)) },
        onClear = { model.sendEvent(ArticleSearchEvent.ClearKeyword) },
        onSearch = {
            focusManager.clearFocus()
            keyboardController?.hide()
            model.sendEvent(ArticleSearchEvent.Search)
        },
    )
}

/**
 * The selected tab lives in both the view model and the pager state. A category tab click updates
 * both, while a swipe notifies the view model only when the settled tab actually changes.
 */
@Composable
private fun ArticleSearchBody(
    tabs: List<ArticleSearchTab>,
    pagerState: TabPagerState,
    model: ArticleSearchViewModel,
    uiState: ArticleSearchState,
    contentPadding: PaddingValues,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The highlighted tab follows the pager's selected page rather than state.selectedTab,
        // so a swipe moves the highlight too.
        val selectedTab = tabs[pagerState.selectedPage]
        SearchCategoryTabs(
            selected = selectedTab,
            onSelect = { tab ->
                model.sendEvent(ArticleSearchEvent.SelectTab(tab))
                pagerState.selectPage(tabs.indexOf(tab))
            },
        )
        AppTabPager(
            state = pagerState,
            modifier = Modifier
                .weight(1f)
                .testTag("article_search_pager"),
            onSettledPageChanged = { page ->
                val tab = tabs[page]
                if (model.currentState.selectedTab != tab) {
                    // Skipped when the tab is already selected, so settling on the current tab
                    // sends no duplicate SelectTab.
                    model.sendEvent(ArticleSearchEvent.SelectTab(tab))
                }
            },
        ) { page ->
            val tab = tabs[page]
            // Each page gets the shared state with selectedTab replaced by its own tab, so it
            // renders its own category whichever tab is active.
            val pageState = uiState.copy(selectedTab = tab)
            // Only the settled page of the currently selected tab forwards its events.
            val pageEvent = { event: ArticleSearchEvent ->
                if (pagerState.settledPage == page && model.currentState.selectedTab == tab) {
                    model.sendEvent(event)
                }
            }
            // Needs both conditions: during a swipe toward the PRODUCT page, that page stays
            // unselected until settledPage reaches it and the view model also reports PRODUCT.
            val isSelected = pagerState.settledPage == page && uiState.selectedTab == tab
            // Only HOT and PRODUCT receive isSelected; USER and GROUP get just their state and
            // the gated event callback.
            when (tab) {
                ArticleSearchTab.HOT -> HotResults(pageState, pageEvent, isSelected)
                ArticleSearchTab.USER -> UserResults(pageState, pageEvent)
                ArticleSearchTab.PRODUCT -> ProductResults(pageState, pageEvent, isSelected)
                ArticleSearchTab.GROUP -> GroupResults(pageState, pageEvent)
            }
        }
    }
}

/**
 * Both the keyboard's Search key and the search label call onSearch, which takes no argument, so
 * the caller reads the query from its own keyword.
 */
@Composable
private fun SearchHeader(
    keyword: String,
    onBack: () -> Unit,
    onKeywordChange: (String) -> Unit,
    onClear: () -> Unit,
    onSearch: () -> Unit
) {
    // Remembered so the same requester survives recomposition while it stays attached to the text
    // field below.
    val focusRequester = remember { FocusRequester() }
    // Can be null when no keyboard controller is available, which is why every show call uses a
    // safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // 首帧之后自动聚焦输入框并弹出软键盘。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the header enters composition. Waiting one
        // frame lets the focusRequester modifier attach to the laid-out text field before focus is
        // requested.
        withFrameNanos { }
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(horizontal = AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 24dp tap target around the 16dp back icon.
        Box(
            modifier = Modifier
                .size(24.dp)
                .noRippleClickable(onBack),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(Res.drawable.figma_search_back_vector),
                contentDescription = "返回",
                modifier = Modifier.size(16.dp)
            )
        }
        // Takes the width left over between the back button and the search label. Its 44dp height
        // also catches taps just outside the 32dp pill, and those taps focus the field and show
        // the keyboard.
        Box(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 44.dp)
                .noRippleClickable {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
                .testTag("article_search_input_touch"),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 32.dp)
                    .clip(AppShapes.pill)
                    .background(PageBackground)
                    .padding(horizontal = AppSpacing.medium),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(Res.drawable.figma_search_icon_vector),
                    // 装饰图标，无需读屏描述。
                    contentDescription = null,
                    modifier = Modifier.size(14.dp)
                )
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder sits under the text field in the same CenterStart box. Any
                    // character hides it, even a single space.
                    if (keyword.isEmpty()) {
                        Text("搜索热帖、用户、商品", color = HintText, style = AppTypography.hint)
                    }
                    // The value comes only from keyword. A typed character shows only once the
                    // caller stores the string passed to onKeywordChange and recomposes with it.
                    BasicTextField(
                        value = keyword,
                        onValueChange = onKeywordChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .testTag("article_search_input"),
                        textStyle = AppTypography.body.copy(
                            color = PrimaryText,
                            lineHeight = AppTypography.proportionalLineHeight
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { onSearch() }),
                        singleLine = true,
                        cursorBrush = SolidColor(BrandGold)
                    )
                }
                // Shown only while keyword is non-empty. It goes away only if onClear leads the
                // caller to pass an empty keyword.
                if (keyword.isNotEmpty()) {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .clip(AppShapes.circle)
                            .background(Color(0xFFC8C8C8))
                            .noRippleClickable(onClear),
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(Res.drawable.publish_close_outline),
                            contentDescription = "清空搜索内容",
                            modifier = Modifier.size(8.dp),
                            colorFilter = ColorFilter.tint(Color.White)
                        )
                    }
                }
            }
        }
        // Calls onSearch on every tap, with no check here for an empty keyword.
        Text(
            text = "搜索",
            modifier = Modifier
                .noRippleClickable(onSearch)
                .testTag("article_search_submit"),
            color = GoldText,
            fontWeight = FontWeight.Bold,
            style = AppTypography.sectionTitle
        )
    }
}
@Composable
private fun SearchCategoryTabs(
    selected: ArticleSearchTab,
    onSelect: (ArticleSearchTab) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp)
            .background(AppColors.surface)
            // Thin divider along the bottom edge of the tab row
            .drawBehind {
                // The stroke width is converted from dp to pixels inside the draw scope, so the
                // divider's thickness follows screen density.
                drawLine(
                    color = Color(0xFFEEEEEE),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Each tab gets weight(1f), so the row's width is split evenly: with three visible tabs,
        // each takes a third. The test tag comes from the lowercased enum name, so it does not
        // change with the displayed label.
        ArticleSearchTab.visibleTabs.forEach { tab ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .noRippleClickable { onSelect(tab) }
                    .testTag("article_search_tab_${tab.name.lowercase()}"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(AppSpacing.compact))
                // The selected tab uses both a stronger color and bold weight. Every other tab
                // uses the hint color at normal weight.
                Text(
                    text = tab.label,
                    color = if (selected == tab) PrimaryText else HintText,
                    fontWeight = if (selected == tab) FontWeight.Bold else FontWeight.Normal,
                    style = AppTypography.body
                )
                // This weighted spacer takes up the rest of the 34dp row height, pushing the
                // indicator bar to the bottom edge.
                Spacer(Modifier.weight(1f))
                // Every tab always lays out the 40x3dp bar, and unselected tabs paint it
                // transparent, so labels stay in place when the selection changes.
                Box(
                    modifier = Modifier
                        .width(40.dp)
                        .height(3.dp)
                        .clip(AppShapes.tag)
                        .background(if (selected == tab) BrandGold else Color.Transparent)
                )
            }
        }
    }
}

// Hot-post results: a pull-to-refresh staggered grid that requests more articles
// when scrolled near its end, with loading, empty and footer states.
@Composable
private fun HotResults(
    state: ArticleSearchState,
    send: (ArticleSearchEvent) -> Unit,
    isActive: Boolean,
) {
    val listState = rememberLazyStaggeredGridState()
    // These keys rebuild the derived state whenever the listed paging fields change, so its lambda
    // reads the current state values. Inside it, only reads of the grid's layout and scroll
    // position are tracked.
    val nearEnd by remember(
        listState,
        state.articles.size,
        state.articleHasMore,
        state.articleLoading,
        state.articleRefreshing,
        state.articleLoadingMore,
        state.articleLoadMoreError,
    ) {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            shouldAutoLoadArticleSearch(
                layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                layoutInfo.totalItemsCount,
                state.articles.size,
                listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0,
                state.articleHasMore,
                state.articleLoading,
                state.articleRefreshing,
                state.articleLoadingMore,
                state.articleLoadMoreError != null,
            )
        }
    }
    // The effect restarts only when nearEnd or isActive changes. So LoadMore is sent once each
    // time the flag turns true, or when the screen becomes active while already near the end.
    LaunchedEffect(nearEnd, isActive) {
        if (nearEnd && isActive) {
            send(ArticleSearchEvent.LoadMore)
        }
    }
    PullToRefreshBox(
        isRefreshing = state.articleRefreshing,
        onRefresh = { send(ArticleSearchEvent.Refresh) },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The spinner shows only when nothing is loaded, so existing articles stay visible during
        // a reload.
        when {
            state.articleLoading && state.articles.isEmpty() -> SearchLoading()
            // An error message takes priority over the hint text, and a retry action is passed
            // only when an error exists.
            state.articles.isEmpty() -> SearchEmpty(
                state.articleError ?: if (state.articleSearched) "暂无相关热帖" else "输入关键词搜索热帖",
                if (state.articleError == null) null else {{ send(ArticleSearchEvent.Refresh) }},
            )
            else -> LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize().testTag("article_search_hot_list"),
                state = listState,
                contentPadding = PaddingValues(AppSpacing.small),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                verticalItemSpacing = AppSpacing.small,
            ) {
                val articles = state.articles
                // Article ids serve as lazy keys, so each id must be unique within the list.
                items(articles, key = { it.id }) { article ->
                    SearchArticleCard(article) { send(ArticleSearchEvent.ArticleClicked(article.id)) }
                }
                // The footer spans both columns and counts as a grid item, so 20 articles give a
                // totalItemsCount of 21.
                item(key = "hot_footer", span = StaggeredGridItemSpan.FullLine) {
                    // The footer's callback sends LoadMore directly, for example as a manual retry
                    // after a load-more error.
                    SearchFooter(state.articleLoadingMore, state.articleHasMore, state.articleLoadMoreError) {
                        send(ArticleSearchEvent.LoadMore)
                    }
                }
            }
        }
    }
}

// User tab of the article search: shows the official recommendation, loading, error,
// prompt or the list of found users.
@Composable
private fun UserResults(
    state: ArticleSearchState,
    onEvent: (ArticleSearchEvent) -> Unit,
) {
    val keyword = state.keyword.trim()

    if (state.showOfficialRecommendation) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppColors.surface),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Branch order sets priority: loading beats error, and error beats a profile that is
            // already present. If none of them holds, nothing is drawn above the idle prompt.
            when {
                state.officialUserLoading -> Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(AppSpacing.large),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progressMedium),
                        color = GoldText,
                    )
                }

                // The retry button sends RetryOfficialUser rather than Search, so only the
                // official account is fetched again and the user search is left as it was.
                state.officialUserError != null -> TextButton(
                    onClick = { onEvent(ArticleSearchEvent.RetryOfficialUser) },
                    modifier = Modifier.fillMaxWidth(),
                    content = {
                        androidx.compose.material3.Text(
                            text = "重试加载，再次获取官方账号后可快速前往私信",
                            color = GoldText,
                            textAlign = TextAlign.Center,
                        )
                    },
                )

                state.officialUser != null -> OfficialUserRecommendation(
                    profile = state.officialUser,
                    onClick = { officialUserClick(onEvent, state) },
                )
            }
            // weight(1f) gives the idle prompt all of the column height left below the
            // recommendation row.
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                SearchIdle(
                    title = "遇见更多同好",
                    subtitle = "让兴趣相近的人，在这里相遇",
                )
            }
        }
        // Returning here stops the search-result branches below from also rendering under the
        // recommendation.
        return
    }

    when {
        // Loading and error replace the screen only while users is empty. For example, loading
        // with 20 users already present keeps the list visible, and its footer shows the progress
        // instead.
        state.userLoading && state.users.isEmpty() -> SearchLoading()
        state.userError != null && state.users.isEmpty() -> SearchEmpty(state.userError) {
            onEvent(ArticleSearchEvent.Search)
        }
        // This prompt is reached only when nothing is loading or failing for an empty list and no
        // search has run yet.
        !state.userSearched -> SearchEmpty("输入关键词搜索用户")
        else -> {
            val users = state.users
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.surface)
                    .testTag("article_search_user_list"),
            ) {
                userResultItems(users, state, onEvent)
                // The footer is one extra item after every user row, and it receives the list's
                // item scope as scope.
                item {
                    userResultsFooter(
                        scope = this,
                        state = state,
                        onEvent = onEvent,
                        users = users,
                    )
                }
            }
        }
    }
}

@Composable
private fun userResultsFooter(
    scope: LazyItemScope,
    state: ArticleSearchState,
    onEvent: (ArticleSearchEvent) -> Unit,
    users: List<ArticleSearchUser>,
) {
    // The footer stays a button while more pages remain or the last load failed, so one LoadMore
    // event covers both paging and retry; once neither holds, the end block is shown instead.
    if (state.userHasMore || state.userError != null) {
        TextButton(
            onClick = { onEvent(ArticleSearchEvent.LoadMore) },
        ) {
            Text(
                text = if (state.userLoading) "加载中" else if (state.userError != null) "加载失败，点击重试" else "加载更多",
                style = AppTypography.body,
            )
        }
    } else {
        // The end block is told whether any users were found, e.g. zero results passes true.
        UserEndBlock(users.isEmpty())
    }
}

private fun officialUserClick(
    onEvent: (ArticleSearchEvent) -> Unit,
    state: ArticleSearchState,
) {
    // Only the official user's id is sent, so whoever handles the event must resolve the profile
    // from it.
    state.officialUser?.let { onEvent(ArticleSearchEvent.UserClicked(it.id)) }
}

@Composable
private fun OfficialUserRecommendation(
    profile: OtherUserProfile,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("article_search_official_user")
            .noRippleClickable(onClick)
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = profile.avatarUrl,
            contentDescription = profile.nickname,
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.circle)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) gives the text column all the width left after the 48dp avatar and the
        // spacing.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false the nickname can shrink and ellipsize so the badge stays
                // visible, but it never stretches to push the badge to the far end.
                Text(
                    text = profile.nickname,
                    modifier = Modifier.weight(1f, fill = false),
                    color = PrimaryText,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = AppTypography.sectionTitle,
                )
                OfficialAccountBadge(profile.id)
            }
            // A null or whitespace-only signature falls back to the fixed label, e.g. "  " shows
            // the label rather than blank space.
            Text(
                text = profile.signature?.takeIf { !it.isBlank() } ?: "官方账号",
                color = SecondaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = AppTypography.hint,
            )
        }
    }
}

/**
 * The opt-in is needed because PullToRefreshBox is an experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProductResults(
    state: ArticleSearchState,
    send: (ArticleSearchEvent) -> Unit,
    isActive: Boolean
) {
    val keyboardController: SoftwareKeyboardController? = LocalSoftwareKeyboardController.current
    val focusManager: FocusManager = LocalFocusManager.current
    // Recommendations are shown until a product search has been started.
    val showRecommendations: Boolean = !state.productSearched && !state.productLoading
    // Once a search starts, or productLoading becomes true, these three values switch to the
    // search fields, so the branches below never mix the two sources.
    val products: List<Product> = if (showRecommendations) state.recommendedProducts else state.products
    val loading: Boolean = if (showRecommendations) state.recommendationsLoading else state.productLoading
    val error: String? = if (showRecommendations) state.recommendationsError else state.productError
    // Remembered on send and the mode, so the pull-to-refresh and error buttons get a stable
    // lambda that still sends the retry event for the current mode.
    val onRetryProducts: () -> Unit = remember(send, showRecommendations) {
        {
            if (showRecommendations) send(ArticleSearchEvent.RetryRecommendations) else send(ArticleSearchEvent.Refresh)
        }
    }

    // The scroll state is created here rather than inside the grid branch, so it survives the grid
    // leaving composition while the list is empty or loading.
    val gridState: LazyGridState = rememberLazyGridState()
    
    // state is a plain parameter, not snapshot state, so derivedStateOf cannot see its changes;
    // the keys rebuild the derived state whenever a paging field changes, otherwise it would keep
    // judging stale counts and flags.
    val shouldLoadMore: State<Boolean> = remember(gridState, state.products.size, state.productHasMore, state.productLoading, state.productRefreshing, state.productLoadingMore, state.productLoadMoreError) {
        derivedStateOf {
            val layoutInfo: LazyGridLayoutInfo = gridState.layoutInfo
            val lastVisibleItem: LazyGridItemInfo? = layoutInfo.visibleItemsInfo.lastOrNull()
            shouldAutoLoadArticleSearch(
                lastVisibleIndex = lastVisibleItem?.index ?: -1,
                totalItemsCount = layoutInfo.totalItemsCount,
                productsCount = state.products.size,
                hasScrolledAfterSearch = gridState.firstVisibleItemIndex > 0 || gridState.firstVisibleItemScrollOffset > 0,
                hasMore = state.productHasMore,
                loading = state.productLoading,
                refreshing = state.productRefreshing,
                loadingMore = state.productLoadingMore,
                hasLoadMoreError = state.productLoadMoreError != null
            )
        }
    }

    // Keyed on the flag's value, so LoadMore is sent once each time the flag turns true or the
    // screen becomes active with it true; staying true does not resend.
    LaunchedEffect(shouldLoadMore.value, isActive) {
        if (shouldLoadMore.value && isActive) send(ArticleSearchEvent.LoadMore)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The order of branches matters: a category error replaces the tabs even when categories
        // were already loaded, and the spinner shows only while none are loaded yet.
        when {
            state.productCategoriesLoading && state.productCategories.isEmpty() -> Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(modifier = Modifier.size(AppSizes.progressButton), color = BrandGold)
            }
            state.productCategoriesError != null -> TextButton(
                onClick = { send(ArticleSearchEvent.RetryProductCategories) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = state.productCategoriesError,
                    color = HintText,
                    style = AppTypography.hint
                )
            }
            state.productCategories.isNotEmpty() -> ProductCategoryTabs(
                categories = state.productCategories,
                selectedCategoryId = state.selectedProductCategoryId,
                onSelect = { categoryId ->
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    send(ArticleSearchEvent.SelectProductCategory(categoryId))
                },
                modifier = Modifier
                    .background(AppColors.surface)
                    .testTag("article_search_product_categories")
            )
        }

        // The refresh indicator follows productRefreshing in both modes, and a pull sends the same
        // retry event as the error button.
        PullToRefreshBox(
            isRefreshing = state.productRefreshing,
            onRefresh = onRetryProducts,
            modifier = Modifier.weight(1f)
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                when {
                    // A spinner replaces the list only when there is nothing to show; with 10
                    // products loaded and loading true, the grid stays visible.
                    loading && products.isEmpty() -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = BrandGold, strokeWidth = 2.dp)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "加载中...",
                                style = AppTypography.hint,
                                color = HintText
                            )
                        }
                    }
                    // An error is shown full-screen only with an empty list; with products present
                    // the grid stays and paging errors go to the footer.
                    error != null && products.isEmpty() -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = error,
                            color = AppColors.textHint,
                            style = AppTypography.caption
                        )
                        Spacer(modifier = Modifier.height(AppSpacing.medium))
                        TextButton(onClick = onRetryProducts) {
                            Text(
                                text = "重试",
                                color = BrandGold,
                                style = AppTypography.body
                            )
                        }
                    }
                    products.isEmpty() -> Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The empty message differs by mode: an empty recommendation list versus a
                        // search with no matches.
                        Text(
                            text = if (showRecommendations) "发布商品后，首页将为你推荐内容" else "未找到相关商品",
                            color = AppColors.textHint,
                            style = AppTypography.caption
                        )
                    }
                    else -> productResultsContent(gridState, showRecommendations, state, products, loading, error, onRetryProducts, send)
                }
            }
        }
    }
}

// Content of the product pull-to-refresh box: a two-column grid with an optional header,
// an empty/loading placeholder or the product items, and a load-more footer for search results.
@Composable
private fun BoxScope.productResultsContent(
    state: LazyGridState,
    recommendations: Boolean,
    searchState: ArticleSearchState,
    products: List<Product>,
    loading: Boolean,
    emptyMessage: String?,
    onEmptyAction: (() -> Unit)?,
    onLoadMoreEvent: (ArticleSearchEvent) -> Unit
) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().testTag("article_search_product_list"),
        state = state,
        contentPadding = PaddingValues(AppSpacing.small),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)
    ) {
        // The header spans both columns and shows in recommendation mode or when the PRODUCT tab
        // has no keyword; orEmpty makes a missing map entry count as blank.
        if (recommendations || searchState.keywords[ArticleSearchTab.PRODUCT].orEmpty().isBlank()) item(span = { GridItemSpan(maxLineSpan) }) { articleSearchSearchHeader() }
        // With no products, one full-width cell of at least 160dp shows the spinner while loading,
        // otherwise the empty view. The empty action is passed only with a caller-supplied
        // message, and the default text depends on recommendations. Products are keyed by id, so
        // ids must be unique in the list.
        if (products.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.fillMaxWidth().heightIn(min = 160.dp), Alignment.Center) { if (loading) CircularProgressIndicator(Modifier.size(AppSizes.progress), color = BrandGold) else SearchEmpty(emptyMessage ?: if (recommendations) "\u6682\u65e0\u63a8\u8350\u5546\u54c1" else "\u6682\u65e0\u76f8\u5173\u5546\u54c1", if (emptyMessage == null) null else onEmptyAction) } } else items(products, key = { it.id }) { SearchProductCard(it, ProductClickAction(onLoadMoreEvent, it)) }
        // The footer shows only for non-empty search results and uses the state's loading,
        // has-more and error flags; a tap sends LoadMore.
        if (!recommendations && products.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { SearchFooter(searchState.productLoadingMore, searchState.productHasMore, searchState.productLoadMoreError) { onLoadMoreEvent(ArticleSearchEvent.LoadMore) } }
    }
}

@Composable
private fun GroupResults(state: ArticleSearchState, onEvent: (ArticleSearchEvent)->Unit) {
    // Because of the trim, a whitespace-only keyword keeps every group; otherwise names match
    // case-insensitively, so keyword "ab" keeps a group named "xABy".
    val keyword = state.keyword.trim()
    val groups = state.groups.filter { keyword.isEmpty() || it.name.contains(keyword, true) }
    // The end text always follows the groups, with separate wording for when the filter kept
    // nothing.
    LazyColumn(Modifier.fillMaxSize().testTag("article_search_group_list"), contentPadding = PaddingValues(AppSpacing.large, AppSpacing.medium), verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)) { items(groups, key = { it.id }) { SearchGroupCard(it) { onEvent(ArticleSearchEvent.GroupClicked(it.id)) } }; item { SearchEndText(if (groups.isEmpty()) "\u6682\u65e0\u76f8\u5173\u7fa4\u804a" else "- \u5df2\u7ecf\u5230\u5e95\u5566 -") } }
}

@Composable
private fun SearchArticleCard(
    article: Article,
    onClick: () -> Unit
) {
    // Cover height varies with the article id.
    val imageHeight = when (article.id % 3L) {
        // Kotlin's remainder keeps the sign of the id, so id 7 gives 1 and 188.dp, while id -1
        // gives -1 and falls to the else branch, 220.dp.
        0L -> 155.dp
        1L -> 188.dp
        else -> 220.dp
    }

    // The clip and background are applied before noRippleClickable receives the modifier, so the
    // card's rounded shape is set along with the click handling.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top
    ) {
        // A blank cover URL becomes null, and the surfaceDisabled background behind the image
        // stays visible as a placeholder at the chosen height.
        AsyncImage(
            model = article.coverImage.ifBlank { null },
            contentDescription = article.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .height(imageHeight)
                .background(AppColors.surfaceDisabled)
        )

        // The minimum height of 82.dp keeps the text area from shrinking when the title takes one
        // line instead of two.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 82.dp)
                .padding(AppSpacing.small),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small)
        ) {
            Text(
                text = article.title,
                style = AppTypography.sectionTitle,
                fontWeight = FontWeight.Bold,
                color = PrimaryText,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar gets the same blank-to-null handling as the cover, clipped to a
                // circle over a grey placeholder.
                AsyncImage(
                    model = article.authorAvatar.ifBlank { null },
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(18.dp)
                        .clip(AppShapes.circle)
                        .background(AppColors.surfaceDisabled)
                )
                Spacer(Modifier.width(AppSpacing.tiny))
                // This inner row takes all width left after the avatar, so the like icon and count
                // are pushed to the right edge.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight with fill set to false lets a short name keep its natural width, with
                    // the badge right after it, while a long name shrinks and ends in an ellipsis
                    // instead of pushing the badge out.
                    Text(
                        text = article.authorName,
                        style = AppTypography.assistLabel,
                        color = SecondaryText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false)
                    )
                    OfficialAccountBadge(userId = article.userId)
                }
                Image(
                    painter = painterResource(Res.drawable.art_like_active),
                    contentDescription = null,
                    modifier = Modifier.size(11.dp)
                )
                Spacer(Modifier.width(AppSpacing.micro))
                Text(
                    text = formatCount(article.likeCount),
                    style = AppTypography.assistLabel,
                    color = SecondaryText
                )
            }

        }
    }
}

/**
 * The 292dp minimum height is the 180dp image plus the 112dp minimum of the text column. Cards in
 * a grid therefore keep at least the same height even when the name fits on one line. A tap
 * anywhere on the card calls onClick.
 */
@Composable
private fun SearchProductCard(
    product: Product,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 292.dp)
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .noRippleClickable(onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // takeUnless turns a blank imageUrl into a null model, so AsyncImage is never given an
        // empty or whitespace URL. The 180dp box keeps its surfaceDisabled background behind the
        // image.
        AsyncImage(
            model = product.imageUrl.takeUnless { it.isBlank() },
            contentDescription = product.name,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 112.dp)
                .padding(AppSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = product.name,
                style = AppTypography.body,
                color = PrimaryText,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // weight(1f) gives the price all the width the weight tag does not use, which
                // pushes the tag to the row's right end. maxLines = 1 keeps long amounts from
                // wrapping.
                Text(
                    text = "¥${formatSearchResultMoney(product.priceFen)}",
                    modifier = Modifier.weight(1f),
                    style = AppTypography.inlineAmount,
                    color = PriceRed,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // Fixed-price items carry no weight tag.
                val weightLabel = if (product.pricingMode.isFixed) {
                    ""
                } else {
                    // For items that are not fixed-price, the helper builds the tag text from
                    // weightText and weightGrams.
                    formatSearchResultWeight(product.weightText, product.weightGrams)
                }
                // An empty label, whether from a fixed-price item or an empty helper result, skips
                // the tag entirely. The price then spans the full row.
                if (weightLabel.isNotEmpty()) {
                    Text(
                        text = weightLabel,
                        modifier = Modifier
                            .heightIn(min = 17.dp)
                            .clip(AppShapes.tag)
                            .background(Color(0xFFFFF9E8))
                            .padding(horizontal = AppSpacing.compact),
                        style = AppTypography.assistLabel,
                        color = GoldText,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // This label follows the same isFixed check as the weight tag, so a fixed-price
                // card shows neither a weight nor a labor cost. Other cards format
                // laborCostPerGram with the same money helper used for the price.
                Text(
                    text = if (product.pricingMode.isFixed) {
                        "一口价"
                    } else {
                        "工费: ￥${formatSearchResultMoney(product.laborCostPerGram.fen)}/克"
                    },
                    style = AppTypography.assistLabel,
                    color = SecondaryText,
                    maxLines = 1
                )
                // The weighted Spacer takes the leftover width, which keeps the sales count
                // against the right edge whatever the label's length.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "已售 ${formatSearchResultSales(product.sales)}",
                    style = AppTypography.assistLabel,
                    color = HintText,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
internal fun SearchUserRow(
    user: ArticleSearchUser,
    showFollow: Boolean,
    onUserClick: () -> Unit,
    onFollow: () -> Unit
) {
    // The 85dp minimum keeps rows a steady height when stats and bio are blank. The click and the
    // divider are placed before padding, so both cover the full padded row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 85.dp)
            .background(AppColors.surface)
            // Divider line along the bottom edge of the row
            .drawBehind {
                // Because drawBehind comes before padding, size is the whole row, and y =
                // size.height puts the line on the row's bottom edge, under the content.
                drawLine(
                    color = Color(0xFFEEEEEE),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 0.5.dp.toPx()
                )
            }
            .noRippleClickable(onClick = onUserClick)
            .padding(AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium)
    ) {
        // The surfaceDisabled fill is clipped to the same 48dp circle and drawn behind the image,
        // so it shows while nothing has loaded.
        AsyncImage(
            model = user.avatarUrl,
            contentDescription = user.name,
            modifier = Modifier
                .size(48.dp)
                .clip(AppShapes.circle)
                .background(AppColors.surfaceDisabled),
            contentScale = ContentScale.Crop
        )
        // The weight gives this column all the width left after the avatar and the optional follow
        // button.
        Column(
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 53.dp),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny)
        ) {
            Row(
                modifier = Modifier.heightIn(min = 17.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.compact)
            ) {
                // The weight lets the badges keep their natural width, so a long name is cut with
                // an ellipsis rather than pushing them out.
                Text(
                    text = user.name,
                    modifier = Modifier.weight(1f),
                    color = PrimaryText,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.sectionTitle
                )
                // OfficialAccountBadge gets only the user id, so whether it draws anything is
                // decided from the id alone.
                OfficialAccountBadge(user.id)
                // The pill appears only for a non-null badge. An empty string still draws an empty
                // pill.
                user.badge?.let { badge ->
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(AppShapes.tag)
                            .background(Color(0xFFFFF5E6))
                            .padding(horizontal = AppSpacing.tiny, vertical = AppSpacing.hairline),
                        color = GoldText,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = AppTypography.assistLabel
                    )
                }
            }
            // Blank stats or bio skip the Text entirely, so spacedBy adds no gap for a missing
            // line.
            if (user.stats.isNotBlank()) {
                Text(
                    text = user.stats,
                    color = SecondaryText,
                    maxLines = 1,
                    style = AppTypography.assistLabel
                )
            }
            if (user.bio.isNotBlank()) {
                Text(
                    text = user.bio,
                    color = HintText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.hint
                )
            }
        }
        // When showFollow is false the button is left out, and the text column widens to fill its
        // space.
        if (showFollow) {
            Box(
                modifier = Modifier
                    .width(60.dp)
                    .heightIn(min = 26.dp)
                    .clip(AppShapes.largeCard)
                    .then(
                        if (user.followed) {
                            // A followed user gets an outlined box, and an unfollowed one gets a
                            // gold fill. The earlier clip keeps the fill inside the rounded shape.
                            // onFollow fires in both states, so the caller decides what a tap
                            // does.
                            Modifier.border(AppBorders.standard, Color(0xFFDDDDDD), AppShapes.largeCard)
                        } else {
                            Modifier.background(BrandGold)
                        }
                    )
                    .noRippleClickable(onClick = onFollow),
                contentAlignment = Alignment.Center
            ) {
                // The label, color and weight all switch on the same followed flag as the box
                // style, so they always match.
                Text(
                    text = if (user.followed) "已关注" else "关注",
                    color = if (user.followed) SecondaryText else PrimaryText,
                    fontWeight = if (user.followed) FontWeight.Medium else FontWeight.Bold,
                    style = AppTypography.hint
                )
            }
        }
    }
}

// User avatar for search results; a live user gets a gradient ring and a live badge.
@Composable
private fun SearchUserAvatar(index: Int, live: Boolean) {
    Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        Box(
            modifier = if (live) {
                // The gradient shows only in the band between the 48dp clipped circle and the 44dp
                // image drawn inside the padding, which forms the ring.
                Modifier.size(48.dp).clip(AppShapes.circle).background(
                    Brush.linearGradient(listOf(Color(0xFFFF2442), BrandGold))
                ).padding(AppSpacing.micro)
            } else {
                // Same size and padding without a background, so non-live avatars line up with
                // live ones.
                Modifier.size(48.dp).padding(AppSpacing.micro)
            },
            contentAlignment = Alignment.Center,
        ) {
            Image(painter = painterResource(avatarResource(index)), contentDescription = null, modifier = Modifier.size(44.dp).clip(AppShapes.circle), contentScale = ContentScale.Crop)
        }
        if (live) {
            // The badge is declared after the avatar, so it draws on top of the ring's bottom
            // centre, and heightIn lets it grow taller than 12dp for larger label text.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).width(28.dp).heightIn(min = 12.dp).clip(AppShapes.card).background(Color(0xFFFF2442)),
                contentAlignment = Alignment.Center,
            ) {
                Text("直播中", color = Color.White, fontWeight = FontWeight.Bold, style = AppTypography.assistLabel)
            }
        }
    }
}

@Composable
internal fun SearchGroupCard(group: ArticleSearchGroup, onAction: () -> Unit) {
    // Clip comes before background so the surface colour takes the rounded card shape, and padding
    // comes last so it sits inside that colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clip(AppShapes.largeCard)
            .background(AppColors.surface)
            .padding(AppSpacing.large),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        GroupAvatarGrid(group.avatarIndices)
        Spacer(Modifier.width(AppSpacing.medium))
        // The weight of 1f gives the text column whatever width remains, so the button stays at
        // the end. With one line and an ellipsis, a long name is cut short instead of pushing the
        // button aside.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
            horizontalAlignment = Alignment.Start
        ) {
            Text(group.name, color = PrimaryText, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The count gets the 人 suffix, so 25 members shows as "25人".
            Text("${group.memberCount}人", color = HintText, style = AppTypography.hint)
        }
        Spacer(Modifier.width(AppSpacing.small))
        // The clip and the border use the same pill shape so the outline follows the rounded edge.
        // Padding comes after the click modifier, so the padded area also takes taps.
        Box(
            modifier = Modifier
                .heightIn(min = 32.dp)
                .clip(AppShapes.pill)
                .border(AppBorders.standard, BrandGold, AppShapes.pill)
                .noRippleClickable(onAction)
                .padding(horizontal = AppSpacing.large),
            contentAlignment = Alignment.Center
        ) {
            // The label depends only on isInGroup, but the same onAction runs in both cases. The
            // caller has to decide what a tap does for members and non-members.
            Text(if (group.isInGroup) "进入群聊" else "申请入群", color = GoldText, style = AppTypography.body, fontWeight = FontWeight.Medium, maxLines = 1)
        }
    }
}

@Composable
private fun GroupAvatarGrid(list: List<Int>) {
    Column(
        modifier = Modifier
            .size(48.dp)
            .clip(AppShapes.circle)
            .background(Color(0xFFE6E6E6)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        for (row in 0 until 2) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (col in 0 until 2) {
                    // Row-major cell index from 0 to 3; for example, row 1 and col 0 give 2.
                    // Missing entries fall back to 1, so the list [a, b] fills the cells as a, b,
                    // 1, 1, and entries after index 3 are ignored.
                    val index = row * 2 + col
                    Image(
                        painter = painterResource(
                            avatarResource(list.getOrElse(index) { 1 })
                        ),
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
    }
}
@Composable
private fun SearchLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(28.dp),
            color = GoldText,
        )
    }
}

@Composable
private fun SearchEmpty(text: String, onRetry: (() -> Unit)? = null) {
    // The prefix check plus the early return shows the idle prompt instead of any status view,
    // whatever onRetry is.
    if (text.startsWith("输入关键词")) {
        SearchIdle(
            title = "发现你的下一份灵感",
            subtitle = "黄金工艺、珠宝搭配，精彩等你发现",
        )
        return
    }
    // Whether onRetry is null alone decides the type, title and button: null gives EMPTY with no
    // action, and non-null gives LOAD_FAILED with a retry button that calls onRetry.
    CommonStatusContent(
        type = if (onRetry == null) CommonStatusType.EMPTY else CommonStatusType.LOAD_FAILED,
        title = if (onRetry == null) "暂无数据" else "加载失败",
        description = text,
        actionLabel = if (onRetry == null) null else "重试",
        onAction = onRetry,
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * With compact false, the mascot floats and items sit at medium spacing; with compact true, it
 * stays still and the spacing drops to small.
 */
@Composable
private fun SearchIdle(title: String, subtitle: String, compact: Boolean = false) {
    // The transition is created whether or not compact is set, so this call happens the same way
    // on every recomposition.
    val transition = rememberInfiniteTransition(label = "search_mascot")
    // The value runs from -4 to 4 over 1600 ms, then back, so one full bob takes 3200 ms and the
    // image drifts at most 4 dp either side of its place.
    val y by transition.animateFloat(
        initialValue = -4f,
        targetValue = 4f,
        animationSpec = infiniteRepeatable(tween(1600), RepeatMode.Reverse),
        label = "search_mascot_float",
    )

    // The vertical scroll lets the image and texts stay reachable when the given height is smaller
    // than their total height, while the spacing keeps them centered when there is room.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.spacious, vertical = AppSpacing.emptyState),
        verticalArrangement = Arrangement.spacedBy(if (compact) AppSpacing.small else AppSpacing.medium, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The y value is read inside the graphics layer block, so the offset is applied at draw
        // time in pixels converted from dp.
        Image(
            painter = painterResource(Res.drawable.group_buy_mascot),
            contentDescription = null,
            modifier = Modifier
                .size(160.dp)
                .then(if (compact) Modifier else Modifier.graphicsLayer { translationY = y.dp.toPx() }),
            contentScale = ContentScale.Fit,
        )
        Text(
            title,
            color = PrimaryText,
            style = AppTypography.sectionTitle,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
        )
        Text(
            subtitle,
            color = HintText,
            style = AppTypography.body,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Only one state shows, chosen in this order: loading, then error, then end of list.
 */
@Composable
private fun SearchFooter(loading: Boolean, hasMore: Boolean, loadMoreError: String?, onRetry: () -> Unit) {
    // The 54 dp minimum keeps the footer the same height even when nothing is shown inside it.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        // If loading is false, the error is null and hasMore is true, no branch matches and the
        // box stays empty.
        when {
            loading -> CircularProgressIndicator(
                modifier = Modifier.size(AppSizes.progressButton),
                color = GoldText,
                strokeWidth = AppBorders.progress,
            )
            // The error string itself is never shown. Any non-null value just switches to a fixed
            // retry button, and the button calls onRetry.
            loadMoreError != null -> TextButton(onClick = onRetry) { Text("加载失败，点击重试") }
            // The end text appears only when not loading and there is no error. For example, an
            // error with hasMore false shows the retry button instead.
            !hasMore -> Text(
                "- 已经到底啦 -",
                color = HintText,
                style = AppTypography.hint,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

// End-of-list block for the user results; shows a different line when there are no users at all.
@Composable
private fun UserEndBlock(empty: Boolean) {
    // The minimum height of 270dp keeps the footer tall even when it is the only content. The top
    // padding pushes the text down from the last result.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 270.dp)
            .background(AppColors.surface)
            .padding(top = AppSpacing.section),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.compact),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = if (empty) "- 暂无相关用户 -" else "- 已经到底啦 -",
            color = HintText,
            fontWeight = FontWeight.Medium,
            style = AppTypography.hint,
        )
        // This suggestion line is shown whether or not any users were found. Only the first line
        // depends on empty.
        Text(
            text = "没有找到想搜的用户？试试在\"商品\"中搜索",
            color = HintText,
            style = AppTypography.assistLabel,
        )
    }
}

/**
 * A single-line footer whose text the caller supplies. The box keeps a height of at least 54dp and
 * centres the text both ways.
 */
@Composable
private fun SearchEndText(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = HintText,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            style = AppTypography.hint,
        )
    }
}

// Indexes 2 to 5 pick their own mock avatar; anything else falls back to the first one.
private fun avatarResource(index: Int): DrawableResource = when (index) {
    2 -> Res.drawable.mock_message_follow_avatar_2
    3 -> Res.drawable.mock_message_follow_avatar_3
    4 -> Res.drawable.mock_message_follow_avatar_4
    5 -> Res.drawable.mock_message_follow_avatar_5
    else -> Res.drawable.mock_message_follow_avatar_1
}

// Shortens counts to one decimal: "w" for ten-thousands, "k" for thousands.
private fun formatCount(value: Long): String = when {
    // Integer division truncates rather than rounds: 19,999 gives "1.9w", and exactly 10,000 gives
    // "1.0w". Negative values fall through to the plain string.
    value >= 10_000 -> "${value / 10_000}.${value % 10_000 / 1_000}w"
    // For example, 1,050 gives "1.0k" and 9,999 gives "9.9k".
    value >= 1_000 -> "${value / 1_000}.${value % 1_000 / 100}k"
    else -> value.toString()
}

// Asks for the next page once the user has scrolled and the footer, the last grid item, is in view.
private fun shouldAutoLoadArticleSearch(
    lastVisibleIndex: Int,
    totalItemsCount: Int,
    productsCount: Int,
    hasScrolledAfterSearch: Boolean,
    hasMore: Boolean,
    loading: Boolean,
    refreshing: Boolean,
    loadingMore: Boolean,
    hasLoadMoreError: Boolean,
): Boolean = hasScrolledAfterSearch && productsCount > 0 && hasMore && !loading && !refreshing && !loadingMore &&
    !hasLoadMoreError && lastVisibleIndex >= totalItemsCount - 1

// Heading over the product grid before a keyword is searched.
@Composable
private fun articleSearchSearchHeader() {
    Text("热门搜索", modifier = Modifier.padding(AppSpacing.tiny), color = PrimaryText, fontWeight = FontWeight.Bold, style = AppTypography.body)
}

private fun formatSearchResultMoney(fen: Long): String = Money.ofFen(fen).formatYuan()

// The product's own weight text, else its grams; empty when it has neither.
private fun formatSearchResultWeight(weightText: String, weightGrams: Double): String = when {
    weightText.isNotBlank() -> weightText
    weightGrams > 0 -> "${weightGrams}g"
    else -> ""
}

private fun formatSearchResultSales(sales: Int): String = sales.toString()

@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier {
    // The source is remembered so it persists across recompositions instead of being recreated
    // each time.
    val interactionSource = remember { MutableInteractionSource() }
    // With indication set to null, no ripple or press highlight is drawn, but onClick still runs
    // on each tap.
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

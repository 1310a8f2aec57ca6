/*
 * Renders an article search page with a keyword header, category tabs and a swipeable pager that
 * holds one results page per search tab. User actions become ArticleSearchEvent values sent to the
 * view model. Its state flow drives what is drawn, and its one-off effects reach the router for
 * navigation. The selected tab lives in both the view model and the pager state. A category tab
 * click updates both, while a pager tab click notifies the view model only when the tab actually
 * changes.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTabPager
import com.garderex.userapp.core.ui.rememberTabPagerState
import kotlinx.coroutines.android.awaitFrame
import org.koin.androidx.compose.koinViewModel

@Destination<AppGraph>
@Composable
fun ArticleSearchScreen(
    router: AppRouter,
    viewModel: ArticleSearchViewModel = koinViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Waits one frame, then force-clears focus and hides the keyboard; keyed on the view model, so
    // it runs once per view model instance rather than on every recomposition.
    LaunchedEffect(viewModel) {
        awaitFrame()
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
    }

    // Collects one-off effects while this composition lives; each OpenArticle is handed to the
    // router with its article id.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is ArticleSearchEffect.OpenArticle -> router.navigateToArticle(event.articleId)
            }
        }
    }

    val tabs = ArticleSearchTab.entries
    // The starting page is the selected tab's position in entries, and pageCount returns the fixed
    // number of entries.
    val pagerState = rememberTabPagerState(
        initialPage = tabs.indexOf(state.selectedTab),
        pageCount = { tabs.size },
    )

    AppPageScaffold(
        topBar = {
            SearchHeader(
                keyword = state.keyword,
                onBack = router::back,
                onKeywordChanged = { viewModel.sendEvent(ArticleSearchEvent.KeywordChanged(it)) },
                onClear = { viewModel.sendEvent(ArticleSearchEvent.ClearKeyword) },
                onSearch = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    viewModel.sendEvent(ArticleSearchEvent.Search)
                },
            )
        },
    ) { contentPadding ->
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
                tab = selectedTab,
                onTabSelected = { tab ->
                    viewModel.sendEvent(ArticleSearchEvent.SelectTab(tab))
                    pagerState.selectPage(tabs.indexOf(tab))
                },
            )
            AppTabPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .testTag("article_search_pager"),
                pageTabTestTagPrefix = { tabs[it].name },
                onPageTabClick = { page ->
                    val tab = tabs[page]
                    if (viewModel.currentState.selectedTab != tab) {
                        // Skipped when the tab is already selected, so tapping the current tab
                        // sends no duplicate SelectTab.
                        viewModel.sendEvent(ArticleSearchEvent.SelectTab(tab))
                    }
                },
            ) { page ->
                val tab = tabs[page]
                // Each page gets the shared state with selectedTab replaced by its own tab, so it
                // renders its own category whichever tab is active.
                val pageState = state.copy(selectedTab = tab)
                // Only the settled page of the currently selected tab forwards its events.
                val pageEvent = { event: ArticleSearchEvent ->
                    if (pagerState.settledPage == page && viewModel.currentState.selectedTab == tab) {
                        viewModel.sendEvent(event)
                    }
                }
                // Needs both conditions: during a swipe toward the PRODUCT page, that page stays
                // unselected until settledPage reaches it and the view model also reports PRODUCT.
                val isSelected = pagerState.settledPage == page && state.selectedTab == tab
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
}

/*
 * Renders the article search screen's result lists: a two-column product grid and a locally
 * filtered list of group chats. The grid is driven entirely by its parameters and reports footer
 * taps back as ArticleSearchEvent.LoadMore through the supplied callback. The group list filters
 * the state's groups by the current keyword and hands each item the same event handler.
 */
package com.garderex.userapp.feature.article

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.Product

/**
 * Colour for the loading spinner in the empty product cell.
 */
private val BrandGold = AppColors.actionGold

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
        if (products.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { Box(Modifier.fillMaxWidth().heightIn(min = 160.dp), Alignment.Center) { if (loading) CircularProgressIndicator(Modifier.size(AppSizes.progress), color = BrandGold) else SearchEmpty(emptyMessage ?: if (recommendations) "\u6682\u65e0\u63a8\u8350\u5546\u54c1" else "\u6682\u65e0\u76f8\u5173\u5546\u54c1", if (emptyMessage == null) null else onEmptyAction) } } else items(products, key = { it.id }) { ProductResultItem(it, onLoadMoreEvent) }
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
    LazyColumn(Modifier.fillMaxSize().testTag("article_search_group_list"), contentPadding = PaddingValues(AppSpacing.large, AppSpacing.medium), verticalArrangement = Arrangement.spacedBy(AppSpacing.medium)) { items(groups, key = { it.id }) { ArticleSearchGroupItem(it, onEvent) }; item { SearchEndText(if (groups.isEmpty()) "\u6682\u65e0\u76f8\u5173\u7fa4\u804a" else "- \u5df2\u7ecf\u5230\u5e95\u5566 -") } }
}

/*
 * Renders the shop home page by turning the view model's state flow into a product list and
 * forwarding its one-off effects to snackbars and navigation callbacks. Configuration and top-bar
 * actions come from two composition locals rather than parameters. Scroll position, the loading
 * flags and a remembered trigger together decide when to request another page. Event sending to
 * the view model happens from effects and from user gestures.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AppLifecycle
import com.garderex.userapp.core.platform.AppLifecycleState
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.domain.model.HomeBanner

private val PageBg = AppColors.background

/**
 * With no provider above HomeScreen, the default HomeUiConfig() is used, and that decides
 * contentMode and loadOnStart.
 */
private val LocalHomeUiConfig = staticCompositionLocalOf { HomeUiConfig() }

private val LocalHomeUiActions = staticCompositionLocalOf { HomeUiActions() }

// Home screen: optional top bar, the pull-to-refresh product list and the
// snackbar host; loads on start, follows app lifecycle and pages more products
// as the list nears its end.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
  viewModel: HomeViewModel,
  onOpenSearch: () -> Unit = {},
  onOpenMorePrice: () -> Unit = {},
  onOpenMenu: () -> Unit = {},
  onOpenFlashSale: () -> Unit = {},
  onOpenLive: () -> Unit = {},
  onOpenCustomFactory: () -> Unit = {},
  onOpenGroupBuy: () -> Unit = {},
  onProductDetail: (Long) -> Unit = {},
  onMerchantDetail: (Long) -> Unit = {},
  onOpenAllBrands: () -> Unit = {},
  onGoldBarDetail: (Long) -> Unit = {},
  onGoldBarCategoryList: () -> Unit = {},
  onRequireLogin: () -> Unit = {},
  onBannerClick: suspend (HomeBanner) -> Boolean = { false },
  showHomeTopBar: Boolean = true,
) {
  val config = LocalHomeUiConfig.current
  val actions = LocalHomeUiActions.current
  val contentMode = config.contentMode
  val loadOnStart = config.loadOnStart
  val uiState = viewModel.uiState.collectAsStateWithLifecycle()
  val state by uiState
  // Products are grouped into rows of two, so five products give rows of 2, 2 and 1. The grouping
  // is redone only when the products list changes.
  val productRows = remember(state.products) { state.products.chunked(2) }
  val snackbarHostState = remember { SnackbarHostState() }
  val listState = rememberLazyListState()
  val scope = rememberCoroutineScope()
  // Held across recompositions and handed to onContentModeTapped together with the list state when
  // the layout toggle is tapped.
  val pendingLoadMoreAfterModeSettled = remember { mutableStateOf<Any?>(null) }
  // The remember keys rebuild the derivation when the loading flags or product count change. It
  // turns true when the last visible index is within the final three items, e.g. 20 items and last
  // index 17 gives 17 >= 17.
  val shouldLoadMore by remember(listState, state.hasMoreProducts, state.isLoading, state.isRefreshing, state.isLoadingMore, state.products.size) {
    derivedStateOf {
      val layoutInfo = listState.layoutInfo
      val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()
      val lastIndex = lastVisible?.index ?: -1
      layoutInfo.totalItemsCount > 0 &&
        lastIndex >= layoutInfo.totalItemsCount - 3 &&
        state.products.isNotEmpty() &&
        state.hasMoreProducts &&
        !state.isLoading &&
        !state.isRefreshing &&
        !state.isLoadingMore
    }
  }
  // Load is sent before collection starts. The collector suspends on each snackbar, so later
  // effects wait until it is dismissed.
  LaunchedEffect(loadOnStart) {
    if (loadOnStart) viewModel.sendEvent(HomeEvent.Load)
    // When loadOnStart is false, effects are not collected here, so toasts and navigations from
    // the view model go unhandled by this screen.
    if (!loadOnStart) return@LaunchedEffect
    viewModel.effect.collect {
        eff ->
      when (eff) {
        is HomeEffect.Toast -> snackbarHostState.showSnackbar(eff.message, duration = SnackbarDuration.Short)
        is HomeEffect.NavigateProduct -> onProductDetail(eff.productId)
        is HomeEffect.NavigateGoldBar -> onGoldBarDetail(eff.productId)
        is HomeEffect.NavigateLogin -> onRequireLogin()
      }
    }
  }
  LaunchedEffect(loadOnStart) {
    if (!loadOnStart) return@LaunchedEffect
    // Each FOREGROUND emission sends a Refresh, for as long as the screen stays composed.
    AppLifecycle.state.collect { ls ->
      if (ls == AppLifecycleState.FOREGROUND) viewModel.sendEvent(HomeEvent.Refresh)
    }
  }
  // Keyed on the boolean, this runs only when shouldLoadMore changes. So one LoadMore is sent per
  // false-to-true change, and none while it stays true.
  LaunchedEffect(shouldLoadMore) {
    if (!shouldLoadMore) return@LaunchedEffect
    viewModel.sendEvent(HomeEvent.LoadMore)
  }
  // Remembering the lambda keeps its identity stable between recompositions unless one of the keys
  // changes.
  val toggleProductLayout =
    remember(contentMode, scope, listState, uiState) {
      { onContentModeTapped(contentMode, scope, pendingLoadMoreAfterModeSettled, listState, uiState) }
    }

  Box(Modifier.fillMaxSize().background(PageBg), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      if (showHomeTopBar) {
        HomeTopNavBarContent(tab = HomeTopTab.SHOP, activeHome = config.activeHome, onOpenMenu = onOpenMenu, onOpenHome = actions.onOpenHome, onOpenCategory = {}, onOpenFlashSale = onOpenFlashSale, onOpenLive = onOpenLive, onOpenCustomFactory = onOpenCustomFactory, onOpenGroupBuy = onOpenGroupBuy, showBadge = false, onOpenSearch = onOpenSearch, onOpenCart = actions.onOpenCart)
      }
      val onRefreshClick: () -> Unit = { viewModel.sendEvent(HomeEvent.Refresh) }
      // The indicator follows state.isRefreshing, so it stays visible until the view model clears
      // that flag.
      PullToRefreshBox(isRefreshing = state.isRefreshing, onRefresh = onRefreshClick, modifier = Modifier.fillMaxSize()) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
          homeScreenBody(listState, onBannerClick, onOpenMorePrice, onOpenAllBrands, onGoldBarDetail, onGoldBarCategoryList, onProductDetail, onMerchantDetail, contentMode, uiState, viewModel, actions, toggleProductLayout, productRows)
        }
      }
    }
    // Placed after the Column inside the Box, the snackbar overlays the content at the bottom
    // centre.
    AppSnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
  }
}

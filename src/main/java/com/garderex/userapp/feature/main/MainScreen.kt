/*
 * The app's start screen: one of four tabs above HomeBottomBar (0 home, 1 shopping, 3 content with
 * live, 4 mine; 2 is the publish button, which opens PublishMenu), with SideDrawer over everything.
 * A tab requested through MainTabSelectionHolder and a post-login landing in MainLandingHolder are
 * taken once each time their revision moves. Every destination leaves through onNavigate; routes
 * that need a login are gated by the graph.
 */
package com.garderex.userapp.feature.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.feature.article.ArticleFeedScreen
import com.garderex.userapp.feature.article.ArticleFeedViewModel
import com.garderex.userapp.feature.home.HomeScreen
import com.garderex.userapp.feature.home.HomeUiActions
import com.garderex.userapp.feature.home.LocalHomeUiActions
import com.garderex.userapp.feature.home.HomeViewModel
import com.garderex.userapp.feature.home.ShoppingCatalogScreen
import com.garderex.userapp.feature.home.ShoppingCatalogViewModel
import com.garderex.userapp.feature.live.LiveListViewModel
import com.garderex.userapp.feature.mine.MineScreen
import com.garderex.userapp.feature.mine.MineEvent
import com.garderex.userapp.feature.mine.MineViewModel
import com.garderex.userapp.navigation.HomeBannerDestination
import com.garderex.userapp.navigation.HomeBannerNavigation
import com.garderex.userapp.ui.navigation.Screen
import com.garderex.userapp.ui.vm.appViewModelFactory

/**
 * isAuthenticated decides whether the drawer shows the business centres and whether opening the
 * drawer loads the mine model. accountUserId is only passed through to the content tab.
 */
@Composable
fun MainScreen(
    isAuthenticated: Boolean,
    accountUserId: Long?,
    onNavigate: (String) -> Unit,
    onRequireLogin: () -> Unit,
    onReady: () -> Unit = {},
) {
    val module = LocalSharedModule.current
    val factory = appViewModelFactory()
    // The selected tab is kept with rememberSaveable, so it survives activity recreation. The
    // drawer and publish menu use plain remember and come back closed.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    var drawerVisible by remember { mutableStateOf(false) }
    var publishVisible by remember { mutableStateOf(false) }

    val tabRevision by MainTabSelectionHolder.revision.collectAsState()
    // This runs on first composition and again whenever the holder's revision changes. A null from
    // consume() leaves the current tab alone.
    LaunchedEffect(tabRevision) {
        MainTabSelectionHolder.consume()?.let { selectedTab = it }
    }
    val landingRevision by MainLandingHolder.revision.collectAsState()
    // HOME and SHOPPING only switch tabs. LIVE, FLASH_SALE and CUSTOM leave this screen through
    // onNavigate. A null result does nothing.
    LaunchedEffect(landingRevision) {
        when (MainLandingHolder.consume()) {
            MainLandingRequest.HOME -> selectedTab = 0
            MainLandingRequest.SHOPPING -> selectedTab = 1
            MainLandingRequest.LIVE -> onNavigate(Screen.LiveList.route)
            MainLandingRequest.FLASH_SALE -> onNavigate(Screen.FlashSale.route)
            MainLandingRequest.CUSTOM -> onNavigate(Screen.CustomFactory.route)
            null -> Unit
        }
    }
    // Keyed on Unit, so onReady runs once each time MainScreen enters composition, after its first
    // frame is composed.
    LaunchedEffect(Unit) { onReady() }

    val openMenu = { drawerVisible = true }
    val openSearch = { onNavigate(Screen.ArticleSearch.createRoute()) }
    val openProduct = { id: Long -> onNavigate(Screen.ProductDetail.createRoute(id)) }
    val openMerchant = { id: Long -> onNavigate(Screen.MerchantStore.createRoute(id)) }
    // Keyed on module, so the checker is rebuilt only when the provided module changes.
    val bannerAvailable = remember(module) { HomeBannerAvailabilityChecker(module) }
    // The home tab's top bar and service tiles: each action opens the page its name gives.
    val homeActions = remember(onNavigate) {
        // Keyed on onNavigate, so a caller passing a new lambda on every recomposition rebuilds
        // these actions each time. The search action here opens the product list, unlike
        // openSearch, which opens article search.
        HomeUiActions(
            onOpenHome = { selectedTab = 0 },
            onOpenSearch = { onNavigate(Screen.ProductList.route) },
            onOpenCart = { onNavigate(Screen.Cart.createRoute()) },
            onOpenRecharge = { onNavigate(Screen.Recharge.route) },
            onOpenRecycle = { onNavigate(Screen.SellMetal.route) },
            onOpenExtract = { onNavigate(Screen.MetalExchange.route) },
            onOpenBeiMall = { onNavigate(Screen.BeiMall.route) },
            onOpenMembership = { onNavigate(Screen.Membership.route) },
        )
    }
    // The drawer's business entries follow the user's merchant and anchor standing, loaded by the mine tab's model.
    val mine = viewModel<MineViewModel>(factory = factory)
    // This is the same MineViewModel instance that the mine tab receives, so the drawer and tab 4
    // share one state.
    val mineState by mine.uiState.collectAsState()
    // Load is sent each time the drawer opens while signed in; closing the drawer only re-runs the
    // effect with false, which sends nothing.
    LaunchedEffect(drawerVisible) { if (drawerVisible && isAuthenticated) mine.sendEvent(MineEvent.Load) }
    // A null route from either entry disables that drawer item, and its label comes from the same
    // entry.
    val merchantEntry = merchantDrawerEntry(mineState.merchantApproved, mineState.merchantCenterUrl)
    val anchorEntry = anchorDrawerEntry(mineState.canLive, mineState.anchorCenterUrl)

    // Children are stacked in order: the tabs and bar first, then PublishMenu, then SideDrawer on
    // top of everything.
    Box(Modifier.fillMaxSize().background(AppColors.background)) {
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The bar never sets 2, because publish calls onPublish instead. Index 4, and any
                // unmatched value, shows MineScreen.
                when (selectedTab) {
                    // LocalHomeUiActions is provided only around the home tab, so only HomeScreen
                    // and its children can read these actions.
                    0 -> CompositionLocalProvider(LocalHomeUiActions provides homeActions) { HomeScreen(
                        viewModel = viewModel<HomeViewModel>(factory = factory),
                        onOpenSearch = { onNavigate(Screen.ProductList.route) },
                        onOpenMorePrice = { onNavigate(Screen.GoldBoard.route) },
                        onOpenMenu = openMenu,
                        onOpenFlashSale = { onNavigate(Screen.FlashSale.route) },
                        onOpenLive = { onNavigate(Screen.LiveList.route) },
                        onOpenCustomFactory = { onNavigate(Screen.CustomFactory.route) },
                        onOpenGroupBuy = { onNavigate(Screen.GroupBuy.route) },
                        onProductDetail = openProduct,
                        onMerchantDetail = openMerchant,
                        onOpenAllBrands = { onNavigate(Screen.Brand.route) },
                        onGoldBarDetail = { id -> onNavigate(Screen.GoldBarDetail.createRoute(id)) },
                        onGoldBarCategoryList = { onNavigate(Screen.GoldBarList.route) },
                        onRequireLogin = onRequireLogin,
                        onBannerClick = { banner ->
                            HomeBannerNavigation.open(banner, bannerAvailable::invoke) { destination ->
                                when (destination) {
                                    is HomeBannerDestination.Page -> onNavigate(destination.route)
                                    is HomeBannerDestination.Product -> openProduct(destination.productId)
                                    is HomeBannerDestination.Channel -> MainLandingRequest.entries
                                        .firstOrNull { it.homeSection == destination.section }?.let(MainLandingHolder::set)
                                    // A Channel banner is not opened here. The first landing
                                    // request whose homeSection matches is handed to
                                    // MainLandingHolder for the landing effect above to act on,
                                    // and a section with no matching request does nothing. A Mine
                                    // banner switches straight to tab 4.
                                    HomeBannerDestination.Mine -> selectedTab = 4
                                }
                            }
                        },
                    ) }
                    // This model is built from the module's repository with an initializer instead
                    // of the shared factory. isVisible is always true because the screen is
                    // composed only while its tab is selected.
                    1 -> ShoppingCatalogScreen(
                        viewModel = viewModel { ShoppingCatalogViewModel(module.shoppingCatalogRepository) },
                        isVisible = true,
                        onProductDetail = openProduct,
                        onMerchantDetail = openMerchant,
                    )
                    // The content tab gets both the article feed model and the live list model, so
                    // the live section shares this screen's scope.
                    3 -> ArticleFeedScreen(
                        viewModel = viewModel<ArticleFeedViewModel>(factory = factory),
                        liveViewModel = viewModel<LiveListViewModel>(factory = factory),
                        isAuthenticated = isAuthenticated,
                        accountUserId = accountUserId,
                        onOpenMenu = openMenu,
                        onOpenSearch = openSearch,
                        onArticleClick = { onNavigate(Screen.ArticleDetail.createRoute(it)) },
                        onVideoClick = { onNavigate(Screen.Video.createRoute(it)) },
                        onUserClick = { onNavigate(Screen.UserPersonal.createRoute(it)) },
                        onRoomClick = { onNavigate(Screen.LiveRoom.createRoute(it)) },
                        onRequireLogin = onRequireLogin,
                    )
                    else -> MineScreen(
                        viewModel = mine,
                        isVisible = true,
                        onNavigate = onNavigate,
                        onOpenMenu = openMenu,
                    )
                }
            }
            // onSelect writes the index straight into selectedTab, so the bar's highlight and the
            // shown content always change together.
            HomeBottomBar(
                selectedIndex = selectedTab,
                onSelect = { selectedTab = it },
                onPublish = { publishVisible = true },
            )
        }
        // Each publish action closes the menu before navigating, so it is not still open when the
        // user comes back.
        PublishMenu(
            visible = publishVisible,
            onDismiss = { publishVisible = false },
            onPublishVideo = {
                publishVisible = false
                onNavigate(Screen.VideoEdit.createRoute())
            },
            onPublishArticle = {
                publishVisible = false
                onNavigate(Screen.ArticleCreate.createRoute())
            },
        )
        // The drawer is closed before every navigation from it.
        SideDrawer(
            visible = drawerVisible,
            onDismiss = { drawerVisible = false },
            onItemClick = { item ->
                drawerVisible = false
                onNavigate(
                    when (item) {
                        // The merchant centre entry opens its own route when it has one; with no
                        // route it falls back to sideMenuRoute, which gives the settlement
                        // application.
                        SideMenuItem.MERCHANT_CENTER -> merchantEntry.route
                        // The anchor centre entry likewise falls back to the talent application
                        // when its route is null.
                        SideMenuItem.ANCHOR_CENTER -> anchorEntry.route
                        else -> null
                    } ?: sideMenuRoute(item),
                )
            },
            showMerchantCenter = isAuthenticated,
            showAnchorCenter = isAuthenticated,
            merchantCenterEnabled = merchantEntry.route != null,
            anchorCenterEnabled = anchorEntry.route != null,
            merchantLabel = merchantEntry.label,
            anchorLabel = anchorEntry.label,
        )
    }
}

/** The route each side-menu entry opens; the two business centres go through their applications. */
internal fun sideMenuRoute(item: SideMenuItem): String = when (item) {
    // The when has no else branch, so adding a SideMenuItem entry will not compile until it is
    // given a route here.
    SideMenuItem.ORDER -> Screen.Order.route
    SideMenuItem.CART -> Screen.Cart.createRoute()
    SideMenuItem.WALLET -> Screen.Vault.route
    SideMenuItem.COUPON -> Screen.Coupon.route
    SideMenuItem.STORE_GOLD -> Screen.StoreGold.route
    SideMenuItem.METAL_EXCHANGE -> Screen.MetalExchange.route
    SideMenuItem.STOCK_RECORDS -> Screen.StockRecords.route
    SideMenuItem.ABACUS -> Screen.Abacus.route
    // The price-warning entry opens the auto-trade screen.
    SideMenuItem.PRICE_WARNING -> Screen.AutoTrade.route
    SideMenuItem.AUTO_SELL -> Screen.AutoSell.route
    SideMenuItem.MERCHANT_CENTER -> Screen.MerchantSettle.route
    SideMenuItem.ANCHOR_CENTER -> Screen.TalentApply.route
    SideMenuItem.MEMBERSHIP -> Screen.Membership.route
    SideMenuItem.CUSTOMER_SERVICE -> Screen.CustomerService.route
    SideMenuItem.SETTINGS -> Screen.Settings.route
}


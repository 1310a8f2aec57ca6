/*
 * Routes of the flash-sale and group-buy areas: the flash-sale list, detail and confirmation, and
 * the group-buy list, detail, deposit, orders, order detail and final payment. Each route reads its
 * arguments, builds its view model through the app's factories and passes the screen's callbacks
 * on to the other routes through the graph scope, which gates login-only routes and opens the
 * material top-up.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.feature.flashsale.FlashSaleConfirmScreen
import com.garderex.userapp.feature.flashsale.FlashSaleConfirmViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleDetailScreen
import com.garderex.userapp.feature.flashsale.FlashSaleDetailViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleScreen
import com.garderex.userapp.feature.flashsale.FlashSaleViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyDepositScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyDepositViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyDetailViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyFinalPaymentScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyFinalPaymentViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyOrderDetailScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyOrderDetailViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyOrdersScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyOrdersViewModel
import com.garderex.userapp.feature.groupbuy.GroupBuyScreen
import com.garderex.userapp.feature.groupbuy.GroupBuyV1Screen
import com.garderex.userapp.feature.groupbuy.GroupBuyViewModel
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.flashSaleConfirmViewModelFactory
import com.garderex.userapp.ui.vm.flashSaleDetailViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyDepositViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyDetailViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyFinalPaymentViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyOrderDetailViewModelFactory

/**
 * Registers the flash-sale and group-buy destinations. back, login and realName are shared by
 * every screen here; login and identity verification call the nav controller directly.
 */
internal fun NavGraphBuilder.groupBuyRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    val back = scope.back
    val login: () -> Unit = { navController.navigate(Screen.Login.route) }
    val realName: () -> Unit = { navController.navigate(Screen.IdentityVerification.route) }

    // The orders callback opens the flash-sale order route; the detail callback passes the product
    // id.
    composable(Screen.FlashSale.route) {
        FlashSaleScreen(
            viewModel = viewModel<FlashSaleViewModel>(factory = appViewModelFactory()),
            onNavigateToDetail = { id -> navController.navigate(Screen.FlashSaleDetail.createRoute(id)) },
            onNavigateToOrders = { navController.navigate(Screen.OrderFlash.route) },
            onBack = back,
        )
    }
    composable(
        Screen.FlashSaleDetail.route,
        arguments = listOf(navArgument("productId") { type = NavType.LongType }),
    ) { entry ->
        val productId = entry.arguments?.getLong("productId") ?: 0L
        // The screen's balance callback is nullable, while the scope's top-up opener takes a plain
        // callback, so it is wrapped in a lambda that calls onBalance only when one was given.
        FlashSaleDetailScreen(
            productId = productId,
            viewModel = viewModel<FlashSaleDetailViewModel>(factory = flashSaleDetailViewModelFactory(productId)),
            onBack = back,
            onNavigateToConfirm = { preOrderNo -> navController.navigate(Screen.FlashSaleConfirm.createRoute(preOrderNo)) },
            onRequireLogin = login,
            onRequireRealName = realName,
            onNavigateMaterialPayment = { checkout, onBalance -> scope.openMaterialTopUp(checkout) { onBalance?.invoke(it) } },
        )
    }
    composable(
        Screen.FlashSaleConfirm.route,
        arguments = listOf(
            navArgument("preOrderNo") { type = NavType.StringType; defaultValue = "" },
            navArgument("msOrderId") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val preOrderNo = entry.arguments?.getString("preOrderNo").orEmpty()
        // A blank msOrderId reaches the screen as null, but the factory still gets the raw string:
        // the default "" gives the screen null and the factory "".
        val msOrderId = entry.arguments?.getString("msOrderId").orEmpty()
        // Opening the orders pops up to the flash-sale list without removing it, so the detail and
        // confirmation pages leave the stack.
        FlashSaleConfirmScreen(
            preOrderNo = preOrderNo,
            msOrderId = msOrderId.ifBlank { null },
            viewModel = viewModel<FlashSaleConfirmViewModel>(factory = flashSaleConfirmViewModelFactory(preOrderNo, msOrderId)),
            alipayPayment = AlipayPayment(),
            onBack = back,
            onNavigateToOrders = { navController.navigate(Screen.OrderFlash.route) { popUpTo(Screen.FlashSale.route) } },
            onSelectAddress = { navController.navigate(Screen.AddressList.createRoute(selectMode = true)) },
            onNavigateRecharge = { navController.navigate(Screen.Recharge.route) },
            onNavigateMaterialPayment = scope.openMaterialTopUp,
            onRequireRealName = realName,
        )
    }
    // The app's own links (home, banners, deep links, shares, customer service) carry the newer
    // flow's activity ids and order numbers, so each group-buy route opens GroupBuyV1Screen. The
    // order center's group-buy panel lists the older combination orders: it and the older screens
    // it leads to add legacy=true, which opens the older screen on the same route.
    val legacyArg = navArgument("legacy") { type = NavType.BoolType; defaultValue = false }
    // Appends the legacy flag with the right separator: a route without '?' gains "?legacy=true",
    // one that already has a query gains "&legacy=true".
    val legacy: (String) -> String = { route -> route + (if ('?' in route) "&" else "?") + "legacy=true" }
    // Used by the deposit and legacy final-payment screens; it opens the legacy orders and pops
    // everything above the group-buy list, keeping the list.
    val legacyOrders: () -> Unit = {
        navController.navigate(legacy(Screen.GroupBuyOrders.route)) { popUpTo(Screen.GroupBuy.route) }
    }
    // The check is "!= true", so a missing flag or a missing bundle both open the newer flow; only
    // an explicit legacy=true opens GroupBuyScreen. The newer flow's links to detail and orders
    // add no flag, while the legacy screen's links keep it.
    composable("${Screen.GroupBuy.route}?legacy={legacy}", arguments = listOf(legacyArg)) { entry ->
        if (entry.arguments?.getBoolean("legacy") != true) GroupBuyV1Route(
            entry, navController, scope,
            onOpenActivity = { id -> navController.navigate(Screen.GroupBuyDetail.createRoute(id)) },
            onOpenOrders = { navController.navigate(Screen.GroupBuyOrders.route) },
        ) else GroupBuyScreen(
            viewModel = viewModel<GroupBuyViewModel>(factory = appViewModelFactory()),
            onBack = back,
            onNavigateToDetail = { id -> navController.navigate(legacy(Screen.GroupBuyDetail.createRoute(id))) },
            onNavigateToOrders = { navController.navigate(legacy(Screen.GroupBuyOrders.route)) },
        )
    }
    composable(
        "${Screen.GroupBuyDetail.route}?legacy={legacy}",
        arguments = listOf(navArgument("activityId") { type = NavType.LongType }, legacyArg),
    ) { entry ->
        val activityId = entry.arguments?.getLong("activityId") ?: 0L
        // The same activity id drives either screen: the newer flow opens on that activity, the
        // legacy screen builds its model from it. The legacy deposit link carries no flag because
        // the deposit route has only the legacy screen.
        if (entry.arguments?.getBoolean("legacy") != true) GroupBuyV1Route(entry, navController, scope, activityId = activityId) else GroupBuyDetailScreen(
            viewModel = viewModel<GroupBuyDetailViewModel>(factory = groupBuyDetailViewModelFactory(activityId)),
            onBack = back,
            onNavigateDeposit = { id, pinkOrderId, quantity, attrValueId ->
                navController.navigate(Screen.GroupBuyDeposit.createRoute(id, pinkOrderId, quantity, attrValueId))
            },
            authRepository = LocalSharedModule.current.authRepository(),
            onRequireLogin = login,
        )
    }
    // Reached only from the legacy detail screen: quantity is a required Int and attrValueId an
    // optional string defaulting to empty.
    composable(
        Screen.GroupBuyDeposit.route,
        arguments = listOf(
            navArgument("activityId") { type = NavType.LongType },
            navArgument("pinkOrderId") { type = NavType.StringType },
            navArgument("quantity") { type = NavType.IntType },
            navArgument("attrValueId") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val args = entry.arguments
        // The fallbacks of 0, empty and 1 apply only when the entry has no arguments bundle.
        GroupBuyDepositScreen(
            viewModel = viewModel<GroupBuyDepositViewModel>(
                factory = groupBuyDepositViewModelFactory(
                    activityId = args?.getLong("activityId") ?: 0L,
                    pinkOrderId = args?.getString("pinkOrderId").orEmpty(),
                    quantity = args?.getInt("quantity") ?: 1,
                    attrValueId = args?.getString("attrValueId").orEmpty(),
                ),
            ),
            onBack = back,
            onNavigateOrders = legacyOrders,
        )
    }
    // The newer flow opens on its order list through showOrders; the legacy list sends order
    // detail and final payment on with the legacy flag, turning the pink id into a string for the
    // payment route.
    composable("${Screen.GroupBuyOrders.route}?legacy={legacy}", arguments = listOf(legacyArg)) { entry ->
        if (entry.arguments?.getBoolean("legacy") != true) GroupBuyV1Route(entry, navController, scope, showOrders = true) else GroupBuyOrdersScreen(
            viewModel = viewModel<GroupBuyOrdersViewModel>(factory = appViewModelFactory()),
            onBack = back,
            onNavigateDetail = { orderId -> navController.navigate(legacy(Screen.GroupBuyOrderDetail.createRoute(orderId))) },
            onNavigateFinalPayment = { pinkId -> navController.navigate(legacy(Screen.GroupBuyPayment.createRoute(pinkId.toString()))) },
        )
    }
    composable(
        "${Screen.GroupBuyOrderDetail.route}?legacy={legacy}",
        arguments = listOf(navArgument("orderId") { type = NavType.StringType }, legacyArg),
    ) { entry ->
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        // The order id string is passed to the newer flow as its order number, so both screens
        // read the same argument.
        if (entry.arguments?.getBoolean("legacy") != true) GroupBuyV1Route(entry, navController, scope, orderNo = orderId) else GroupBuyOrderDetailScreen(
            viewModel = viewModel<GroupBuyOrderDetailViewModel>(factory = groupBuyOrderDetailViewModelFactory(orderId)),
            onBack = back,
            onNavigateProduct = { activityId -> navController.navigate(legacy(Screen.GroupBuyDetail.createRoute(activityId))) },
            onNavigateFinalPayment = { pinkId -> navController.navigate(legacy(Screen.GroupBuyPayment.createRoute(pinkId.toString()))) },
        )
    }
    composable(
        "${Screen.GroupBuyPayment.route}?legacy={legacy}",
        arguments = listOf(navArgument("orderNo") { type = NavType.StringType }, legacyArg),
    ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        // The newer flow opens straight into its checkout for the order. The legacy payment model
        // needs a Long, so a non-numeric order number becomes 0.
        if (entry.arguments?.getBoolean("legacy") != true) GroupBuyV1Route(entry, navController, scope, orderNo = orderNo, openCheckout = true) else GroupBuyFinalPaymentScreen(
            viewModel = viewModel<GroupBuyFinalPaymentViewModel>(factory = groupBuyFinalPaymentViewModelFactory(orderNo.toLongOrNull() ?: 0L)),
            onBack = back,
            onNavigateOrders = legacyOrders,
            onNavigateMaterialPayment = scope.openMaterialTopUp,
            onRequireRealName = realName,
            onManageAddresses = { navController.navigate(Screen.AddressList.createRoute(selectMode = true)) },
        )
    }
}

/** The newer group-buy flow on one of the group-buy routes, opened on the page its arguments name. */
@Composable
private fun GroupBuyV1Route(
    entry: NavBackStackEntry,
    navController: NavHostController,
    scope: AppNavGraphScope,
    activityId: Long? = null,
    orderNo: String? = null,
    showOrders: Boolean = false,
    openCheckout: Boolean = false,
    onOpenActivity: ((Long) -> Unit)? = null,
    onOpenOrders: (() -> Unit)? = null,
) {
    // Each caller sets only the arguments its route needs; the rest stay null or false. The
    // selected address id is read from this entry's saved state on composition, and removing it
    // once the screen has used it stops the same selection from being applied again.
    GroupBuyV1Screen(
        alipayPayment = AlipayPayment(),
        onBack = scope.back,
        onLogin = { navController.navigate(Screen.Login.route) },
        onManageAddresses = { navController.navigate(Screen.AddressList.createRoute(selectMode = true)) },
        onIdentityVerification = { navController.navigate(Screen.IdentityVerification.route) },
        onShare = { scope.navigate(AppRoutes.productShare(it)) },
        activityId = activityId,
        orderNo = orderNo,
        showOrders = showOrders,
        openCheckout = openCheckout,
        onOpenActivity = onOpenActivity,
        onOpenOrders = onOpenOrders,
        selectedAddressId = entry.savedStateHandle.get<Long>("selected_address_id"),
        onSelectedAddressConsumed = { entry.savedStateHandle.remove<Long>("selected_address_id") },
    )
}

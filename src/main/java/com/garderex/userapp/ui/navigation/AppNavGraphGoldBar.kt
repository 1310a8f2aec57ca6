/*
 * Routes of the gold-bar area: the gold-bar list (real-time price purchase), a bar's detail, the
 * pay-order page (or, with topUp arguments, the material top-up flow that openMaterialTopUp
 * starts), the payment success page, a gold-bar order's detail and the buy-gold (instant) orders.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.goldbar.GoldBarOrderDetailScreen
import com.garderex.userapp.feature.goldbar.GoldBarOrderDetailViewModel
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderScreen
import com.garderex.userapp.feature.goldbar.GoldBarPayOrderViewModel
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccess
import com.garderex.userapp.feature.goldbar.GoldBarPaymentSuccessScreen
import com.garderex.userapp.feature.goldbarlist.GoldBarDetailScreen
import com.garderex.userapp.feature.goldbarlist.GoldBarListScreen
import com.garderex.userapp.feature.goldbarlist.GoldBarListViewModel
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import com.garderex.userapp.feature.materialtopup.MaterialTopUpFlowScreen
import com.garderex.userapp.feature.order.OrderCenterType
import com.garderex.userapp.feature.order.OrderInitialTypeHolder
import com.garderex.userapp.feature.wallet.InstantGoldOrdersRoute
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.goldBarOrderDetailViewModelFactory
import com.garderex.userapp.ui.vm.goldBarPayOrderViewModelFactory

/**
 * Opens the order center on the gold-bar orders, filtered by [goldStatus] when given. The page it
 * leaves from (a checkout or its success page) leaves the stack in every flow, as does all above
 * the gold-bar list when that is on it.
 */
private fun openGoldBarOrders(navController: NavHostController, goldStatus: Int?) {
    // The order type and status filter are stored before any navigation, so the order center finds
    // them when its destination is created.
    OrderInitialTypeHolder.set(OrderCenterType.GOLD, goldStatus = goldStatus)
    // This pop removes the page the call was made from (a checkout, the top-up flow or the success
    // page) before the order center is pushed.
    navController.popBackStack()
    // popUpTo without inclusive keeps the gold-bar list itself, and launchSingleTop stops a second
    // order-center entry from stacking when one is already on top.
    navController.navigate(Screen.Order.route) {
        popUpTo(Screen.GoldBarList.route)
        launchSingleTop = true
    }
}

/**
 * Registers the gold-bar destinations. Cart, detail, recharge and identity-verification callbacks
 * go through scope.navigate; buy-now, the pay-order success and login call the nav controller
 * directly.
 */
internal fun NavGraphBuilder.goldBarRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.GoldBarList.route) {
        // onBuyNow gets an order number and opens the pay-order route with no top-up arguments, so
        // that route shows the regular checkout.
        GoldBarListScreen(
            viewModel = viewModel<GoldBarListViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onOpenCart = { scope.navigate(Screen.Cart.createRoute(goldBar = true)) },
            onDetail = { scope.navigate(Screen.GoldBarDetail.createRoute(it)) },
            onBuyNow = { orderNo -> navController.navigate(Screen.GoldBarPayOrder.createRoute(orderNo)) },
            onRequireLogin = { navController.navigate(Screen.Login.route) },
        )
    }
    // productId falls back to 0 only when the entry has no arguments bundle.
    composable(
        Screen.GoldBarDetail.route,
        arguments = listOf(navArgument("productId") { type = NavType.LongType }),
    ) { entry ->
        GoldBarDetailScreen(
            productId = entry.arguments?.getLong("productId") ?: 0L,
            onBack = scope.back,
            onOpenCart = { scope.navigate(Screen.Cart.createRoute(goldBar = true)) },
            onBuyNow = { navController.navigate(Screen.GoldBarPayOrder.createRoute(it)) },
            onRequireLogin = { navController.navigate(Screen.Login.route) },
        )
    }
    // One route serves two screens. The top-up arguments are nullable with null defaults, so a
    // plain pay-order route leaves them null; openMaterialTopUp appends topUpMetal and topUpUser
    // to the route.
    composable(
        Screen.GoldBarPayOrder.route,
        arguments = listOf(
            navArgument("orderNo") { type = NavType.StringType; defaultValue = "" },
            navArgument("topUpMetal") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("topUpUser") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("topUpSource") { type = NavType.StringType; nullable = true; defaultValue = null },
            navArgument("topUpEntry") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry ->
        val args = entry.arguments
        val orderNo = args?.getString("orderNo").orEmpty()
        // The top-up flow is chosen only when topUpMetal is present and parses as an Int:
        // "&topUpMetal=2" gives 2 and the top-up screen, while a missing or non-numeric value
        // gives null and the regular checkout.
        val topUpMetal = args?.getString("topUpMetal")?.toIntOrNull()
        // Navigating to the success page pops the pay-order entry inclusively, so Back from the
        // success page does not return to the checkout that was just paid.
        val onPaid: (GoldBarPaymentSuccess) -> Unit = { result ->
            navController.navigate(Screen.GoldBarPaymentSuccess.createRoute(result)) {
                popUpTo(Screen.GoldBarPayOrder.route) { inclusive = true }
            }
        }
        if (topUpMetal != null) {
            // A missing or non-numeric topUpUser becomes user id 0. On continue, the stored
            // balance callback is invoked with the grams and then cleared, so it runs at most once
            // and is not kept afterwards; the pop then returns to the page that opened the top-up.
            MaterialTopUpFlowScreen(
                checkout = MaterialTopUpCheckout(orderNo, topUpMetal, args?.getString("topUpUser")?.toLongOrNull() ?: 0L),
                onBack = scope.back,
                onContinueOrder = { grams ->
                    scope.materialTopUpOnBalanceReturned.value?.invoke(grams)
                    scope.materialTopUpOnBalanceReturned.value = null
                    navController.popBackStack()
                },
                onViewOrders = { openGoldBarOrders(navController, it) },
                onOpenRecharge = { scope.navigate(Screen.Recharge.route) },
                onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
            )
        } else {
            val model = viewModel<GoldBarPayOrderViewModel>(factory = goldBarPayOrderViewModelFactory(orderNo))
            // Keyed on the entry, the collector lives as long as this back-stack entry is
            // composed. Every value of "selected_address_id" in the entry's saved state, the
            // initial null included, calls consumeSelectedAddress with the handle and the model.
            LaunchedEffect(entry) {
                entry.savedStateHandle.getStateFlow<Long?>("selected_address_id", null).collect {
                    consumeSelectedAddress(entry.savedStateHandle, model)
                }
            }
            // An expired order leads to the gold-bar orders with no status filter.
            GoldBarPayOrderScreen(
                model = model,
                onBack = scope.back,
                onPaid = onPaid,
                onOpenAddress = { navController.navigate(Screen.AddressList.createRoute(selectMode = true)) },
                onOpenRecharge = { scope.navigate(Screen.Recharge.route) },
                onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
                onOrderExpired = { openGoldBarOrders(navController, null) },
            )
        }
    }
    // Every argument arrives as a string and is parsed below with its own fallback, so a missing
    // or malformed value never fails the route.
    composable(
        Screen.GoldBarPaymentSuccess.route,
        arguments = listOf(
            navArgument("orderNo") { type = NavType.StringType; defaultValue = "" },
            navArgument("payAmount") { type = NavType.StringType; defaultValue = "0" },
            navArgument("orderTime") { type = NavType.StringType; defaultValue = "" },
            navArgument("payType") { type = NavType.StringType; defaultValue = "" },
            navArgument("deliveryType") { type = NavType.StringType; defaultValue = "3" },
            navArgument("transferCode") { type = NavType.StringType; defaultValue = "" },
            navArgument("deductionCount") { type = NavType.StringType; defaultValue = "0" },
            navArgument("deductionAmount") { type = NavType.StringType; defaultValue = "0" },
            navArgument("actualPayAmount") { type = NavType.StringType; nullable = true; defaultValue = null },
        ),
    ) { entry ->
        val args = entry.arguments
        // payAmount is parsed first because actualPayAmount falls back to it.
        val payAmount = args?.getString("payAmount")?.toDoubleOrNull() ?: 0.0
        // For example, payAmount "128.5" with no actualPayAmount gives 128.5 for both; a missing
        // or non-numeric deliveryType gives 3, and the deduction count and amount default to 0.
        val result = GoldBarPaymentSuccess(
            orderNo = args?.getString("orderNo").orEmpty(),
            payAmount = payAmount,
            orderTime = args?.getString("orderTime").orEmpty(),
            payType = args?.getString("payType").orEmpty(),
            deliveryType = args?.getString("deliveryType")?.toIntOrNull() ?: 3,
            transferCode = args?.getString("transferCode").orEmpty(),
            integralDeductionCount = args?.getString("deductionCount")?.toIntOrNull() ?: 0,
            integralDeductionAmount = args?.getString("deductionAmount")?.toDoubleOrNull() ?: 0.0,
            actualPayAmount = args?.getString("actualPayAmount")?.toDoubleOrNull() ?: payAmount,
        )
        // The page shows as pending only when payType is exactly "transfer"; any other value, the
        // empty default included, shows as paid.
        GoldBarPaymentSuccessScreen(
            result = result,
            onBack = scope.back,
            onViewOrder = { openGoldBarOrders(navController, it) },
            // A transfer is only submitted; it is paid once the shop confirms the transfer.
            pending = result.payType == "transfer",
        )
    }
    composable(
        Screen.GoldBarOrderDetail.route,
        arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
    ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        // The detail view model is built by a factory bound to the order number, which is empty
        // when the argument is absent.
        GoldBarOrderDetailScreen(
            viewModel = viewModel<GoldBarOrderDetailViewModel>(factory = goldBarOrderDetailViewModelFactory(orderNo)),
            onBack = scope.back,
        )
    }
    composable(AppRoutes.INSTANT_GOLD_ORDERS) {
        val module = LocalSharedModule.current
        // scope.navigate is passed on unchanged, so every route the instant-orders screen opens
        // goes through the scope.
        InstantGoldOrdersRoute(
            repository = module.instantGoldOrdersRepository,
            auth = module.authRepository(),
            onBack = scope.back,
            onNavigate = scope.navigate,
        )
    }
}

/*
 * Routes of the flash-sale and group-buy areas: the flash-sale list, detail and confirmation, and
 * the group-buy list, detail, deposit, orders, order detail and final payment. Each route reads its
 * arguments, builds its view model through the app's factories and passes the screen's callbacks
 * on to the other routes through the graph scope, which gates login-only routes and opens the
 * material top-up.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AlipayPayment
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
import com.garderex.userapp.feature.groupbuy.GroupBuyViewModel
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.flashSaleConfirmViewModelFactory
import com.garderex.userapp.ui.vm.flashSaleDetailViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyDepositViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyDetailViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyFinalPaymentViewModelFactory
import com.garderex.userapp.ui.vm.groupBuyOrderDetailViewModelFactory

internal fun NavGraphBuilder.groupBuyRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    val back = scope.back
    val login: () -> Unit = { navController.navigate(Screen.Login.route) }
    val realName: () -> Unit = { navController.navigate(Screen.IdentityVerification.route) }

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
        val msOrderId = entry.arguments?.getString("msOrderId").orEmpty()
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
    composable(Screen.GroupBuy.route) {
        GroupBuyScreen(
            viewModel = viewModel<GroupBuyViewModel>(factory = appViewModelFactory()),
            onBack = back,
            onNavigateToDetail = { id -> navController.navigate(Screen.GroupBuyDetail.createRoute(id)) },
            onNavigateToOrders = { navController.navigate(Screen.GroupBuyOrders.route) },
        )
    }
    composable(
        Screen.GroupBuyDetail.route,
        arguments = listOf(navArgument("activityId") { type = NavType.LongType }),
    ) { entry ->
        val activityId = entry.arguments?.getLong("activityId") ?: 0L
        GroupBuyDetailScreen(
            viewModel = viewModel<GroupBuyDetailViewModel>(factory = groupBuyDetailViewModelFactory(activityId)),
            onBack = back,
            onNavigateDeposit = { id, pinkOrderId, quantity, attrValueId ->
                navController.navigate(Screen.GroupBuyDeposit.createRoute(id, pinkOrderId, quantity, attrValueId))
            },
            authRepository = LocalSharedModule.current.authRepository(),
            onRequireLogin = login,
        )
    }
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
            onNavigateOrders = {
                navController.navigate(Screen.GroupBuyOrders.route) { popUpTo(Screen.GroupBuy.route) }
            },
        )
    }
    composable(Screen.GroupBuyOrders.route) {
        GroupBuyOrdersScreen(
            viewModel = viewModel<GroupBuyOrdersViewModel>(factory = appViewModelFactory()),
            onBack = back,
            onNavigateDetail = { orderId -> navController.navigate(Screen.GroupBuyOrderDetail.createRoute(orderId)) },
            onNavigateFinalPayment = { pinkId -> navController.navigate(Screen.GroupBuyPayment.createRoute(pinkId.toString())) },
        )
    }
    composable(
        Screen.GroupBuyOrderDetail.route,
        arguments = listOf(navArgument("orderId") { type = NavType.StringType }),
    ) { entry ->
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        GroupBuyOrderDetailScreen(
            viewModel = viewModel<GroupBuyOrderDetailViewModel>(factory = groupBuyOrderDetailViewModelFactory(orderId)),
            onBack = back,
            onNavigateProduct = { activityId -> navController.navigate(Screen.GroupBuyDetail.createRoute(activityId)) },
            onNavigateFinalPayment = { pinkId -> navController.navigate(Screen.GroupBuyPayment.createRoute(pinkId.toString())) },
        )
    }
    composable(
        Screen.GroupBuyPayment.route,
        arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
    ) { entry ->
        val pinkId = entry.arguments?.getString("orderNo")?.toLongOrNull() ?: 0L
        GroupBuyFinalPaymentScreen(
            viewModel = viewModel<GroupBuyFinalPaymentViewModel>(factory = groupBuyFinalPaymentViewModelFactory(pinkId)),
            onBack = back,
            onNavigateOrders = {
                navController.navigate(Screen.GroupBuyOrders.route) { popUpTo(Screen.GroupBuy.route) }
            },
            onNavigateMaterialPayment = scope.openMaterialTopUp,
            onRequireRealName = realName,
            onManageAddresses = { navController.navigate(Screen.AddressList.createRoute(selectMode = true)) },
        )
    }
}

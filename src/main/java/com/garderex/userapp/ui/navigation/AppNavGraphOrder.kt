/*
 * Routes of the orders area: the order center and the flash-sale orders, order confirmation, the
 * payment result, logistics, the after-sale list, applications and details, and the coupons. Each
 * route reads its arguments, builds its view model and passes the screen's callbacks on to the
 * other routes through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.data.remote.dto.parseExpireTimeToMs
import com.garderex.userapp.feature.aftersale.AfterSaleApplyScreen
import com.garderex.userapp.feature.aftersale.AfterSaleListScreen
import com.garderex.userapp.feature.aftersale.AfterSaleViewModel
import com.garderex.userapp.feature.aftersale.ItemAfterSaleApplyScreen
import com.garderex.userapp.feature.aftersale.ItemAfterSaleDetailScreen
import com.garderex.userapp.feature.aftersale.RefundAfterSaleDetailScreen
import com.garderex.userapp.feature.beimall.BeiMallViewModel
import com.garderex.userapp.feature.coupon.CouponScreen
import com.garderex.userapp.feature.coupon.CouponViewModel
import com.garderex.userapp.feature.flashsale.FlashSaleOrderViewModel
import com.garderex.userapp.feature.order.FactoryOrderListViewModel
import com.garderex.userapp.feature.order.GoldBarOrderListViewModel
import com.garderex.userapp.feature.order.GroupBuyingOrderListViewModel
import com.garderex.userapp.feature.order.LockPriceOrderListViewModel
import com.garderex.userapp.feature.order.LogisticsTrackingScreen
import com.garderex.userapp.feature.order.OrderCenterType
import com.garderex.userapp.feature.order.OrderConfirmScreen
import com.garderex.userapp.feature.order.OrderConfirmViewModel
import com.garderex.userapp.feature.order.OrderFlashScreen
import com.garderex.userapp.feature.order.OrderInitialTypeHolder
import com.garderex.userapp.feature.order.OrderScreen
import com.garderex.userapp.feature.order.OrderViewModel
import com.garderex.userapp.feature.order.PaymentResultScreen
import com.garderex.userapp.feature.order.PaymentResultViewModel
import com.garderex.userapp.feature.wallet.PostalDepositOrderNavHolder
import com.garderex.userapp.feature.wallet.StoreGoldOrderViewModel
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.orderConfirmViewModelFactory
import com.garderex.userapp.ui.vm.paymentResultViewModelFactory

/** Opens the order center on one mall order's detail. */
private fun openMallOrder(navController: NavHostController, orderNo: String, beiMall: Boolean) {
    // The detail request is stored in OrderInitialTypeHolder, with the beiMall flag, before the
    // navigation call, so it is already there when the order center composes.
    OrderInitialTypeHolder.setOrderDetail(orderNo, beiMall)
    // With launchSingleTop, an order center already on top of the stack is reused instead of a
    // second copy being pushed. Callers pop their own page first. For example, from Order →
    // SubmitOrder, popping SubmitOrder leaves Order on top, so no duplicate is made.
    navController.navigate(Screen.Order.route) { launchSingleTop = true }
}

/**
 * Pages that end a flow remove themselves from the stack before or while moving on: order
 * confirmation, payment result and both after-sale apply forms. So back never returns to a
 * finished form.
 */
internal fun NavGraphBuilder.orderRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.Order.route) {
        // One factory serves all eight order-list view models. Each is created once for the
        // order-center entry and then reused across recompositions.
        val factory = appViewModelFactory()
        // onReview uses only the order's first item and does nothing when items is empty.
        // Group-buy details get ?legacy=true appended to their route. Lock-price vouchers get the
        // amount formatted to two decimals (12.5 → "12.50") and an expiry of 0 when
        // parseExpireTimeToMs gives null. The store-gold report is reached as from the metal
        // routes: fill the holder, then navigate. Going shopping pops back to Main and keeps Main
        // itself.
        OrderScreen(
            viewModel = viewModel<OrderViewModel>(factory = factory),
            goldBarViewModel = viewModel<GoldBarOrderListViewModel>(factory = factory),
            flashSaleViewModel = viewModel<FlashSaleOrderViewModel>(factory = factory),
            groupBuyingViewModel = viewModel<GroupBuyingOrderListViewModel>(factory = factory),
            factoryViewModel = viewModel<FactoryOrderListViewModel>(factory = factory),
            lockPriceViewModel = viewModel<LockPriceOrderListViewModel>(factory = factory),
            storeGoldOrderViewModel = viewModel<StoreGoldOrderViewModel>(factory = factory),
            beiMallViewModel = viewModel<BeiMallViewModel>(factory = factory),
            onBack = scope.back,
            onOpenAfterSale = { scope.navigate(Screen.AfterSaleList.createRoute()) },
            onApplyAfterSale = { scope.navigate(Screen.AfterSaleApply.createRoute(it)) },
            onItemAfterSale = { scope.navigate(Screen.ItemAfterSaleApply.createRoute(it)) },
            onOpenLogistics = { scope.navigate(Screen.Logistics.createRoute(it)) },
            onReview = { order ->
                order.items.firstOrNull()?.let { item ->
                    scope.navigate(Screen.PublishReview.createRoute(order.orderNo, item.productId, item.name, item.image, item.specification))
                }
            },
            onOpenGoldOrder = { scope.navigate(Screen.GoldBarOrderDetail.createRoute(it)) },
            onFlashSalePay = { preOrderNo, msOrderId -> scope.navigate(Screen.FlashSaleConfirm.createRoute(preOrderNo, msOrderId)) },
            onOpenFlashSaleOrder = { scope.navigate(Screen.OrderFlash.route) },
            onOpenGroupBuyOrder = { scope.navigate(Screen.GroupBuyOrderDetail.createRoute(it.id.toString()) + "?legacy=true") },
            onOpenFactoryOrder = { scope.navigate(Screen.CustomFactoryOrder.createRoute(it)) },
            onLockPriceSubmit = {
                scope.navigate(Screen.Voucher.createRoute(it.orderNo, it.metalType, "%.2f".format(it.totalAmountYuan), parseExpireTimeToMs(it.expireTime) ?: 0L))
            },
            onOpenStoreGoldReport = { order ->
                PostalDepositOrderNavHolder.set(order)
                scope.navigate(Screen.StoreGoldReport.route)
            },
            onGoShopping = { navController.popBackStack(Screen.Main.route, inclusive = false) },
        )
    }
    // The flash-sale order list has its own view model here, separate from the one held by the
    // order center's entry.
    composable(Screen.OrderFlash.route) {
        OrderFlashScreen(
            viewModel = viewModel<FlashSaleOrderViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onPay = { preOrderNo, msOrderId -> scope.navigate(Screen.FlashSaleConfirm.createRoute(preOrderNo, msOrderId)) },
            onCustomerService = { scope.navigate(Screen.CustomerService.route) },
            onGoFlashSale = { scope.navigate(Screen.FlashSale.route) },
        )
    }
    // All three arguments have defaults, so a route that leaves out the live ids still matches;
    // the ids then arrive as 0.
    composable(
        Screen.SubmitOrder.route,
        arguments = listOf(
            navArgument("preOrderNo") { type = NavType.StringType; defaultValue = "" },
            navArgument("liveRoomId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("liveSessionId") { type = NavType.LongType; defaultValue = 0L },
        ),
    ) { entry ->
        val preOrderNo = entry.arguments?.getString("preOrderNo").orEmpty()
        val liveRoomId = entry.arguments?.getLong("liveRoomId") ?: 0L
        val liveSessionId = entry.arguments?.getLong("liveSessionId") ?: 0L
        val session by scope.currentSession
        // The factory gets the user id read now, or 0 when there is no session. The factory is
        // used only when the view model is first created, so later session changes do not reach an
        // existing view model.
        val viewModel = viewModel<OrderConfirmViewModel>(
            factory = orderConfirmViewModelFactory(preOrderNo, liveRoomId, liveSessionId, session?.userId ?: 0L),
        )
        // The effect is keyed on the view model, so it starts once and keeps running while this
        // page is composed. It gets this entry's savedStateHandle together with the view model.
        LaunchedEffect(viewModel) { OrderAddressSelection(entry.savedStateHandle, viewModel).invoke(this) }
        // Opening an order's detail pops this page and then calls openMallOrder; the callback's
        // third value is not used.
        OrderConfirmScreen(
            viewModel = viewModel,
            alipayPayment = remember { AlipayPayment() },
            onBack = scope.back,
            onSelectAddress = { scope.navigate(Screen.AddressList.createRoute(selectMode = true)) },
            onPaymentFinished = { orderNo, success, failMsg, roomId, sessionId, sources ->
                navController.navigate(Screen.PaymentResult.createRoute(orderNo, success, failMsg, roomId, sessionId, sources)) {
                    // popUpTo with inclusive removes the confirmation page as the result page is
                    // pushed, so back from the result skips it. For example, Cart → SubmitOrder →
                    // PaymentResult becomes Cart → PaymentResult.
                    popUpTo(Screen.SubmitOrder.route) { inclusive = true }
                }
            },
            onNavigateRecharge = { scope.navigate(Screen.Recharge.route) },
            onOpenOrderDetail = { orderNo, beiMall, _ ->
                navController.popBackStack()
                openMallOrder(navController, orderNo, beiMall)
            },
        )
    }
    // orderNo and success have no default values. failMsg, the live ids and liveSources fall back
    // to an empty string or 0 when absent.
    composable(
        Screen.PaymentResult.route,
        arguments = listOf(
            navArgument("orderNo") { type = NavType.StringType },
            navArgument("success") { type = NavType.BoolType },
            navArgument("failMsg") { type = NavType.StringType; defaultValue = "" },
            navArgument("liveRoomId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("liveSessionId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("liveSources") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val args = entry.arguments
        val orderNo = args?.getString("orderNo").orEmpty()
        val session by scope.currentSession
        // liveSources travels as one string, and AppRoutes.decodeLiveSources turns it back into
        // the value the factory takes. An absent success reads as false. As on the confirmation
        // page, these values reach only the first view model built for this entry.
        val viewModel = viewModel<PaymentResultViewModel>(
            factory = paymentResultViewModelFactory(
                orderNo = orderNo,
                success = args?.getBoolean("success") ?: false,
                failMsg = args?.getString("failMsg").orEmpty(),
                liveSources = AppRoutes.decodeLiveSources(args?.getString("liveSources").orEmpty()),
                currentUserId = session?.userId ?: 0L,
            ),
        )
        // mallType 0 opens the order with beiMall = false and any other value with true, for
        // example 2 → true. The result page is popped before openMallOrder, so an order center
        // lying right beneath it becomes the top entry that launchSingleTop reuses.
        PaymentResultScreen(
            viewModel = viewModel,
            onBack = scope.back,
            onViewOrder = { no, mallType ->
                navController.popBackStack()
                openMallOrder(navController, no, mallType != 0)
            },
            onGoHome = { navController.popBackStack(Screen.Main.route, inclusive = false) },
        )
    }
    // Logistics, refund detail, item after-sale apply and item after-sale detail build no view
    // model here. Each gets the order repository from the shared module and its id from the route,
    // which is 0 or empty when missing.
    composable(Screen.Logistics.route, arguments = listOf(navArgument("orderNo") { type = NavType.StringType })) { entry ->
        LogisticsTrackingScreen(
            orderNo = entry.arguments?.getString("orderNo").orEmpty(),
            orderRepository = LocalSharedModule.current.orderRepository(),
            onBack = scope.back,
        )
    }
    // mallType defaults to 0 when the route leaves it out. Both detail links open on top of the
    // list.
    composable(
        Screen.AfterSaleList.route,
        arguments = listOf(navArgument("mallType") { type = NavType.IntType; defaultValue = 0 }),
    ) { entry ->
        AfterSaleListScreen(
            viewModel = viewModel<AfterSaleViewModel>(factory = appViewModelFactory()),
            mallType = entry.arguments?.getInt("mallType") ?: 0,
            onBack = scope.back,
            onOpenRefundDetail = { scope.navigate(Screen.RefundAfterSaleDetail.createRoute(it)) },
            onOpenItemAfterSale = { scope.navigate(Screen.ItemAfterSaleDetail.createRoute(it)) },
        )
    }
    composable(Screen.AfterSaleApply.route, arguments = listOf(navArgument("orderNo") { type = NavType.StringType })) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        // The view model key includes the order number. On submit this page is popped and the
        // refund detail of the same order is opened, so back from the detail skips the finished
        // form.
        AfterSaleApplyScreen(
            viewModel = viewModel<AfterSaleViewModel>(key = "after_sale_apply_$orderNo", factory = appViewModelFactory()),
            orderNo = orderNo,
            onBack = scope.back,
            onSubmitted = {
                navController.popBackStack()
                scope.navigate(Screen.RefundAfterSaleDetail.createRoute(orderNo))
            },
        )
    }
    composable(Screen.RefundAfterSaleDetail.route, arguments = listOf(navArgument("orderNo") { type = NavType.StringType })) { entry ->
        RefundAfterSaleDetailScreen(
            orderNo = entry.arguments?.getString("orderNo").orEmpty(),
            orderRepository = LocalSharedModule.current.orderRepository(),
            onBack = scope.back,
        )
    }
    // After a submit the form is popped, and the detail opens with the id the screen hands back,
    // not with the order id.
    composable(Screen.ItemAfterSaleApply.route, arguments = listOf(navArgument("orderId") { type = NavType.LongType })) { entry ->
        ItemAfterSaleApplyScreen(
            orderId = entry.arguments?.getLong("orderId") ?: 0L,
            orderRepository = LocalSharedModule.current.orderRepository(),
            onBack = scope.back,
            onSubmitted = { id ->
                navController.popBackStack()
                scope.navigate(Screen.ItemAfterSaleDetail.createRoute(id))
            },
        )
    }
    composable(Screen.ItemAfterSaleDetail.route, arguments = listOf(navArgument("afterSaleId") { type = NavType.LongType })) { entry ->
        ItemAfterSaleDetailScreen(
            afterSaleId = entry.arguments?.getLong("afterSaleId") ?: 0L,
            orderRepository = LocalSharedModule.current.orderRepository(),
            onBack = scope.back,
        )
    }
    composable(Screen.Coupon.route) {
        // Using a coupon pops back to Main and keeps Main, so every page above it is dropped.
        CouponScreen(
            viewModel = viewModel<CouponViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onUseCoupon = { navController.popBackStack(Screen.Main.route, inclusive = false) },
        )
    }
}

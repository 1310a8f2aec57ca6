/*
 * Routes of the programmes area: the custom factory (list, product detail, order, confirmation,
 * orders and the order by number), the BeiMall pages and its tasks. Each route reads its
 * arguments, builds its view model and passes the screen's callbacks on to the other routes
 * through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.beimall.BeiMallDeductionRecordsScreen
import com.garderex.userapp.feature.beimall.BeiMallDeductionRecordsViewModel
import com.garderex.userapp.feature.beimall.BeiMallDetailScreen
import com.garderex.userapp.feature.beimall.BeiMallOrderScreen
import com.garderex.userapp.feature.beimall.BeiMallScreen
import com.garderex.userapp.feature.beimall.BeiMallTasksScreen
import com.garderex.userapp.feature.beimall.BeiMallViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryDetailScreen
import com.garderex.userapp.feature.customfactory.CustomFactoryDetailViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderMode
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderScreen
import com.garderex.userapp.feature.customfactory.CustomFactoryOrderViewModel
import com.garderex.userapp.feature.customfactory.CustomFactoryOrdersScreen
import com.garderex.userapp.feature.customfactory.CustomFactoryScreen
import com.garderex.userapp.feature.customfactory.CustomFactoryViewModel
import com.garderex.userapp.feature.membership.MembershipScreen
import com.garderex.userapp.feature.membership.MembershipViewModel
import com.garderex.userapp.feature.joinus.MerchantSettleScreen
import com.garderex.userapp.feature.joinus.MerchantSettleViewModel
import com.garderex.userapp.feature.joinus.PurchasingScreen
import com.garderex.userapp.feature.joinus.PurchasingViewModel
import com.garderex.userapp.feature.joinus.RecommenderScreen
import com.garderex.userapp.feature.joinus.RecommenderViewModel
import com.garderex.userapp.feature.joinus.TalentApplyScreen
import com.garderex.userapp.feature.joinus.TalentApplyViewModel
import com.garderex.userapp.feature.order.FactoryOrderListViewModel
import com.garderex.userapp.feature.order.OrderInitialTypeHolder
import com.garderex.userapp.feature.ranking.RankingScreen
import com.garderex.userapp.feature.ranking.RankingViewModel
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.customFactoryDetailViewModelFactory
import com.garderex.userapp.ui.vm.customFactoryOrderViewModelFactory

/** Route of a custom factory order opened by its number (the detail page's created order). */
private const val CUSTOM_FACTORY_ORDER_NO_ROUTE = "custom_factory/order_no/{orderNo}"

/**
 * Registers every programme-area destination on the graph builder. navController is used directly
 * for the login redirect, for the replace-on-create move after a factory order is made, and for
 * writing into the previous entry's saved state on payment success. All other forward moves go
 * through scope.navigate, and back goes through scope.back.
 */
internal fun NavGraphBuilder.programmeRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    // The custom factory list. Opening a product hands its id to CustomFactoryDetail.createRoute.
    // The orders button opens the factory order list without arguments.
    composable(Screen.CustomFactory.route) {
        CustomFactoryScreen(
            viewModel = viewModel<CustomFactoryViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onOpenProduct = { scope.navigate(Screen.CustomFactoryDetail.createRoute(it)) },
            onOpenOrders = { scope.navigate(Screen.CustomFactoryOrders.route) },
        )
    }
    // productId is declared as a Long argument. The read below falls back to 0L when the arguments
    // bundle is null.
    composable(
        Screen.CustomFactoryDetail.route,
        arguments = listOf(navArgument("productId") { type = NavType.LongType }),
    ) { entry ->
        val productId = entry.arguments?.getLong("productId") ?: 0L
        // The view model key and the factory both carry the product id, so product 42 gets the key
        // custom_factory_detail_42 and a factory built for 42. onRequireLogin goes to the login
        // route through navController directly, not through scope.navigate.
        CustomFactoryDetailScreen(
            viewModel = viewModel<CustomFactoryDetailViewModel>(
                key = "custom_factory_detail_$productId",
                factory = customFactoryDetailViewModelFactory(productId),
            ),
            authRepository = LocalSharedModule.current.authRepository(),
            onBack = scope.back,
            onRequireLogin = { navController.navigate(Screen.Login.route) },
            onOrderCreated = { orderNo ->
                navController.navigate(AppRoutes.customFactoryOrderByNo(orderNo)) {
                    // popUpTo with inclusive = true also removes the detail entry itself. Going
                    // back from the new order-by-number page therefore skips the product detail
                    // page. The target route is built by AppRoutes.customFactoryOrderByNo from the
                    // order number the screen reports.
                    popUpTo(Screen.CustomFactoryDetail.route) { inclusive = true }
                }
            },
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
            onNavigateMaterialPayment = scope.openMaterialTopUp,
        )
    }
    // Order detail opened by numeric id in DETAIL mode. The address, recharge and payment-success
    // callbacks are empty lambdas here. Confirming moves to the confirm route with the id the
    // screen passes.
    composable(
        Screen.CustomFactoryOrder.route,
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val orderId = entry.arguments?.getLong("orderId") ?: 0L
        // Keyed custom_factory_order_<id>. The confirm route keys its view model
        // custom_factory_confirm_<id>, so the same order id does not resolve to one shared key
        // across the two routes.
        CustomFactoryOrderScreen(
            viewModel = viewModel<CustomFactoryOrderViewModel>(
                key = "custom_factory_order_$orderId",
                factory = customFactoryOrderViewModelFactory(orderId),
            ),
            mode = CustomFactoryOrderMode.DETAIL,
            onBack = scope.back,
            onConfirm = { scope.navigate(Screen.CustomFactoryConfirm.createRoute(it)) },
            onSelectAddress = {},
            onNavigateRecharge = {},
            onPaymentSuccess = {},
        )
    }
    // The same order screen, reached through this file's private route pattern by an order number
    // string instead of a numeric id. A missing argument becomes an empty string.
    composable(
        CUSTOM_FACTORY_ORDER_NO_ROUTE,
        arguments = listOf(navArgument("orderNo") { type = NavType.StringType }),
    ) { entry ->
        val orderNo = entry.arguments?.getString("orderNo").orEmpty()
        // The module is read here in composable scope. The viewModel initializer lambda below is
        // not composable, so CompositionLocal.current cannot be read inside it.
        val module = LocalSharedModule.current
        CustomFactoryOrderScreen(
            viewModel = viewModel(key = "custom_factory_order_no_$orderNo") {
                // customFactoryOrderViewModelFactory is called with a Long id elsewhere in this
                // file. This route has only the order number, so it constructs the view model
                // directly from that number and the module's repositories. Some of those
                // repositories come from function calls and some from properties.
                CustomFactoryOrderViewModel(
                    orderNo = orderNo,
                    repository = module.customFactoryRepository(),
                    userRepository = module.userRepository(),
                    walletRepository = module.walletRepository(),
                    integralRepository = module.integralDeductionRepository(),
                    paymentSceneRepository = module.paymentSceneRepository,
                    yikePaymentRepository = module.yikePaymentRepository,
                )
            },
            mode = CustomFactoryOrderMode.DETAIL,
            onBack = scope.back,
            onConfirm = { scope.navigate(Screen.CustomFactoryConfirm.createRoute(it)) },
            onSelectAddress = {},
            onNavigateRecharge = {},
            onPaymentSuccess = {},
        )
    }
    // The confirm step for an order id, shown in CONFIRM mode. It is reached from the detail and
    // order-list routes through CustomFactoryConfirm.createRoute.
    composable(
        Screen.CustomFactoryConfirm.route,
        arguments = listOf(navArgument("orderId") { type = NavType.LongType }),
    ) { entry ->
        val orderId = entry.arguments?.getLong("orderId") ?: 0L
        // Held in a local because the address-selection effect and the screen below both need the
        // same instance.
        val viewModel = viewModel<CustomFactoryOrderViewModel>(
            key = "custom_factory_confirm_$orderId",
            factory = customFactoryOrderViewModelFactory(orderId),
        )
        // Reads selected_address_id from this entry's own saved-state handle. The value stays null
        // until a Long is stored under that key. onSelectAddress below opens the address list with
        // selectMode = true.
        val selectedAddressId = entry.savedStateHandle.get<Long>("selected_address_id")
        // Keyed on the view model and the selected id, so the effect starts again when a different
        // id is read, for example null → 15. The entry's saved-state handle is passed along with
        // both values.
        LaunchedEffect(viewModel, selectedAddressId) {
            CustomFactoryAddressSelection(selectedAddressId, viewModel, entry.savedStateHandle).invoke(this)
        }
        // On payment success, refresh_factory_orders = true is written into the previous
        // back-stack entry's saved state before popBackStack. The order must be kept, because once
        // this entry is popped, previousBackStackEntry no longer points at the screen underneath.
        // The orders route below collects that same key.
        CustomFactoryOrderScreen(
            viewModel = viewModel,
            mode = CustomFactoryOrderMode.CONFIRM,
            onBack = scope.back,
            onConfirm = {},
            onSelectAddress = { scope.navigate(Screen.AddressList.createRoute(selectMode = true)) },
            onNavigateRecharge = { scope.navigate(Screen.Recharge.route) },
            onPaymentSuccess = {
                navController.previousBackStackEntry?.savedStateHandle?.set("refresh_factory_orders", true)
                navController.popBackStack()
            },
        )
    }
    // Factory order list. It listens for the refresh flag that the confirm route writes into this
    // entry's saved state.
    composable(Screen.CustomFactoryOrders.route) { entry ->
        val viewModel = viewModel<FactoryOrderListViewModel>(factory = appViewModelFactory())
        // getStateFlow on the entry's handle defaults to false. It is wrapped in remember(entry)
        // so the same flow is reused across recompositions of this entry. collectAsState turns it
        // into Compose state.
        val refresh = remember(entry) { entry.savedStateHandle.getStateFlow("refresh_factory_orders", false) }.collectAsState()
        // Runs again each time the flag value changes, for example false → true after a payment on
        // the confirm screen. The view model, the entry and the state are handed to
        // sendFactoryRefreshIfRequested.
        LaunchedEffect(refresh.value) { sendFactoryRefreshIfRequested(viewModel, entry, refresh) }
        CustomFactoryOrdersScreen(
            viewModel = viewModel,
            onBack = scope.back,
            onOpenDetail = { scope.navigate(Screen.CustomFactoryOrder.createRoute(it)) },
            onConfirm = { scope.navigate(Screen.CustomFactoryConfirm.createRoute(it)) },
            onGoCustom = { scope.navigate(Screen.CustomFactory.route) },
        )
    }
    // BeiMall home. Each button moves to a sibling BeiMall route or the coupon route through
    // scope.navigate.
    composable(Screen.BeiMall.route) {
        BeiMallScreen(
            viewModel = viewModel<BeiMallViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onOpenDetail = { scope.navigate(Screen.BeiMallDetail.createRoute(it)) },
            onOpenOrders = { scope.navigate(Screen.BeiMallOrder.route) },
            onOpenDeductionRecords = { scope.navigate(Screen.BeiMallDeductionRecords.route) },
            onOpenCoupons = { scope.navigate(Screen.Coupon.route) },
            onOpenTasks = { scope.navigate(Screen.BeiMallTasks.route) },
        )
    }
    composable(
        Screen.BeiMallDetail.route,
        arguments = listOf(navArgument("productId") { type = NavType.LongType }),
    ) { entry ->
        val productId = entry.arguments?.getLong("productId") ?: 0L
        // The detail screen gets an unkeyed BeiMallViewModel from the app factory. The product id
        // goes to the screen itself, not to the view model. Submitting moves to the shared
        // SubmitOrder route with the pre-order number.
        BeiMallDetailScreen(
            viewModel = viewModel<BeiMallViewModel>(factory = appViewModelFactory()),
            productId = productId,
            onBack = scope.back,
            onSubmitOrder = { preOrderNo -> scope.navigate(Screen.SubmitOrder.createRoute(preOrderNo)) },
        )
    }
    composable(Screen.BeiMallOrder.route) {
        // The navigate call carries no order number. The number reaches the order screen only
        // through OrderInitialTypeHolder, so setOrderDetail has to run before scope.navigate.
        BeiMallOrderScreen(
            viewModel = viewModel<BeiMallViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onOpenOrder = { orderNo ->
                OrderInitialTypeHolder.setOrderDetail(orderNo, true)
                scope.navigate(Screen.Order.route)
            },
        )
    }
    composable(Screen.BeiMallDeductionRecords.route) {
        // Read in composable scope for the same reason as the order-by-number route: the viewModel
        // initializer lambda cannot read the CompositionLocal itself.
        val module = LocalSharedModule.current
        BeiMallDeductionRecordsScreen(
            viewModel = viewModel { BeiMallDeductionRecordsViewModel(module.beiMallRepository()) },
            onBack = scope.back,
        )
    }
    composable(Screen.BeiMallTasks.route) {
        // The tasks screen gets scope.navigate as a raw route callback, plus the returnToMain
        // function reference for its shopping action. No view model is built here.
        BeiMallTasksScreen(
            onBack = scope.back,
            onNavigate = scope.navigate,
            onOpenShopping = scope::returnToMain,
            userRepository = LocalSharedModule.current.userRepository(),
        )
    }
    composable(Screen.Ranking.route) {
        // A tapped ranking entry opens that user's personal page by its uid.
        RankingScreen(
            viewModel = viewModel<RankingViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onUserClick = { scope.navigate(Screen.UserPersonal.createRoute(it.uid)) },
        )
    }
    composable(Screen.Membership.route) {
        // The membership and renew routes show the same screen with the same callbacks. The renew
        // route differs only by openRenew = true. Each route builds its own view model from the
        // app factory.
        MembershipScreen(
            viewModel = viewModel<MembershipViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onNavigate = scope.navigate,
            onOpenShopping = scope::returnToMain,
        )
    }
    composable(Screen.MembershipRenew.route) {
        MembershipScreen(
            viewModel = viewModel<MembershipViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onNavigate = scope.navigate,
            onOpenShopping = scope::returnToMain,
            openRenew = true,
        )
    }
    // Join-us programmes: the recommender, purchasing agent, merchant settle-in and talent pages.
    composable(Screen.Recommender.route) {
        RecommenderScreen(viewModel = viewModel<RecommenderViewModel>(factory = appViewModelFactory()), onBack = scope.back)
    }
    composable(Screen.Purchasing.route) {
        PurchasingScreen(viewModel = viewModel<PurchasingViewModel>(factory = appViewModelFactory()), onBack = scope.back)
    }
    composable(Screen.MerchantSettle.route) {
        // Merchant settle-in and talent apply both send the user to identity verification when the
        // screen asks for real-name status.
        MerchantSettleScreen(
            viewModel = viewModel<MerchantSettleViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
        )
    }
    composable(Screen.TalentApply.route) {
        // Besides verification, the talent page can open the live list route.
        TalentApplyScreen(
            viewModel = viewModel<TalentApplyViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
            onOpenLive = { scope.navigate(Screen.LiveList.route) },
        )
    }
}

/*
 * Routes of the metal operations: store gold (postal and no-logistics deposit), its order list and
 * inspection report, metal exchange (reservation and pickup checkout) with its records, transfer
 * and sell. Each route builds its view model (the factory, or the shared module where the
 * factory doesn't know it) and passes the screen's callbacks on to the other routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.feature.message.CustomerPickupRecordsRoute
import com.garderex.userapp.feature.wallet.MaterialOperationsViewModel
import com.garderex.userapp.feature.wallet.MetalExchangeRoute
import com.garderex.userapp.feature.wallet.PickupCheckoutViewModel
import com.garderex.userapp.feature.wallet.PostalDepositOrderNavHolder
import com.garderex.userapp.feature.wallet.SellMetalRoute
import com.garderex.userapp.feature.wallet.StoreGoldOrderScreen
import com.garderex.userapp.feature.wallet.StoreGoldOrderViewModel
import com.garderex.userapp.feature.wallet.StoreGoldReportScreen
import com.garderex.userapp.feature.wallet.StoreGoldReportViewModel
import com.garderex.userapp.feature.wallet.StoreGoldScreen
import com.garderex.userapp.feature.wallet.StoreGoldViewModel
import com.garderex.userapp.feature.wallet.TransferGoldRoute
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory

/**
 * Registers seven destinations. The inspection report takes its order through
 * PostalDepositOrderNavHolder, not through the route. So every way into it fills the holder before
 * navigating: the mail order list here, and the order center's store-gold report callback.
 */
internal fun NavGraphBuilder.metalRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.StoreGold.route) {
        StoreGoldScreen(
            viewModel = viewModel<StoreGoldViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onMailOrders = { navController.navigate(Screen.StoreGoldOrder.route) },
            onStockRecords = { navController.navigate(Screen.StockRecords.route) },
        )
    }
    // The chosen order is put in the holder before the report is pushed, because the report page
    // reads its order only from the holder.
    composable(Screen.StoreGoldOrder.route) {
        StoreGoldOrderScreen(
            viewModel = viewModel<StoreGoldOrderViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onNavigateToReport = { order ->
                PostalDepositOrderNavHolder.set(order)
                navController.navigate(Screen.StoreGoldReport.route)
            },
        )
    }
    // remember keeps the consumed order across recompositions, so the one-time read is not
    // repeated and lost on the next frame. With no order, scope.back() is called and .let { }
    // turns its result into the Unit that return@composable needs, so nothing is drawn.
    composable(Screen.StoreGoldReport.route) {
        val module = LocalSharedModule.current
        // The order comes through the holder once; a recreated page without one goes back.
        val order = remember { PostalDepositOrderNavHolder.consume() } ?: return@composable scope.back().let { }
        // The view model key carries the order number, so a report for another order gets its own
        // view model. AlipayPayment is remembered, so one instance serves the page across
        // recompositions. Going to the order list just pops this page.
        StoreGoldReportScreen(
            viewModel = viewModel(key = "store_gold_report_${order.orderNo}") {
                StoreGoldReportViewModel(order, module.depositRepository(), module.userRepository())
            },
            alipayPayment = remember { AlipayPayment() },
            onBack = scope.back,
            onNavigateToOrderList = { navController.popBackStack() },
        )
    }
    // Exchange uses two view models, the material operations one and the pickup checkout one, each
    // scoped to this entry. Recharge and real-name verification are pushed on top of it.
    composable(Screen.MetalExchange.route) {
        MetalExchangeRoute(
            viewModel = materialOperationsViewModel(),
            pickupViewModel = pickupCheckoutViewModel(),
            alipayPayment = remember { AlipayPayment() },
            onBack = scope.back,
            onNavigateRecharge = { navController.navigate(Screen.Recharge.route) },
            onRequireRealName = { navController.navigate(Screen.IdentityVerification.route) },
        )
    }
    // This destination uses a raw route string with an optional tab query. The records open on
    // reservations only when tab is exactly "reservations"; ?tab=pickup, no tab or a null tab all
    // give false. Its pickup view model belongs to this entry and is not the one on the exchange
    // page.
    composable(
        AppRoutes.METAL_EXCHANGE_LIST + "?tab={tab}",
        arguments = listOf(navArgument("tab") { nullable = true; defaultValue = null }),
    ) { entry ->
        CustomerPickupRecordsRoute(
            viewModel = pickupCheckoutViewModel(),
            reservations = entry.arguments?.getString("tab") == "reservations",
            alipayPayment = remember { AlipayPayment() },
            onBack = scope.back,
            onRecharge = { navController.navigate(Screen.Recharge.route) },
        )
    }
    // Transfer and sell each call materialOperationsViewModel() from their own entry, so each gets
    // a new instance rather than the exchange page's one.
    composable(Screen.TransferGold.route) {
        TransferGoldRoute(viewModel = materialOperationsViewModel(), onBack = scope.back)
    }
    composable(Screen.SellMetal.route) {
        SellMetalRoute(viewModel = materialOperationsViewModel(), onBack = scope.back)
    }
}

// The factory knows neither of these two; both are built from the shared module's getters.
@Composable
private fun materialOperationsViewModel(): MaterialOperationsViewModel {
    // The module is read here, during composition, because the viewModel initializer is a plain
    // lambda that cannot read a CompositionLocal; the lambda captures the module instead.
    val module = LocalSharedModule.current
    // The initializer runs only when the current entry holds no view model of this class yet, so
    // the seven getters are called once per entry and not on each recomposition.
    return viewModel {
        MaterialOperationsViewModel(
            module.walletRepository(), module.userRepository(), module.goldPriceRepository, module.withdrawRepository(),
            module.miniProgramConfigApi(), module.eSignRepository(), module.settingsRepository(),
        )
    }
}

@Composable
private fun pickupCheckoutViewModel(): PickupCheckoutViewModel {
    // The module is captured during composition in the same way. The ten dependencies are fetched
    // only when this entry has no PickupCheckoutViewModel yet.
    val module = LocalSharedModule.current
    return viewModel {
        PickupCheckoutViewModel(
            withdrawRepository = module.withdrawRepository(),
            userRepository = module.userRepository(),
            walletRepository = module.walletRepository(),
            orderRepository = module.orderRepository(),
            paymentSceneRepository = module.paymentSceneRepository,
            yikePaymentRepository = module.yikePaymentRepository,
            miniProgramConfigApi = module.miniProgramConfigApi(),
            integralDeductionRepository = module.integralDeductionRepository(),
            settingsRepository = module.settingsRepository(),
            checkoutShippingApi = module.checkoutShippingApi,
        )
    }
}

/*
 * Routes of the gold-bar area: the gold-bar list (real-time price purchase). It opens the gold-bar
 * cart, a bar's detail and the pay-order page of a bought-now order.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.garderex.userapp.feature.goldbarlist.GoldBarListScreen
import com.garderex.userapp.feature.goldbarlist.GoldBarListViewModel
import com.garderex.userapp.ui.vm.appViewModelFactory

internal fun NavGraphBuilder.goldBarRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.GoldBarList.route) {
        GoldBarListScreen(
            viewModel = viewModel<GoldBarListViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onOpenCart = { scope.navigate(Screen.Cart.createRoute(goldBar = true)) },
            onDetail = { scope.navigate(Screen.GoldBarDetail.createRoute(it)) },
            onBuyNow = { orderNo -> navController.navigate(Screen.GoldBarPayOrder.createRoute(orderNo)) },
            onRequireLogin = { navController.navigate(Screen.Login.route) },
        )
    }
}

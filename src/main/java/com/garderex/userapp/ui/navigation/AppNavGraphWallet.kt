/*
 * Routes of the wallet area: the metal withdraw page and the lock-price payment (voucher) page.
 * Each route reads its arguments, builds its view model and passes the screen's callbacks on to
 * the other routes through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.feature.voucher.VoucherScreen
import com.garderex.userapp.feature.voucher.VoucherViewModel
import com.garderex.userapp.feature.withdraw.WithdrawScreen
import com.garderex.userapp.feature.withdraw.WithdrawViewModel
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.voucherViewModelFactory

internal fun NavGraphBuilder.walletRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.Withdraw.route) {
        WithdrawScreen(
            viewModel = viewModel<WithdrawViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
        )
    }
    composable(
        Screen.Voucher.route,
        arguments = listOf(
            navArgument("lockOrderNo") { type = NavType.StringType },
            navArgument("metalType") { type = NavType.IntType },
            navArgument("price") { type = NavType.StringType },
            navArgument("expireAtMs") { type = NavType.LongType },
            navArgument("fromTopUp") { type = NavType.IntType },
        ),
    ) { entry ->
        val args = entry.arguments
        val lockOrderNo = args?.getString("lockOrderNo").orEmpty()
        val factory = voucherViewModelFactory(
            lockOrderNo = lockOrderNo,
            metalType = args?.getInt("metalType") ?: 1,
            priceYuan = args?.getString("price").orEmpty(),
            expireAtMs = args?.getLong("expireAtMs") ?: 0L,
            fromMaterialTopUp = args?.getInt("fromTopUp") == 1,
        )
        VoucherScreen(
            viewModel = viewModel<VoucherViewModel>(key = "voucher_$lockOrderNo", factory = factory),
            onBack = scope.back,
            onSubmitted = { scope.back() },
            onOrderList = {
                navController.navigate(Screen.LockPrice.route) {
                    popUpTo(Screen.Voucher.route) { inclusive = true }
                }
            },
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
        )
    }
}

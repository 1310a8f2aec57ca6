/*
 * Routes of the wallet area: the vault, recharge, market board, lock price, the cash withdraw
 * page, the lock-price payment (voucher) page, the balance and stock records, auto sell, price
 * alerts and the abacus.
 * Each route reads its arguments, builds its view model and passes the screen's callbacks on to
 * the other routes through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.domain.model.WalletRecordTab
import com.garderex.userapp.feature.abacus.AbacusScreen
import com.garderex.userapp.feature.abacus.AbacusViewModel
import com.garderex.userapp.feature.autosell.AutoSellScreen
import com.garderex.userapp.feature.autosell.AutoSellViewModel
import com.garderex.userapp.feature.autotrade.AutoTradeScreen
import com.garderex.userapp.feature.autotrade.AutoTradeViewModel
import com.garderex.userapp.feature.goldboard.GoldBoardScreen
import com.garderex.userapp.feature.goldboard.GoldBoardViewModel
import com.garderex.userapp.feature.lockprice.LockPriceScreen
import com.garderex.userapp.feature.lockprice.LockPriceViewModel
import com.garderex.userapp.feature.voucher.VoucherScreen
import com.garderex.userapp.feature.voucher.VoucherViewModel
import com.garderex.userapp.feature.wallet.RechargeScreen
import com.garderex.userapp.feature.wallet.RechargeViewModel
import com.garderex.userapp.feature.wallet.VaultScreen
import com.garderex.userapp.feature.wallet.WalletRecordsScreen
import com.garderex.userapp.feature.wallet.WalletRecordsViewModel
import com.garderex.userapp.feature.wallet.WalletScreen
import com.garderex.userapp.feature.wallet.WalletViewModel
import com.garderex.userapp.navigation.AppRoutes
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.ui.vm.voucherViewModelFactory

/**
 * Registers the wallet area's destinations on the builder; navController is used directly only
 * where a route must leave the back stack behind it, and every other move goes through
 * scope.navigate or scope.back.
 */
internal fun NavGraphBuilder.walletRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    // Each button of the vault opens its own route through scope.navigate; the records button
    // builds the records route with no tab, so that screen receives a null tab argument.
    composable(Screen.Vault.route) {
        VaultScreen(
            viewModel = viewModel<WalletViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onRecharge = { scope.navigate(Screen.Recharge.route) },
            onWithdraw = { scope.navigate(Screen.Withdraw.route) },
            onRecords = { scope.navigate(Screen.WalletRecords.createRoute()) },
            onStockRecords = { scope.navigate(Screen.StockRecords.route) },
            onStoreGold = { scope.navigate(Screen.StoreGold.route) },
            onSell = { scope.navigate(Screen.SellMetal.route) },
            onWithdrawMetal = { scope.navigate(Screen.MetalExchange.route) },
            onProcess = { scope.navigate(Screen.CustomFactory.route) },
            onTransferGold = { scope.navigate(Screen.TransferGold.route) },
        )
    }
    composable(Screen.Recharge.route) {
        // remember keeps one AlipayPayment for this back stack entry across recompositions instead
        // of creating a new one on each recomposition.
        RechargeScreen(
            viewModel = viewModel<RechargeViewModel>(factory = appViewModelFactory()),
            alipayPayment = remember { AlipayPayment() },
            onBack = scope.back,
            onRechargeCompleted = {
                navController.navigate(Screen.WalletRecords.createRoute(WalletRecordTab.RECHARGE)) {
                    // Dropping Recharge together with everything above it means Back from the
                    // recharge records returns to the page under Recharge, not to the finished
                    // recharge form; this call goes to navController itself, so no login gate of
                    // scope applies.
                    popUpTo(Screen.Recharge.route) { inclusive = true }
                }
            },
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
        )
    }
    composable(Screen.GoldBoard.route) {
        GoldBoardScreen(
            viewModel = viewModel<GoldBoardViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onBuy = { scope.navigate(Screen.GoldBarList.route) },
            onRecycle = { scope.navigate(Screen.SellMetal.route) },
            onCustomerService = { scope.navigate(Screen.CustomerService.route) },
        )
    }
    composable(Screen.LockPrice.route) {
        LockPriceScreen(
            viewModel = viewModel<LockPriceViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
        )
    }
    // The vault's 提现 takes the cash balance to a bank card or Alipay account (WalletScreen).
    composable(Screen.Withdraw.route) {
        // This is a separate back stack entry from the vault's, so this WalletViewModel is its own
        // instance, not the vault's.
        WalletScreen(
            viewModel = viewModel<WalletViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onAddAccount = { scope.navigate(Screen.CardEditor.createRoute()) },
            onNavigateToVerify = { scope.navigate(Screen.IdentityVerification.route) },
            onWithdrawSuccess = {
                navController.navigate(Screen.WalletRecords.createRoute(WalletRecordTab.WITHDRAW)) {
                    // Same pattern as recharge: a successful withdrawal lands on the records'
                    // withdraw tab, with the withdraw form popped.
                    popUpTo(Screen.Withdraw.route) { inclusive = true }
                }
            },
        )
    }
    // The five arguments come typed from the route; fromTopUp is an Int flag rather than a
    // Boolean.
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
        // A missing order number becomes the empty string, which also ends up in the view model
        // key below.
        val lockOrderNo = args?.getString("lockOrderNo").orEmpty()
        // The defaults apply only when the whole bundle is null: metalType 1, expireAtMs 0, and
        // fromMaterialTopUp false, since only a fromTopUp of exactly 1 sets it; for example,
        // fromTopUp=0 and fromTopUp=2 both give false.
        val factory = voucherViewModelFactory(
            lockOrderNo = lockOrderNo,
            metalType = args?.getInt("metalType") ?: 1,
            priceYuan = args?.getString("price").orEmpty(),
            expireAtMs = args?.getLong("expireAtMs") ?: 0L,
            fromMaterialTopUp = args?.getInt("fromTopUp") == 1,
        )
        // The key ties the view model to the order number, so the model created with this order's
        // factory is the one the store hands back for it; onSubmitted just goes back, while
        // onOrderList replaces the voucher page with the lock-price list.
        VoucherScreen(
            viewModel = viewModel<VoucherViewModel>(key = "voucher_$lockOrderNo", factory = factory),
            onBack = scope.back,
            onSubmitted = { scope.back() },
            onOrderList = {
                navController.navigate(Screen.LockPrice.route) {
                    // Popping Voucher inclusive leaves no way back to the paid voucher from the
                    // lock-price list.
                    popUpTo(Screen.Voucher.route) { inclusive = true }
                }
            },
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
        )
    }
    // tab is nullable because the vault opens this route without one; parseWalletRecordTab turns
    // the string, or null, into the initial tab.
    composable(
        Screen.WalletRecords.route,
        arguments = listOf(navArgument("tab") { type = NavType.StringType; nullable = true }),
    ) { entry ->
        WalletRecordsScreen(
            viewModel = viewModel<WalletRecordsViewModel>(factory = appViewModelFactory()),
            stockMode = false,
            initialTab = AppRoutes.parseWalletRecordTab(entry.arguments?.getString("tab")),
            onBack = scope.back,
        )
    }
    // The same records screen in stock mode, with no route arguments and so no initial tab given.
    composable(Screen.StockRecords.route) {
        WalletRecordsScreen(
            viewModel = viewModel<WalletRecordsViewModel>(factory = appViewModelFactory()),
            stockMode = true,
            onBack = scope.back,
        )
    }
    // The remaining routes take no arguments and only give their screen a view model and the
    // shared back action.
    composable(Screen.AutoSell.route) {
        AutoSellScreen(
            viewModel = viewModel<AutoSellViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
        )
    }
    composable(Screen.AutoTrade.route) {
        AutoTradeScreen(
            viewModel = viewModel<AutoTradeViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
        )
    }
    composable(Screen.Abacus.route) {
        AbacusScreen(
            viewModel = viewModel<AbacusViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
        )
    }
}

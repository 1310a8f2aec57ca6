/*
 * Routes of the main screen and the shopping area: main, merchant stores, and the product,
 * review, search and cart destinations as their screens join the build. Each route reads its
 * arguments, builds its view model and passes the screen's callbacks on to the other routes
 * through the graph scope, which gates login-only routes.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.home.BrandScreen
import com.garderex.userapp.feature.home.MerchantStoreScreen
import com.garderex.userapp.feature.home.MerchantStoreViewModel
import com.garderex.userapp.feature.main.MainScreen

internal fun NavGraphBuilder.homeRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.Main.route) {
        val status by scope.status
        val session by scope.currentSession
        MainScreen(
            isAuthenticated = status == SessionStatus.Authenticated,
            accountUserId = session?.userId,
            onNavigate = scope.navigate,
            onRequireLogin = { navController.navigate(Screen.Login.route) },
            onReady = scope::primaryScreenReady,
        )
    }
    composable(Screen.Brand.route) {
        BrandScreen(
            repository = LocalSharedModule.current.homeRepository(),
            onBack = scope.back,
            onBrandClick = { merchantId -> scope.navigate(Screen.MerchantStore.createRoute(merchantId)) },
        )
    }
    composable(
        Screen.MerchantStore.route,
        arguments = listOf(navArgument("merchantId") { type = NavType.LongType }),
    ) { entry ->
        val merchantId = entry.arguments?.getLong("merchantId") ?: 0L
        val module = LocalSharedModule.current
        MerchantStoreScreen(
            viewModel = viewModel(key = "merchant_$merchantId") { MerchantStoreViewModel(merchantId, module.homeRepository()) },
            merchantId = merchantId,
            onBack = scope.back,
            onProductClick = { id -> scope.navigate(Screen.ProductDetail.createRoute(id)) },
            onSearch = { scope.navigate(Screen.ProductList.route) },
            onMerchantChat = { userId, name, avatar -> scope.navigate(Screen.PrivateChat.createRoute(userId, name, avatar)) },
        )
    }
}

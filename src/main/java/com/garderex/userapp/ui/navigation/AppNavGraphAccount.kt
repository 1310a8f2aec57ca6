/*
 * Routes of the account area: login (after which the route that sent the user there opens) and
 * the session-expired page. The profile, settings, address, bank card, identity, web and tool
 * destinations join here as their screens join the build.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.ui.CommonStatusPage
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.domain.usecase.LoginUseCase
import com.garderex.userapp.feature.auth.LoginScreen
import com.garderex.userapp.feature.auth.LoginViewModel

internal fun NavGraphBuilder.accountRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.Login.route) {
        val module = LocalSharedModule.current
        LoginScreen(
            viewModel = viewModel {
                LoginViewModel(LoginUseCase(module.authRepository()), module.authRepository(), module.settingsRepository())
            },
            onBack = { if (!navController.popBackStack()) scope.returnToMain() },
            onLoginSuccess = scope::completeLogin,
            onOpenPrivacy = { navController.navigate(Screen.PrivacyPolicy.route) },
        )
    }
    composable(Screen.SessionExpired.route) {
        CommonStatusPage(
            type = CommonStatusType.SESSION_EXPIRED,
            onBack = scope::returnToMain,
            onAction = {
                navController.navigate(Screen.Login.route) {
                    popUpTo(Screen.SessionExpired.route) { inclusive = true }
                }
            },
            actionLabel = "重新登录",
        )
    }
}

/*
 * Routes of the account area: login (after which the route that sent the user there opens), the
 * session-expired page, settings with its password, customer-service, privacy and about pages,
 * the profile and address pages (the address list in select mode hands the picked address back to
 * the checkout page under its selected_address_* keys), identity, the embedded web page and the
 * tool pages whose screens are in the build.
 */
package com.garderex.userapp.ui.navigation

import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.ui.CommonStatusPage
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.domain.usecase.LoginUseCase
import com.garderex.userapp.feature.auth.LoginScreen
import com.garderex.userapp.feature.auth.LoginViewModel
import com.garderex.userapp.core.platform.ImagePicker
import com.garderex.userapp.feature.joinus.JoinUsScreen
import com.garderex.userapp.feature.mine.AboutScreen
import com.garderex.userapp.feature.mine.BankCardEditorScreen
import com.garderex.userapp.feature.mine.BankCardManageScreen
import com.garderex.userapp.feature.mine.BankCardViewModel
import com.garderex.userapp.feature.mine.BlockedUsersScreen
import com.garderex.userapp.feature.mine.BlockedUsersViewModel
import com.garderex.userapp.feature.mine.FansTab
import com.garderex.userapp.feature.mine.UserFansListScreen
import com.garderex.userapp.feature.mine.UserFansListViewModel
import com.garderex.userapp.feature.profile.IdentityVerificationScreen
import com.garderex.userapp.feature.profile.AddressListScreen
import com.garderex.userapp.feature.profile.ProfileScreen
import com.garderex.userapp.feature.profile.ProfileViewModel
import com.garderex.userapp.ui.vm.appViewModelFactory
import com.garderex.userapp.feature.profile.IdentityVerificationViewModel
import com.garderex.userapp.feature.mine.ChangePasswordScreen
import com.garderex.userapp.feature.mine.DecimalPrecisionTestScreen
import com.garderex.userapp.feature.mine.IconCatalogScreen
import com.garderex.userapp.feature.mine.UiAdaptationTestScreen
import com.garderex.userapp.feature.mine.CapabilityTestScreen
import com.garderex.userapp.feature.mine.CapabilityTestViewModel
import com.garderex.userapp.feature.mine.InternalDebugScreen
import com.garderex.userapp.feature.mine.PerformanceDiagnosticsScreen
import com.garderex.userapp.feature.mine.PerformanceDiagnosticsViewModel
import com.garderex.userapp.feature.mine.PlatformCapabilityTestActions
import com.garderex.userapp.feature.web.EmbeddedWebScreen
import com.garderex.userapp.feature.mine.CustomerServiceScreen
import com.garderex.userapp.feature.mine.PrivacyPolicyScreen
import com.garderex.userapp.feature.mine.SettingItem
import com.garderex.userapp.feature.mine.SettingsAccountViewModel
import com.garderex.userapp.feature.mine.SettingsScreen
import kotlinx.coroutines.launch

/**
 * Registers the account-area destinations on the NavHost builder. Most view models are built
 * inside viewModel { }, so each one is created once per back-stack entry and reused across
 * recompositions. Two destinations therefore never share an instance, even when they use the same
 * class.
 */
internal fun NavGraphBuilder.accountRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(Screen.Login.route) {
        val module = LocalSharedModule.current
        // popBackStack returns false when login is the only entry, for example when it was opened
        // on its own. In that case back goes to the main screen instead of leaving the graph
        // empty. completeLogin then opens the route that sent the user to log in.
        LoginScreen(
            viewModel = viewModel {
                // The factory lambda runs only when this entry has no LoginViewModel yet. module
                // is read during composition and captured by the lambda.
                LoginViewModel(LoginUseCase(module.authRepository()), module.authRepository(), module.settingsRepository())
            },
            onBack = { if (!navController.popBackStack()) scope.returnToMain() },
            onLoginSuccess = scope::completeLogin,
            onOpenPrivacy = { navController.navigate(Screen.PrivacyPolicy.route) },
        )
    }
    // Back from the expired page goes to the main screen, and the action button opens login.
    composable(Screen.SessionExpired.route) {
        CommonStatusPage(
            type = CommonStatusType.SESSION_EXPIRED,
            onBack = scope::returnToMain,
            onAction = {
                navController.navigate(Screen.Login.route) {
                    // The expired page is removed from the stack as login opens, so pressing back
                    // on login does not land on it again.
                    popUpTo(Screen.SessionExpired.route) { inclusive = true }
                }
            },
            actionLabel = "重新登录",
        )
    }
    composable(Screen.Profile.route) {
        ProfileScreen(viewModel = viewModel<ProfileViewModel>(factory = appViewModelFactory()), onBack = scope.back)
    }
    // selectMode defaults to false. The settings entry builds the route with createRoute() and no
    // argument, so it opens a plain, editable list.
    composable(
        Screen.AddressList.route,
        arguments = listOf(navArgument("selectMode") { type = NavType.BoolType; defaultValue = false }),
    ) { entry ->
        val selectMode = entry.arguments?.getBoolean("selectMode") ?: false
        AddressListScreen(
            viewModel = viewModel<ProfileViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onSelect = { address ->
                // In select mode the picked address goes back to the checkout page that opened the list
                // under the keys its address selection reads.
                if (selectMode) {
                    // The address fields are written into the opener's saved state before the pop,
                    // so the checkout page finds them when it resumes. With no previous entry
                    // nothing is written, but the list is still popped.
                    navController.previousBackStackEntry?.savedStateHandle?.apply {
                        set("selected_address_id", address.id)
                        set("selected_address_recipient", address.recipient)
                        set("selected_address_phone", address.phone)
                        set("selected_address_region", address.region)
                        set("selected_address_detail", address.detail)
                        set("selected_address_default", address.isDefault)
                    }
                    navController.popBackStack()
                }
            },
            selectMode = selectMode,
        )
    }
    composable(Screen.Settings.route) {
        val module = LocalSharedModule.current
        // This coroutine scope belongs to the settings composition, so a logout still suspended
        // when the page leaves composition is cancelled.
        val coroutineScope = rememberCoroutineScope()
        // This screen and the password and customer-service pages each build their own
        // SettingsAccountViewModel, because each back-stack entry owns separate instances.
        SettingsScreen(
            viewModel = viewModel {
                SettingsAccountViewModel(module.settingsRepository(), module.userRepository(), module.authRepository())
            },
            // The version label opens the internal debug page in builds that may switch servers (not prod).
            versionEntryEnabled = ApiConfig.runtimeSwitchAllowed.collectAsState().value,
            onBack = scope.back,
            onVersionClick = { scope.navigate(Screen.InternalDebug.route) },
            onItemClick = { item ->
                when (item) {
                    // Every item opens its page through scope.navigate, so its login check
                    // applies. By contrast, the login page opens the privacy page with
                    // navController.navigate and skips that check.
                    SettingItem.SERVICE -> scope.navigate(Screen.CustomerService.route)
                    SettingItem.PASSWORD -> scope.navigate(Screen.ChangePassword.route)
                    SettingItem.CARD -> scope.navigate(Screen.CardManage.route)
                    // createRoute() with no argument leaves selectMode false, so picking an
                    // address here does not write anything back.
                    SettingItem.ADDRESS -> scope.navigate(Screen.AddressList.createRoute())
                    SettingItem.BLOCKED_USERS -> scope.navigate(Screen.BlockedUsers.route)
                    SettingItem.PRIVACY -> scope.navigate(Screen.PrivacyPolicy.route)
                    SettingItem.ABOUT -> scope.navigate(Screen.About.route)
                    // The settings page opens the cancellation dialog itself.
                    SettingItem.CANCEL_ACCOUNT -> Unit
                }
            },
            onLogout = { coroutineScope.launch { scope.logout() } },
            // The view model has already signed out; this only leaves the signed-in screens.
            onAccountCancelled = scope::returnToMain,
        )
    }
    composable(Screen.ChangePassword.route) {
        val module = LocalSharedModule.current
        ChangePasswordScreen(
            viewModel = viewModel {
                SettingsAccountViewModel(module.settingsRepository(), module.userRepository(), module.authRepository())
            },
            onBack = scope.back,
        )
    }
    // The chosen team's code and name go into the chat route, where the chat page is opened for
    // that team.
    composable(Screen.CustomerService.route) {
        val module = LocalSharedModule.current
        CustomerServiceScreen(
            viewModel = viewModel {
                SettingsAccountViewModel(module.settingsRepository(), module.userRepository(), module.authRepository())
            },
            onBack = scope.back,
            onTeamClick = { team -> scope.navigate(Screen.CustomerChat.createRoute(team.code, team.name)) },
        )
    }
    composable(Screen.PrivacyPolicy.route) {
        PrivacyPolicyScreen(onBack = scope.back)
    }
    composable(Screen.About.route) {
        AboutScreen(onBack = scope.back)
    }
    composable(Screen.BlockedUsers.route) {
        val module = LocalSharedModule.current
        BlockedUsersScreen(
            viewModel = viewModel { BlockedUsersViewModel(module.authRepository(), module.contentSafetyRepository()) },
            onBack = scope.back,
        )
    }
    // The tab argument is an index into FansTab.entries. An index outside the range, for example 7
    // or -1, falls back to FOLLOWING instead of throwing.
    composable(
        Screen.UserFansList.route,
        arguments = listOf(navArgument("tab") { type = NavType.IntType; defaultValue = 0 }),
    ) { entry ->
        val module = LocalSharedModule.current
        UserFansListScreen(
            viewModel = viewModel { UserFansListViewModel(module.articleRepository(), module.userRepository()) },
            initialTab = FansTab.entries.getOrElse(entry.arguments?.getInt("tab") ?: 0) { FansTab.FOLLOWING },
            onBack = scope.back,
            onUserClick = { scope.navigate(Screen.UserPersonal.createRoute(it)) },
        )
    }
    composable(Screen.IdentityVerification.route) {
        val module = LocalSharedModule.current
        IdentityVerificationScreen(
            viewModel = viewModel {
                // A new ImagePicker is created only when this entry's view model is first built.
                IdentityVerificationViewModel(module.identityVerificationRepository(), module.userRepository(), ImagePicker())
            },
            onBack = scope.back,
        )
    }
    // Every JoinUs action goes through scope.navigate. The consult action reuses the
    // customer-service page rather than a page of its own.
    composable(Screen.JoinUs.route) {
        JoinUsScreen(
            onBack = scope.back,
            onOpenRecommender = { scope.navigate(Screen.Recommender.route) },
            onOpenMerchantSettle = { scope.navigate(Screen.MerchantSettle.route) },
            onOpenPurchasing = { scope.navigate(Screen.Purchasing.route) },
            onOpenTalentApply = { scope.navigate(Screen.TalentApply.route) },
            onConsult = { scope.navigate(Screen.CustomerService.route) },
        )
    }
    // A missing title or url arrives as an empty string. When the web page is the only entry, back
    // falls through to the main screen, as it does on login.
    composable(
        Screen.WebCenter.route,
        arguments = listOf(
            navArgument("title") { type = NavType.StringType; defaultValue = "" },
            navArgument("url") { type = NavType.StringType; defaultValue = "" },
            navArgument("fromBanner") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry ->
        EmbeddedWebScreen(
            title = entry.arguments?.getString("title").orEmpty(),
            url = entry.arguments?.getString("url").orEmpty(),
            onBack = { if (!navController.popBackStack()) scope.returnToMain() },
            onReturnHome = scope::returnToMain,
        )
    }
    composable(Screen.DecimalPrecisionTest.route) {
        DecimalPrecisionTestScreen(onBack = scope.back)
    }
    composable(Screen.IconCatalog.route) {
        IconCatalogScreen(onBack = scope.back)
    }
    composable(Screen.UiAdaptationTest.route) {
        UiAdaptationTestScreen(onBack = scope.back)
    }
    // The debug page gets the whole shared module, and any route it opens goes through
    // scope.navigate.
    composable(Screen.InternalDebug.route) {
        InternalDebugScreen(module = LocalSharedModule.current, onBack = scope.back, onOpen = { scope.navigate(it) })
    }
    composable(Screen.PerformanceDiagnostics.route) {
        val module = LocalSharedModule.current
        PerformanceDiagnosticsScreen(
            viewModel = viewModel { PerformanceDiagnosticsViewModel(module.fileCache, module.keyValueStorage) },
            onBack = scope.back,
        )
    }
    // The upload is passed as a function reference to the module, so the view model calls it
    // without holding the module.
    composable(Screen.CapabilityTest.route) {
        val module = LocalSharedModule.current
        CapabilityTestScreen(
            viewModel = viewModel { CapabilityTestViewModel(PlatformCapabilityTestActions(), module::uploadUserAvatar) },
            onBack = scope.back,
        )
    }
    // Bank cards: the list reloads when it comes back into view, so a card saved in the editor
    // stands there. An accountId of 0 opens the editor to add a card.
    composable(Screen.CardManage.route) {
        // Adding calls createRoute() with no id, and editing passes the card's accountId. Both
        // land on the CardEditor destination below.
        BankCardManageScreen(
            viewModel = viewModel<BankCardViewModel>(factory = appViewModelFactory()),
            onBack = scope.back,
            onAdd = { scope.navigate(Screen.CardEditor.createRoute()) },
            onEdit = { accountId -> scope.navigate(Screen.CardEditor.createRoute(accountId)) },
        )
    }
    // accountId defaults to 0L, and takeIf maps 0 or any negative value to null. So createRoute()
    // gives 0, then null, which opens add mode, while an id of 42 edits card 42. Saving simply
    // pops back to the list.
    composable(
        Screen.CardEditor.route,
        arguments = listOf(navArgument("accountId") { type = NavType.LongType; defaultValue = 0L }),
    ) { entry ->
        BankCardEditorScreen(
            viewModel = viewModel<BankCardViewModel>(factory = appViewModelFactory()),
            accountId = entry.arguments?.getLong("accountId")?.takeIf { it > 0L },
            onBack = scope.back,
            onSaved = scope.back,
        )
    }
}

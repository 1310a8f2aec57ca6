/*
 * Routes of the live area: the live room (its room id, expected session and share code come from
 * the route). Its product, cart, order, top-up, identity, anchor and customer-service callbacks
 * open the other areas' routes. The live list opens rooms, anchors and the other shop channels; a
 * user's live activity page (its user id and whether it is the viewer's own come from the route)
 * opens past rooms.
 */
package com.garderex.userapp.ui.navigation

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.core.di.LocalSharedModule
import com.garderex.userapp.feature.live.LiveActivityScreen
import com.garderex.userapp.feature.live.LiveActivityViewModel
import com.garderex.userapp.feature.live.LiveListScreen
import com.garderex.userapp.feature.live.LiveListViewModel
import com.garderex.userapp.feature.main.MainLandingHolder
import com.garderex.userapp.feature.main.MainLandingRequest
import com.garderex.userapp.ui.live.LiveRoomScreen
import com.garderex.userapp.ui.vm.appViewModelFactory

/**
 * Registers three destinations: the live list, a user's live activity page and the live room. The
 * list and the activity page both lead into the live room route, the list with only a room id and
 * the activity page with a room id and a session id.
 */
internal fun NavGraphBuilder.liveRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    // The list's view model comes from the app factory and lives as long as this back stack entry.
    // Switching to the shop writes the SHOPPING landing request before returnToMain runs, so the
    // request is already set when main is shown again. The other channels are pushed on top of the
    // list.
    composable(Screen.LiveList.route) {
        LiveListScreen(
            viewModel = viewModel<LiveListViewModel>(factory = appViewModelFactory()),
            onRoomClick = { roomId -> navController.navigate(Screen.LiveRoom.createRoute(roomId)) },
            onBack = scope.back,
            onAnchorClick = { userId -> navController.navigate(Screen.UserPersonal.createRoute(userId)) },
            onSwitchShop = {
                MainLandingHolder.set(MainLandingRequest.SHOPPING)
                scope.returnToMain()
            },
            onSwitchFlashSale = { navController.navigate(Screen.FlashSale.route) },
            onSwitchCustomFactory = { navController.navigate(Screen.CustomFactory.route) },
            onSwitchGroupBuy = { navController.navigate(Screen.GroupBuy.route) },
        )
    }
    // isSelf is optional and defaults to false, and the follow button shows unless isSelf reads
    // exactly true. A route with isSelf=true hides the button, and a route without isSelf shows
    // it. A missing userId reaches the screen as 0.
    composable(
        Screen.LiveActivity.route,
        arguments = listOf(
            navArgument("userId") { type = NavType.LongType },
            navArgument("isSelf") { type = NavType.BoolType; defaultValue = false },
        ),
    ) { entry ->
        val module = LocalSharedModule.current
        // The view model has no key, so each activity entry builds one on its first composition
        // from four shared-module getters and reuses it after that.
        LiveActivityScreen(
            viewModel = viewModel {
                LiveActivityViewModel(
                    module.userRepository(), module.articleRepository, module.liveRoomRepository, module.authRepository()
                )
            },
            userId = entry.arguments?.getLong("userId") ?: 0L,
            showFollowButton = entry.arguments?.getBoolean("isSelf") != true,
            onBack = scope.back,
            onOpenRoom = { roomId, sessionId -> navController.navigate(Screen.LiveRoom.createRoute(roomId, sessionId)) },
        )
    }
    // expectedSessionId and shareCode have defaults, so createRoute(roomId) from the list,
    // createRoute(roomId, sessionId) from the activity page and the three-value route of the
    // clipboard invite all match this one destination. When a value is left out, the screen gets 0
    // or an empty string.
    composable(
        Screen.LiveRoom.route,
        arguments = listOf(
            navArgument("roomId") { type = NavType.LongType },
            navArgument("expectedSessionId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("shareCode") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val args = entry.arguments
        // A null session id from the room becomes 0 for the cart and order confirmation routes,
        // the same value their liveSessionId arguments take when absent. Product detail gets the
        // room, the session and the action along with the product id. Material top-up success
        // hands over scope.openMaterialTopUp as it is.
        LiveRoomScreen(
            roomId = args?.getLong("roomId") ?: 0L,
            expectedSessionId = args?.getLong("expectedSessionId") ?: 0L,
            shareCode = args?.getString("shareCode").orEmpty(),
            onClose = scope.back,
            onOpenProductDetail = { productId, roomId, sessionId, action ->
                scope.navigate(Screen.ProductDetail.createRoute(productId, roomId, action, sessionId))
            },
            onOpenMallOrders = { scope.navigate(Screen.Order.route) },
            onOpenGoldBarMall = { navController.navigate(Screen.GoldBarList.route) },
            onOpenCart = { roomId, sessionId ->
                scope.navigate(Screen.Cart.createRoute(liveRoomId = roomId, liveSessionId = sessionId ?: 0L))
            },
            onOpenOrderConfirm = { preOrderNo, roomId, sessionId ->
                scope.navigate(Screen.SubmitOrder.createRoute(preOrderNo, roomId, sessionId ?: 0L))
            },
            onMaterialTopUpSuccess = scope.openMaterialTopUp,
            onRequireRealName = { scope.navigate(Screen.IdentityVerification.route) },
            onOpenAnchorProfile = { userId -> navController.navigate(Screen.UserPersonal.createRoute(userId)) },
            onOpenCustomerService = { scope.navigate(Screen.CustomerService.route) },
            onRoomContextChanged = { _, _ -> },
        )
    }
}

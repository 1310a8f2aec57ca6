/*
 * Routes of the live area: the live room (its room id, expected session and share code come from
 * the route). Its product, cart, order, top-up, identity, anchor and customer-service callbacks
 * open the other areas' routes. The live list and live activity pages join here as their screens
 * join the build.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.garderex.userapp.ui.live.LiveRoomScreen

internal fun NavGraphBuilder.liveRoutes(navController: NavHostController, scope: AppNavGraphScope) {
    composable(
        Screen.LiveRoom.route,
        arguments = listOf(
            navArgument("roomId") { type = NavType.LongType },
            navArgument("expectedSessionId") { type = NavType.LongType; defaultValue = 0L },
            navArgument("shareCode") { type = NavType.StringType; defaultValue = "" },
        ),
    ) { entry ->
        val args = entry.arguments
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

/*
 * Opens the order center on its flash tab. The type is stored in OrderInitialTypeHolder before
 * navigating so that it is already set when the order screen opens.
 */
package com.garderex.userapp.ui.navigation

import androidx.navigation.NavHostController
import com.garderex.userapp.feature.order.OrderCenterType
import com.garderex.userapp.feature.order.OrderInitialTypeHolder

internal suspend fun navigateToFlashOrderCenter(
    navController: NavHostController
) {
    OrderInitialTypeHolder.set(OrderCenterType.FLASH)
    navController.navigate(Screen.Order.route) {
        // The inclusive pop also removes the flash order entry, so Back does not return to it.
        popUpTo(Screen.OrderFlash.route) { inclusive = true }
        launchSingleTop = true
    }
}

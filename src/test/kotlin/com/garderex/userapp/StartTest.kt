package com.garderex.userapp

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.userapp.navigation.DeepLinkCenter
import com.garderex.userapp.ui.navigation.DeepLinkEventCollector
import com.garderex.userapp.ui.navigation.NavigateWithAuth
import com.garderex.userapp.ui.navigation.Screen
import com.garderex.userapp.ui.navigation.SessionStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The start: deep links and the login gate of private routes.
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class StartTest {
    private fun controller() = NavHostController(RuntimeEnvironment.getApplication()).apply {
        navigatorProvider.addNavigator(ComposeNavigator())
        graph = createGraph(startDestination = Screen.Main.route) {
            listOf(Screen.Main, Screen.Login, Screen.Order, Screen.ProductDetail).forEach { composable(it.route) {} }
        }
    }

    @Test
    fun privateRouteSendsToLoginWithThePendingRoute() {
        val nav = controller()
        val pending = mutableStateOf<String?>(null)
        val status = mutableStateOf(SessionStatus.Unauthenticated)
        NavigateWithAuth(nav, status, pending)("order")
        assertEquals(Screen.Login.route, nav.currentDestination?.route)
        assertEquals("order", pending.value)

        status.value = SessionStatus.Authenticated
        NavigateWithAuth(nav, status, pending)("order")
        assertEquals(Screen.Order.route, nav.currentDestination?.route)
    }

    @Test
    fun productDeepLinkOpensItsRouteWithoutLogin() = runBlocking {
        val nav = controller()
        val pending = mutableStateOf<String?>(null)
        DeepLinkCenter.accept("shuibei://product/1")
        DeepLinkEventCollector(nav, mutableStateOf(SessionStatus.Unauthenticated), pending).emit(DeepLinkCenter.event.value)
        assertEquals(Screen.ProductDetail.route, nav.currentDestination?.route)
        assertEquals("1", nav.currentBackStackEntry?.arguments?.getString("productId"))
        assertNull(pending.value)
        assertNull(DeepLinkCenter.event.value)
    }
}

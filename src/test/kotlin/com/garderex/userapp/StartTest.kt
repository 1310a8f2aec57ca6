/*
 * Exercises the app's start in three ways: through the real launcher against the stub server,
 * through a bare NavHostController for the login gate and deep links, and through the update
 * coordinator against a config API wrapper that replaces the served versions. The launched tests
 * share launch, which starts the stub server, selects GO_USB, marks the privacy policy as agreed,
 * and stops the server even if a check fails. The navigation tests need no activity, and the
 * update test builds a plain Activity for its dialogs.
 */
package com.garderex.userapp

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.composable
import androidx.navigation.createGraph
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garderex.stubserver.StubServer
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.network.createHttpClient
import com.garderex.userapp.core.privacy.PrivacyConsentStore
import com.garderex.userapp.data.remote.api.MiniProgramConfigApi
import com.garderex.userapp.data.remote.api.MiniProgramConfigApiImpl
import com.garderex.userapp.data.remote.dto.MiniProgramConfigDto
import com.garderex.userapp.navigation.DeepLinkCenter
import com.garderex.userapp.ui.navigation.DeepLinkEventCollector
import com.garderex.userapp.ui.navigation.NavigateWithAuth
import com.garderex.userapp.ui.navigation.Screen
import com.garderex.userapp.ui.navigation.SessionStatus
import com.garderex.userapp.update.AndroidAppUpdateCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// The start: deep links, the login gate of private routes and the update check.
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Starts the app's launcher activity (with [link] as its intent data) against the stub server. */
    private fun launch(link: String? = null, check: () -> Unit) {
        StubServer.start()
        try {
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            val app = RuntimeEnvironment.getApplication()
            // Agreeing up front keeps the privacy consent screen out of the way, so the first
            // screen is the home tab.
            PrivacyConsentStore((app as UserApp).sharedModule.keyValueStorage).accept()
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
            // use closes the scenario after check runs, so the activity is torn down before the
            // server stops.
            ActivityScenario.launch<Activity>(intent).use { check() }
        } finally {
            StubServer.stop()
        }
    }

    /**
     * Waits up to 15 seconds for any node containing the text; a timeout fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun mainActivityShowsTheHomeTabFromTheServerAndSwitchesTabs() = launch {
        // The gold price is the stub server's quote; the bottom bar is the main screen's own.
        waitForText("620.30")
        compose.onAllNodesWithText("我的")[0].performClick()
        waitForText("我的钱包")
        // A private entry of the mine tab goes through the graph's login gate.
        compose.onNodeWithText("我的钱包").performClick()
        // The login page's text shows that the gate stopped the wallet from opening while nobody
        // is signed in.
        waitForText("其他登录方式")
    }

    @Test
    fun privateDeepLinkOpensTheLoginGate() = launch("shuibei://settings") {
        waitForText("其他登录方式")
    }

    /**
     * A controller with no NavHost and no UI: four routes with empty content are enough for
     * navigate to resolve the routes and fill the back stack.
     */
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
        // NavigateWithAuth returns a function of the route; while the user is unauthenticated, it
        // lands on Login and keeps the route as pending.
        NavigateWithAuth(nav, status, pending)("order")
        assertEquals(Screen.Login.route, nav.currentDestination?.route)
        assertEquals("order", pending.value)

        // Once the status is Authenticated, the same route opens directly.
        status.value = SessionStatus.Authenticated
        NavigateWithAuth(nav, status, pending)("order")
        assertEquals(Screen.Order.route, nav.currentDestination?.route)
    }

    @Test
    fun productDeepLinkOpensItsRouteWithoutLogin() = runBlocking {
        val nav = controller()
        val pending = mutableStateOf<String?>(null)
        DeepLinkCenter.accept("shuibei://product/1")
        // The collector takes the accepted link's event; a public product link opens without
        // login, so nothing is left pending, and the event is consumed, which the null event value
        // then shows.
        DeepLinkEventCollector(nav, mutableStateOf(SessionStatus.Unauthenticated), pending).emit(DeepLinkCenter.event.value)
        assertEquals(Screen.ProductDetail.route, nav.currentDestination?.route)
        assertEquals("1", nav.currentBackStackEntry?.arguments?.getString("productId"))
        assertNull(pending.value)
        assertNull(DeepLinkCenter.event.value)
    }

    /** The stub server's config with the versions under test in place of the served ones. */
    private class ServedVersions(
        private val api: MiniProgramConfigApi,
        private val version: String?,
        private val minimum: String?,
    ) : MiniProgramConfigApi {
        /**
         * Set only after getConfig returns, so checkUpdate can poll it to know the fetch is done.
         */
        var fetched = false
        /**
         * With version null the served config passes through unchanged; otherwise the latest and
         * minimum versions are replaced.
         */
        override suspend fun getConfig(): MiniProgramConfigDto =
            api.getConfig().let { if (version == null) it else it.copy(version = version, miniVersion = minimum) }
                .also { fetched = true }
    }

    private fun checkUpdate(activity: Activity, api: ServedVersions): AlertDialog? {
        // Clears earlier dialogs so getLatestDialog can only return one shown by this check, or
        // null.
        ShadowDialog.reset()
        AndroidAppUpdateCoordinator(activity).checkOnce(CoroutineScope(Dispatchers.Main), api)
        val end = System.currentTimeMillis() + 10_000
        // Idles the main looper until the fetch finishes, for at most 10 seconds.
        while (!api.fetched && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("config fetched", api.fetched)
        // One more idle runs whatever the coordinator posted after the fetch, such as showing its
        // dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun updateCheckShowsNoOptionalOrRequiredDialog() {
        StubServer.start()
        try {
            ApiConfig.configureForBuildMode("dev")
            check(ApiConfig.selectEnvironment(ApiEnvironment.GO_USB))
            val api = MiniProgramConfigApiImpl(createHttpClient())
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            // The seed serves the installed version 5.01.15 as latest and minimum.
            assertNull(checkUpdate(activity, ServedVersions(api, null, null)))

            // Latest 5.2.0 is above the installed version while the minimum equals it, so the
            // update is optional: the dialog is cancelable, with 下次再说 as the negative button.
            val optional = checkUpdate(activity, ServedVersions(api, "5.2.0", "5.01.15"))
            assertNotNull(optional)
            assertTrue(shadowOf(optional).isCancelable)
            assertEquals("下次再说", optional!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)

            // A minimum of 5.2.0 is above the installed 5.01.15, so the update is required: the
            // dialog cannot be cancelled, and its negative button exits.
            val required = checkUpdate(activity, ServedVersions(api, "5.3.0", "5.2.0"))
            assertNotNull(required)
            assertFalse(shadowOf(required).isCancelable)
            assertEquals("退出应用", required!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        } finally {
            StubServer.stop()
        }
    }
}

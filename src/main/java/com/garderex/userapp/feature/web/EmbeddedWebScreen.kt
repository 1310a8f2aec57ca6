/*
 * Hosts a web page inside Compose, either as a full page with a top bar or as a bare view, and
 * both paths create an EmbeddedWebState tied to the URL and pass it to EmbeddedWebContent. A back
 * press is first offered to the state's goBack, and the caller's handler runs only when that does
 * not report true. EmbeddedWebContent accepts only http and https addresses. It starts a 30-second
 * timeout for each navigation and draws failure or loading UI over NativeEmbeddedWebView, based on
 * the state's errorMessage, isLoading and hasContent.
 */
package com.garderex.userapp.feature.web

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.garderex.userapp.core.ui.AppBackHandler
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.CommonStatusContent
import com.garderex.userapp.core.ui.CommonStatusType
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.delay

const val APP_WEB_VIEW_USER_AGENT = "ShuibeiAppWebView/1"

@Composable
fun EmbeddedWebScreen(
    title: String,
    url: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onReturnHome: (() -> Unit)? = null,
    onLoadFailure: (() -> Unit)? = null,
) {
    // Keyed on url, so a new address gets a fresh state and no history, error or loading flags
    // carry over from the previous page.
    val state = remember(url) { EmbeddedWebState() }
    // A null goBack or one that returns false falls through to onBack; only an explicit true keeps
    // the user on this screen.
    val backAction: () -> Unit = {
        if (state.goBack?.invoke() != true) {
            onBack()
        }
    }
    // System back is intercepted only while state.canGoBack, whereas the top-bar back button
    // always goes through backAction.
    AppBackHandler(
        enabled = state.canGoBack,
        onBack = backAction,
    )
    // A blank title shows a fixed label in the bar, but the route below still receives the
    // original title.
    val pageTitle = title.ifBlank { "服务中心" }
    AppPageScaffold(
        title = pageTitle,
        pagePath = AppRoutes.webCenter(title = title, url = url),
        modifier = modifier,
        onBack = backAction,
        colors = AppTopBarDefaults.colors(AppColors.surface),
        rightContent = {
            if (onReturnHome != null) {
                Text(
                    text = "首页",
                    modifier = Modifier
                        .clickable(onClick = onReturnHome)
                        .padding(AppSpacing.medium),
                    color = AppColors.webHomeAction,
                    style = AppTypography.body,
                )
            }
        },
    ) { padding ->
        EmbeddedWebContent(
            url = url,
            state = state,
            onBack = onBack,
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .clipToBounds(),
            onLoadFailure = onLoadFailure,
        )
    }
}

@Composable
fun PlatformEmbeddedWebView(
    url: String,
    onExternalReturn: () -> Unit,
    modifier: Modifier,
) {
    val state = remember(url) { EmbeddedWebState() }
    AppBackHandler(
        enabled = state.canGoBack,
        onBack = {
            if (state.goBack?.invoke() != true) {
                onExternalReturn()
            }
        },
    )
    EmbeddedWebContent(
        url = url,
        state = state,
        onBack = onExternalReturn,
        modifier = modifier,
    )
}

@Composable
private fun EmbeddedWebContent(
    url: String,
    state: EmbeddedWebState,
    onBack: () -> Unit,
    modifier: Modifier,
    onLoadFailure: (() -> Unit)? = null,
) {
    // Keyed on errorMessage, so onLoadFailure fires once each time the message changes to a
    // non-null value, not on every recomposition.
    LaunchedEffect(state.errorMessage) {
        if (state.errorMessage != null) onLoadFailure?.invoke()
    }
    // Marks the current navigation as timed out if it is still loading after 30 seconds.
    LaunchedEffect(state, state.navigationId, state.isLoading) {
        if (state.isLoading) {
            // The id is captured before waiting. If navigationId or isLoading changes within the
            // 30 seconds, Compose cancels this effect and timedOut is never reached for the old
            // navigation.
            val navigationId = state.navigationId
            delay(30_000)
            state.timedOut(navigationId)
        }
    }
    Box(modifier = modifier) {
        // Any other scheme, including a blank url, marks the state failed and returns before a
        // native web view is ever created.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            LaunchedEffect(state) { state.failed("页面地址无效，请返回后重试") }
            // When onLoadFailure is supplied, the caller handles the failure through the
            // errorMessage effect above, so nothing is drawn here.
            if (onLoadFailure == null) CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                description = "页面地址无效，请返回后重试",
                actionLabel = "返回",
                onAction = onBack,
            )
            return@Box
        }

        // key(url) makes Compose build a new native view when the address changes instead of
        // reusing the old one.
        key(url) {
            NativeEmbeddedWebView(
                url = url,
                state = state,
                onExternalReturn = onBack,
                modifier = Modifier.fillMaxSize(),
            )
        }
        val errorMessage = state.errorMessage
        // An error takes precedence over loading, and its action calls retry on the state rather
        // than leaving the page.
        if (errorMessage != null && onLoadFailure == null) {
            CommonStatusContent(
                type = CommonStatusType.LOAD_FAILED,
                description = errorMessage,
                onAction = state::retry,
            )
        } else if (state.isLoading) {
            // The centred spinner appears only before any content exists; after that, only the
            // thin top bar shows so the partly loaded page stays visible.
            if (!state.hasContent) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppSizes.progress),
                        color = AppColors.actionGold,
                    )
                    Text(
                        text = "加载中…",
                        modifier = Modifier.padding(top = AppSpacing.medium),
                        color = AppColors.textHint,
                        style = AppTypography.body,
                    )
                }
            }
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter),
                color = AppColors.actionGold,
                trackColor = AppColors.surfaceDisabled,
            )
        }
    }
}

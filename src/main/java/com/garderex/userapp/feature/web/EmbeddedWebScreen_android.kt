/*
 * Embeds an Android WebView in Compose as the actual implementation of the embedded web screen. It
 * reports page starts, finishes, history changes and main-frame failures into EmbeddedWebState,
 * and hands back goBack and stopLoading lambdas through that state. The factory configures the
 * view and starts the first load, the update lambda hides the view on error and serves later load
 * requests, and a dispose effect releases everything. Camera and microphone requests from the page
 * go through PermissionManager, with at most one request pending and one coroutine job held in
 * shared state; cancelMediaRequest denies any pending request on a new page, a new request, a page
 * cancel or disposal.
 */
package com.garderex.userapp.feature.web

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.garderex.userapp.core.platform.PermissionManager
import com.garderex.userapp.core.platform.PermissionPurpose
import com.garderex.userapp.core.platform.PermissionStatus
import com.garderex.userapp.core.util.AppLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun NativeEmbeddedWebView(
    url: String,
    state: EmbeddedWebState,
    onExternalReturn: () -> Unit,
    modifier: Modifier,
) {
    // The remembered factory closure reads this delegate, so shouldOverrideUrlLoading always calls
    // the newest onExternalReturn.
    val callback by rememberUpdatedState(onExternalReturn)
    // Set at the end of the factory so that onDispose can reach and destroy the view it created.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // The identity of this request against the one a job captured decides which code answers it,
    // so it is granted or denied exactly once.
    val pendingMediaRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    val mediaPermissionJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val factory = remember(url, state, scope) {
        { context: Context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                settings.javaScriptEnabled = true
                // Appends a token to the platform default user agent instead of replacing it.
                settings.userAgentString = "${settings.userAgentString} ShuibeiAppWebView/1"
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                        // A new navigation invalidates the previous page's media request, so it is
                        // denied and its job cancelled before the start is recorded.
                        cancelMediaRequest(mediaPermissionJob, pendingMediaRequest)
                        state.started()
                        state.updateHistory(view.hasBackEntry())
                    }

                    override fun onPageFinished(view: WebView, url: String?) {
                        state.finished(view.hasBackEntry())
                    }

                    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                        state.updateHistory(view.hasBackEntry())
                    }

                    override fun onReceivedError(
                        view: WebView,
                        request: WebResourceRequest,
                        error: WebResourceError,
                    ) {
                        // Failed images or scripts are ignored; only a main-frame failure turns
                        // the screen into an error.
                        if (!request.isForMainFrame) return
                        state.updateHistory(view.hasBackEntry())
                        // Unsupported schemes, then host lookup, connect and timeout errors, get
                        // their own messages; every other code gets the generic one.
                        val message = when (error.errorCode) {
                            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> {
                                "暂不支持打开此链接，请返回上一页"
                            }

                            WebViewClient.ERROR_HOST_LOOKUP,
                            WebViewClient.ERROR_CONNECT,
                            WebViewClient.ERROR_TIMEOUT,
                            -> {
                                "网络连接失败，请检查网络后重试"
                            }

                            else -> "页面加载失败，请稍后重试"
                        }
                        state.failed(message)
                    }

                    override fun onReceivedHttpError(
                        view: WebView,
                        request: WebResourceRequest,
                        response: WebResourceResponse,
                    ) {
                        // A main-frame HTTP error status such as 404 or 500 is a failure, but
                        // sub-resource statuses are ignored.
                        if (request.isForMainFrame) {
                            state.updateHistory(view.hasBackEntry())
                            state.failed("页面暂时无法访问，请稍后重试")
                        }
                    }

                    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                        // Every certificate error aborts the load, and unlike the other handlers
                        // this applies to every frame without updating history.
                        handler.cancel()
                        state.failed("无法建立安全连接，请稍后重试")
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        val requestUrl = request?.url ?: return false
                        // A shuibei link, in any letter case, is consumed by returning true and
                        // runs the return callback. Any other URL, or a null request, returns
                        // false so the WebView loads it itself.
                        return if (requestUrl.scheme.equals("shuibei", ignoreCase = true)) {
                            callback()
                            true
                        } else {
                            false
                        }
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                        // The identity check keeps a cancel for an older request from denying the
                        // current one.
                        if (pendingMediaRequest.value === request) {
                            cancelMediaRequest(mediaPermissionJob, pendingMediaRequest)
                        }
                    }

                    override fun onPermissionRequest(request: PermissionRequest?) {
                        if (request == null) return
                        val requestedPurposes = request.resources.mapNotNull(::purposeForWebResource).distinct()
                        // All resources must be recognised. For example, audio plus video gives
                        // two purposes for two resources and goes ahead, while video plus MIDI
                        // sysex gives one purpose for two resources and is denied.
                        if (
                            requestedPurposes.isEmpty()
                            || requestedPurposes.size != request.resources.distinct().size
                        ) {
                            request.deny()
                            return
                        }
                        // A newer request replaces and denies any earlier one still pending.
                        cancelMediaRequest(mediaPermissionJob, pendingMediaRequest)
                        pendingMediaRequest.value = request
                        mediaPermissionJob.value = scope.launch {
                            var granted = true
                            try {
                                // Purposes are asked one at a time, and the first one not granted
                                // stops the loop, so every purpose must be granted.
                                for (purpose in requestedPurposes) {
                                    val manager = PermissionManager()
                                    if (manager.request(purpose.permission, purpose) != PermissionStatus.GRANTED) {
                                        granted = false
                                        break
                                    }
                                }
                            } catch (cancellation: CancellationException) {
                                // Cancellation counts as a denial and is rethrown so the coroutine
                                // still ends as cancelled; the finally block runs either way.
                                granted = false
                                throw cancellation
                            } catch (error: Throwable) {
                                AppLog.e("WebPermission", "网页权限申请失败", error)
                                granted = false
                            } finally {
                                // If cancelMediaRequest already took and denied this request,
                                // pending no longer matches, and the request is left alone.
                                if (pendingMediaRequest.value === request) {
                                    pendingMediaRequest.value = null
                                    // The isActive check makes a job cancelled after its loop
                                    // finished deny rather than grant.
                                    if (granted && isActive) request.grant(request.resources) else request.deny()
                                }
                            }
                        }
                    }
                }
                // Returns true only when it started a back navigation.
                state.goBack = {
                    if (hasBackEntry()) {
                        state.returningThroughHistory()
                        // When the back-forward list has earlier entries but canGoBack is false,
                        // it falls back to the page's own history.back().
                        if (canGoBack()) goBack() else evaluateJavascript("history.back()", null)
                        true
                    } else {
                        false
                    }
                }
                state.stopLoading = { stopLoading() }
                // The first load starts here only when the state reports a pending load request.
                if (state.consumeLoadRequest()) {
                    state.started()
                    loadUrl(url)
                }
                webView.value = this
            }
        }
    }
    val update = remember(url, state) {
        { view: WebView ->
            view.visibility = if (state.errorMessage == null) View.VISIBLE else View.INVISIBLE
            if (state.consumeLoadRequest()) {
                view.stopLoading()
                // The configured url is loaded only when there is no page or a blank one;
                // otherwise the current page reloads, which may differ from url after navigation.
                if (view.url.isNullOrBlank() || view.url == "about:blank") view.loadUrl(url) else view.reload()
            }
        }
    }
    AndroidView(factory = factory, modifier = modifier, update = update)
    // Keyed on Unit, so the effect is set up once and its cleanup runs only when the composable
    // leaves.
    DisposableEffect(Unit) {
        onDispose {
            // Clearing the lambdas stops the state from calling into a destroyed view.
            state.goBack = null
            state.stopLoading = null
            cancelMediaRequest(mediaPermissionJob, pendingMediaRequest)
            webView.value?.let { ownedView ->
                // 释放页面、历史栈、JavaScript 与原生监听等所有 WebView 资源。
                ownedView.webViewClient = WebViewClient()
                ownedView.webChromeClient = null
                ownedView.stopLoading()
                ownedView.loadUrl("about:blank")
                ownedView.clearHistory()
                ownedView.removeAllViews()
                ownedView.destroy()
            }
            webView.value = null
        }
    }
}

private fun WebView.hasBackEntry(): Boolean {
    // For example, a current index of 2 in the back-forward list gives true even if canGoBack
    // returns false.
    return canGoBack() || copyBackForwardList().currentIndex > 0
}

private fun purposeForWebResource(resource: String): PermissionPurpose? {
    return when (resource) {
        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> PermissionPurpose.WEB_MICROPHONE
        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> PermissionPurpose.WEB_CAMERA
        else -> null
    }
}

/**
 * The job is cancelled and pending is cleared here, so the job's finally no longer sees its
 * request as pending and does not answer it a second time.
 */
private fun cancelMediaRequest(
    mediaPermissionJob: MutableState<Job?>,
    pendingMediaRequest: MutableState<PermissionRequest?>,
) {
    mediaPermissionJob.value?.cancel()
    mediaPermissionJob.value = null
    pendingMediaRequest.value?.deny()
    pendingMediaRequest.value = null
}

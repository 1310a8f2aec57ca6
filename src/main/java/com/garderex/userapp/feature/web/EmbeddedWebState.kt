/*
 * Holds Compose-observable state for an embedded web view and sits between the screen and the
 * platform view. The view calls consumeLoadRequest to decide whether to load, then reports
 * progress through started, finished, failed and returningThroughHistory. It also installs the
 * goBack and stopLoading callbacks.
 */
package com.garderex.userapp.feature.web

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EmbeddedWebState {
    var requestId by mutableIntStateOf(0)
        private set
    var navigationId by mutableIntStateOf(0)
        private set
    var isLoading by mutableStateOf(true)
        private set
    var hasContent by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var canGoBack by mutableStateOf(false)
        private set

    var goBack: (() -> Boolean)? = null
    var stopLoading: (() -> Unit)? = null

    /**
     * Starts at -1 so the initial requestId 0 counts as unsubmitted: the first call returns true,
     * later calls return false until retry raises requestId to 1.
     */
    private var submittedRequestId = -1

    fun consumeLoadRequest(): Boolean {
        if (submittedRequestId == requestId) return false
        submittedRequestId = requestId
        return true
    }

    fun started() {
        navigationId++
        isLoading = true
        errorMessage = null
    }

    fun updateHistory(canGoBack: Boolean) {
        this.canGoBack = canGoBack
    }

    fun returningThroughHistory() {
        errorMessage = null
        isLoading = false
    }

    fun finished(canGoBack: Boolean) {
        updateHistory(canGoBack)
        // An error reported during this navigation keeps the error state instead of marking
        // content as loaded.
        if (errorMessage != null) return

        isLoading = false
        hasContent = true
    }

    fun failed(message: String) {
        errorMessage = message
        isLoading = false
    }

    fun timedOut(expectedNavigationId: Int) {
        // Ignores a timeout scheduled for an earlier navigation.
        if (isLoading && navigationId == expectedNavigationId) {
            failed("页面加载超时，请检查网络后重试")
            stopLoading?.invoke()
        }
    }

    fun retry() {
        started()
        requestId++
    }
}

/*
 * Runs one permission request at a time behind a mutex and drives an on-screen prompt through a
 * StateFlow, suspending the requester until the UI reports back through act, noticeRendered and
 * lifecycleChanged. A token from attachHost scopes each request, and replacing or detaching that
 * host cancels the active prompt, so the suspended request then returns DENIED. A request reads
 * the platform status, may show a pre-stage (restricted, settings, retry or confirm) and may
 * branch into visitSettings. It then shows the SYSTEM stage and waits for it to be drawn before
 * calling the platform's system request.
 */
package com.garderex.userapp.core.platform

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PermissionRequestCoordinator(
    private val platform: PermissionPlatform,
) {
    /**
     * Holding this lock for a whole request keeps at most one Pending in active; later callers
     * suspend until it is released.
     */
    private val requests = Mutex()
    private var host: Any? = null
    private var active: Pending? = null
    private var nextId = 0L
    private val mutablePrompt = MutableStateFlow<PermissionPrompt?>(null)
    val prompt = mutablePrompt.asStateFlow()

    /**
     * Each call returns a new identity token and cancels any prompt of the previous host, so that
     * request ends as DENIED through isCurrent.
     */
    fun attachHost(): Any = Any().also {
        cancelActive()
        host = it
    }

    fun detachHost(owner: Any) {
        if (host === owner) {
            cancelActive()
            host = null
        }
    }

    /**
     * Completing both deferreds wakes any await in ask, visitSettings or the SYSTEM stage at once;
     * cancelled then makes isCurrent false.
     */
    private fun cancelActive() {
        active?.let {
            it.cancelled = true
            it.decision.complete(PermissionPromptAction.CANCEL)
            it.rendered.complete(Unit)
        }
        mutablePrompt.value = null
    }

    fun act(id: Long, action: PermissionPromptAction) {
        // Actions for a stale id are dropped, and completing an already completed deferred has no
        // effect, so repeated taps are harmless.
        val current = active?.takeIf { it.id == id } ?: return
        if (action == PermissionPromptAction.CANCEL) {
            cancelActive()
        } else {
            current.decision.complete(action)
        }
    }

    fun noticeRendered(id: Long) {
        active?.takeIf { it.id == id }?.rendered?.complete(Unit)
    }

    fun lifecycleChanged(state: AppLifecycleState) {
        val current = active ?: return
        // Only the settings wait reacts: BACKGROUND marks that the user left, and a later
        // FOREGROUND resumes with CONTINUE, so FOREGROUND with no prior BACKGROUND does nothing.
        if (mutablePrompt.value?.stage != PermissionPromptStage.WAITING_SETTINGS) return
        when (state) {
            AppLifecycleState.BACKGROUND -> current.leftForSettings = true
            AppLifecycleState.FOREGROUND -> {
                if (current.leftForSettings) {
                    current.decision.complete(PermissionPromptAction.CONTINUE)
                }
            }
            AppLifecycleState.UNKNOWN -> Unit
        }
    }

    suspend fun request(
        permission: AppPermission,
        purpose: PermissionPurpose,
    ): PermissionStatus {
        require(purpose.permission == permission) { "权限与用途不一致" }
        // The host is read before waiting for the lock, so if it changes meanwhile the request
        // returns DENIED.
        val owner = host
        requests.withLock {
            val initial = platform.status(permission)
            if (initial == PermissionStatus.UNSUPPORTED) return initial
            if (owner == null || host !== owner) return PermissionStatus.DENIED
            if (initial == PermissionStatus.GRANTED && !purpose.requiresConfirmation) {
                return initial
            }

            val pending = Pending(
                id = ++nextId,
                owner = owner,
            )
            active = pending
            try {
                // Earlier branches win: DENIED with requiresConfirmation gives RETRY rather than
                // CONFIRM, and GRANTED with requiresConfirmation gives CONFIRM; null goes straight
                // to the system request.
                val beforeStage = when {
                    initial == PermissionStatus.RESTRICTED -> PermissionPromptStage.RESTRICTED
                    initial == PermissionStatus.PERMANENTLY_DENIED -> PermissionPromptStage.SETTINGS
                    initial == PermissionStatus.DENIED -> PermissionPromptStage.RETRY
                    purpose.requiresConfirmation -> PermissionPromptStage.CONFIRM
                    else -> null
                }
                if (beforeStage != null) {
                    when (ask(pending, purpose, beforeStage)) {
                        PermissionPromptAction.CANCEL -> {
                            // Declining the confirmation of an already granted permission reports
                            // DENIED so the caller does not go on.
                            return if (initial == PermissionStatus.GRANTED) {
                                PermissionStatus.DENIED
                            } else {
                                initial
                            }
                        }
                        PermissionPromptAction.SETTINGS -> return visitSettings(pending, purpose)
                        PermissionPromptAction.CONTINUE -> Unit
                    }
                }
                if (!pending.isCurrent()) return PermissionStatus.DENIED

                // The status is read again because it may have changed while a prompt was waiting.
                val beforeSystem = platform.status(permission)
                if (!pending.isCurrent()) return PermissionStatus.DENIED
                if (beforeSystem == PermissionStatus.GRANTED) return beforeSystem
                mutablePrompt.value = PermissionPrompt(
                    id = pending.id,
                    purpose = purpose,
                    stage = PermissionPromptStage.SYSTEM,
                )
                // Cancellation also completes rendered, so this never waits on a prompt that has
                // been removed.
                pending.rendered.await()
                if (!pending.isCurrent()) return PermissionStatus.DENIED
                // The platform call runs to completion even if the caller is cancelled;
                // ensureActive then throws afterward.
                val status = withContext(NonCancellable) { platform.requestSystem(permission) }
                coroutineContext.ensureActive()
                return if (pending.isCurrent()) status else PermissionStatus.DENIED
            } finally {
                // The identity check clears state only when it still belongs to this request.
                if (active === pending) {
                    active = null
                    mutablePrompt.value = null
                }
            }
        }
    }

    private fun Pending.isCurrent(): Boolean = !cancelled && host === owner

    private suspend fun ask(
        pending: Pending,
        purpose: PermissionPurpose,
        stage: PermissionPromptStage,
    ): PermissionPromptAction {
        // A fresh deferred per stage keeps an earlier completion from answering this wait.
        pending.decision = CompletableDeferred()
        mutablePrompt.value = PermissionPrompt(
            id = pending.id,
            purpose = purpose,
            stage = stage,
        )
        return pending.decision.await()
    }

    private suspend fun visitSettings(
        pending: Pending,
        purpose: PermissionPurpose,
    ): PermissionStatus {
        if (!pending.isCurrent()) return PermissionStatus.DENIED
        // Reset before opening settings so that only a BACKGROUND event after this point counts.
        pending.leftForSettings = false
        pending.decision = CompletableDeferred()
        mutablePrompt.value = PermissionPrompt(
            id = pending.id,
            purpose = purpose,
            stage = PermissionPromptStage.WAITING_SETTINGS,
        )
        if (!platform.openSettings()) {
            // When settings cannot be opened, the failure stage waits for any action and the
            // request still ends DENIED.
            ask(pending, purpose, PermissionPromptStage.SETTINGS_FAILED)
            return PermissionStatus.DENIED
        }
        pending.decision.await()
        if (!pending.isCurrent()) return PermissionStatus.DENIED
        val status = platform.status(purpose.permission)
        return if (pending.isCurrent()) {
            status
        } else {
            PermissionStatus.DENIED
        }
    }

    private class Pending(
        val id: Long,
        val owner: Any,
    ) {
        var cancelled = false
        var leftForSettings = false
        var decision = CompletableDeferred<PermissionPromptAction>()
        var rendered = CompletableDeferred<Unit>()
    }
}

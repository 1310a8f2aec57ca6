/*
 * Drives PermissionRequestCoordinator against a fake PermissionPlatform. The test sets the fake's
 * status, and its system request always grants and counts itself. Each test attaches a host and
 * starts request() in its own coroutine, so the prompt is published before it is read. It then
 * reads the prompt from the prompt flow and answers through noticeRendered, act, lifecycleChanged
 * or detachHost. Finally it checks the returned status and how many system dialogs ran.
 */
package com.garderex.userapp.core.platform

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Test

/** The permission flow: prompts before the system dialog, the settings round trip and the app lifecycle. */
class PermissionRequestCoordinatorTest {
    /**
     * Read by status() and overwritten by a granted requestSystem. Setting it before request()
     * decides which prompt stage appears: NOT_REQUESTED gives SYSTEM, PERMANENTLY_DENIED gives
     * SETTINGS and DENIED gives RETRY.
     */
    private var status = PermissionStatus.NOT_REQUESTED
    private var systemRequests = 0
    private val platform = object : PermissionPlatform {
        override suspend fun status(permission: AppPermission) = status
        override suspend fun requestSystem(permission: AppPermission): PermissionStatus {
            systemRequests++
            return PermissionStatus.GRANTED.also { status = it }
        }
        override fun openSettings() = true
    }
    private val coordinator = PermissionRequestCoordinator(platform)

    /**
     * Suspends until the prompt flow holds a non-null prompt, then returns it.
     */
    private suspend fun stage() = coordinator.prompt.filterNotNull().first()

    @Test
    fun systemDialogRunsOnlyAfterThePromptIsRendered() = runBlocking {
        coordinator.attachHost()
        // UNDISPATCHED runs request() on this thread at once, up to its first suspension.
        val result = async(start = CoroutineStart.UNDISPATCHED) { coordinator.request(AppPermission.CAMERA, PermissionPurpose.TAKE_PHOTO) }
        val prompt = stage()
        assertEquals(PermissionPromptStage.SYSTEM, prompt.stage)
        // yield gives the request coroutine a turn. The count staying at 0 shows it waits for
        // noticeRendered before calling requestSystem.
        yield()
        assertEquals(0, systemRequests)
        coordinator.noticeRendered(prompt.id)
        assertEquals(PermissionStatus.GRANTED, result.await())
        assertEquals(1, systemRequests)
    }

    @Test
    fun permanentlyDeniedWaitsForReturnFromSettings() = runBlocking {
        status = PermissionStatus.PERMANENTLY_DENIED
        coordinator.attachHost()
        val result = async(start = CoroutineStart.UNDISPATCHED) { coordinator.request(AppPermission.MICROPHONE, PermissionPurpose.RECORD_AUDIO) }
        val prompt = stage()
        assertEquals(PermissionPromptStage.SETTINGS, prompt.stage)
        coordinator.act(prompt.id, PermissionPromptAction.SETTINGS)
        yield()
        assertEquals(PermissionPromptStage.WAITING_SETTINGS, coordinator.prompt.value?.stage)
        // Coming to the foreground without having left for settings changes nothing.
        coordinator.lifecycleChanged(AppLifecycleState.FOREGROUND)
        yield()
        assertEquals(false, result.isCompleted)
        // The background-then-foreground pair counts as the return from settings. The status is
        // changed in between so the recheck reads GRANTED.
        coordinator.lifecycleChanged(AppLifecycleState.BACKGROUND)
        status = PermissionStatus.GRANTED
        coordinator.lifecycleChanged(AppLifecycleState.FOREGROUND)
        assertEquals(PermissionStatus.GRANTED, result.await())
        // The granted result comes from re-reading status(), not from the system dialog.
        assertEquals(0, systemRequests)
    }

    @Test
    fun deniedRetryCancelledOrHostGoneEndsWithoutTheSystemDialog() = runBlocking {
        status = PermissionStatus.DENIED
        val host = coordinator.attachHost()
        val cancelled = async(start = CoroutineStart.UNDISPATCHED) { coordinator.request(AppPermission.PHOTOS, PermissionPurpose.SELECT_PHOTO) }
        val prompt = stage()
        assertEquals(PermissionPromptStage.RETRY, prompt.stage)
        coordinator.act(prompt.id, PermissionPromptAction.CANCEL)
        assertEquals(PermissionStatus.DENIED, cancelled.await())
        val detached = async(start = CoroutineStart.UNDISPATCHED) { coordinator.request(AppPermission.PHOTOS, PermissionPurpose.SELECT_PHOTO) }
        stage()
        // Detaching the host while a prompt is pending ends that request as DENIED.
        coordinator.detachHost(host)
        assertEquals(PermissionStatus.DENIED, detached.await())
        // With no host attached, a new request returns DENIED without any prompt being answered.
        assertEquals(PermissionStatus.DENIED, coordinator.request(AppPermission.PHOTOS, PermissionPurpose.SELECT_PHOTO))
        assertEquals(0, systemRequests)
    }
}

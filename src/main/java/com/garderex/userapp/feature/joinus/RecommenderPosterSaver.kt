/*
 * Saves a captured poster image at most once and reports progress and outcome through a state
 * flow. A call to save takes the mutex, captures the bytes and passes them to the injected
 * saveImage. It then records whether that worked in saved, so later calls stop early.
 * dismissResult only clears the result shown to the user.
 */
package com.garderex.userapp.feature.joinus

import com.garderex.userapp.core.platform.CapabilityProbeResult
import com.garderex.userapp.core.util.toSafeUserMessage

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

internal class RecommenderPosterSaver(
    private val saveImage: suspend (ByteArray) -> CapabilityProbeResult,
) {
    private val saveMutex = Mutex()
    private val mutableState = MutableStateFlow(RecommenderPosterSaveState())
    val state: StateFlow<RecommenderPosterSaveState> = mutableState.asStateFlow()

    fun dismissResult() {
        mutableState.update { it.copy(result = null) }
    }

    suspend fun save(capture: suspend () -> ByteArray?) {
        // A save already in progress makes further requests no-ops.
        if (!saveMutex.tryLock()) return
        try {
            // Nothing here resets saved, so after one successful save every later call returns
            // without capturing again.
            if (state.value.saved) return
            mutableState.update { it.copy(busy = true, result = null) }
            val imageBytes = capture()
            // A null or empty capture becomes a failed result without calling saveImage, so saved
            // stays false and a retry can run.
            val saveResult = if (imageBytes == null || imageBytes.isEmpty()) {
                CapabilityProbeResult(successful = false, message = "海报生成失败，请重试")
            } else {
                saveImage(imageBytes)
            }
            mutableState.update { it.copy(saved = saveResult.successful, result = saveResult) }
        } catch (throwable: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, and the finally block still
            // clears busy and releases the lock.
            throw throwable
        } catch (throwable: Exception) {
            mutableState.update {
                it.copy(result = CapabilityProbeResult(false, throwable.message.toSafeUserMessage("海报保存失败，请重试")))
            }
        } finally {
            // The finally block runs only after tryLock succeeded, so this unlock always releases
            // a lock this call holds, even on the early return for an already saved poster.
            mutableState.update { it.copy(busy = false) }
            saveMutex.unlock()
        }
    }
}

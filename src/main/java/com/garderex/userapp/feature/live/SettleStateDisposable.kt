/*
 * On dispose, cancels any running settle job, resets the offset to zero and clears settling, so
 * the next composition starts at rest.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

class SettleStateDisposable(
    private val settleJob: MutableState<Job?>,
    private val offset: MutableFloatState,
    private val settling: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        settleJob.value?.cancel()
        offset.floatValue = 0f
        settling.value = false
    }
}

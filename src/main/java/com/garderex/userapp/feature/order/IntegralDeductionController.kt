/*
 * Keeps the points-deduction state that callers own, reading it through currentState and writing
 * it through updateState, and moves it through config loading, user edits of the selected count
 * and server previews. Edits call refresh, which cancels any pending job and schedules a debounced
 * preview. loadAndPreview and setConfigAndPreview run the preview at once. Every write passes
 * through commit, so values derived from the current context are recomputed on each change. A
 * generation counter lets a finished request tell whether a newer one has replaced it.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.IntegralDeductionConfig
import com.garderex.userapp.domain.model.IntegralDeductionPreview
import com.garderex.userapp.domain.repository.IntegralDeductionRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holds no copy of the state. An edit made elsewhere between reads is seen on the next
 * currentState call.
 */
class IntegralDeductionController(
    private val repository: IntegralDeductionRepository,
    private val scope: CoroutineScope,
    private val currentState: () -> IntegralDeductionState,
    private val currentContext: () -> IntegralDeductionContext?,
    private val updateState: (IntegralDeductionState) -> Unit,
    private val debounceMillis: Long = DEFAULT_PREVIEW_DEBOUNCE_MS,
    private val previewOverride: (suspend (Int) -> ApiResult<IntegralDeductionPreview>?)? = null,
) {
    private var previewJob: Job? = null
    /**
     * Raised by refresh, previewNow and clear. executePreview compares its captured value against
     * this after the request returns, so a stale result is dropped even if cancellation came too
     * late.
     */
    private var previewGeneration: Long = 0L

    /**
     * A failed config load switches deduction off and shows no error. The preview still runs, and
     * executePreview then only clears loading because the config is disabled.
     */
    suspend fun loadAndPreview() {
        val context = currentContext()
        if (context == null) {
            clearPreviewLoading()
            return
        }
        // A disabled config also drops the preview and resets the selection to 0.
        when (val configResult = repository.loadConfig(context.scene)) {
            is ApiResult.Success -> {
                val state = currentState()
                commit(
                    state.copy(
                        config = configResult.data,
                        preview = if (configResult.data.enabled) state.preview else null,
                        selectedCount = if (configResult.data.enabled) state.selectedCount else 0,
                        apiUnavailable = false,
                        previewLoading = false
                    )
                )
            }

            is ApiResult.Error, is ApiResult.NetworkError, is ApiResult.Exception -> {
                commit(
                    currentState().copy(
                        config = IntegralDeductionConfig(enabled = false),
                        preview = null,
                        selectedCount = 0,
                        apiUnavailable = false,
                        previewLoading = false
                    )
                )
            }
        }
        previewNow()
    }

    /**
     * Applies an externally supplied config with the same reset rules as a successful load. It
     * also clears apiUnavailable, which re-enables previews after a 404.
     */
    suspend fun setConfigAndPreview(config: IntegralDeductionConfig) {
        val state = currentState()
        commit(
            state.copy(
                config = config,
                preview = if (config.enabled) state.preview else null,
                selectedCount = if (config.enabled) state.selectedCount else 0,
                apiUnavailable = false,
                previewLoading = false
            )
        )
        previewNow()
    }

    fun handle(action: IntegralDeductionAction) {
        when (action) {
            is IntegralDeductionAction.Input -> {
                // " 250.7 " becomes 250, while "abc", "-3", "NaN" and "Infinity" become 0, and
                // 1e12 is capped at Int.MAX_VALUE. The value is not clamped to maxUsable here.
                // Blur and a successful preview do that.
                val parsedInput = action.raw.trim().toDoubleOrNull()
                val next = if (parsedInput == null || !parsedInput.isFinite() || parsedInput <= 0.0) {
                    0
                } else {
                    parsedInput.coerceAtMost(Int.MAX_VALUE.toDouble()).toInt()
                }
                commit(currentState().copy(selectedCount = next))
                refresh()
            }

            IntegralDeductionAction.Blur -> {
                val state = resolvedState()
                // Worked case with minCount 100 and maxUsable 500: typing 50 gives 0, typing 800
                // gives 500, and typing 0 stays 0.
                val next = state.selectedCount.coerceIn(0, state.maxUsable)
                val min = state.config?.minCount ?: 0
                commit(
                    state.copy(
                        selectedCount = if (next in 1 until min) 0 else next
                    )
                )
                refresh()
            }

            // Moves in steps of STEP_COUNT, clamped by step().
            IntegralDeductionAction.Increase -> step(STEP_COUNT)
            IntegralDeductionAction.Decrease -> step(-STEP_COUNT)
            IntegralDeductionAction.ApplyMax -> {
                val state = resolvedState()
                commit(state.copy(selectedCount = state.maxUsable))
                refresh()
            }

            IntegralDeductionAction.Clear -> {
                commit(currentState().copy(selectedCount = 0))
                refresh()
            }
        }
    }

    /**
     * Drops the preview because it was computed for the old context. The refresh is debounced
     * unless immediate is set.
     */
    fun contextChanged(resetSelection: Boolean = false, immediate: Boolean = false) {
        val state = currentState()
        commit(
            state.copy(
                preview = null,
                selectedCount = if (resetSelection) 0 else state.selectedCount
            )
        )
        refresh(immediate = immediate)
    }

    /**
     * Raising the generation also invalidates a request that has already returned and is still
     * waiting to commit.
     */
    fun clear() {
        previewJob?.cancel()
        previewGeneration += 1
        commit(currentState().copy(preview = null, selectedCount = 0, previewLoading = false))
    }

    fun refresh(immediate: Boolean = false) {
        previewJob?.cancel()
        // The generation is captured before launching, so each job checks against its own request.
        val generation = ++previewGeneration
        previewJob = scope.launch {
            if (!immediate) delay(debounceMillis)
            executePreview(generation)
        }
    }

    /**
     * Runs in the caller's coroutine with no debounce, and still cancels any pending debounced
     * job.
     */
    suspend fun previewNow() {
        previewJob?.cancel()
        executePreview(++previewGeneration)
    }

    private fun step(delta: Int) {
        val state = resolvedState()
        // Long arithmetic avoids Int overflow. With maxUsable 500, 450+100 gives 500 and 50-100
        // gives 0.
        val next = (state.selectedCount.toLong() + delta).coerceIn(0L, state.maxUsable.toLong()).toInt()
        commit(state.copy(selectedCount = next))
        refresh()
    }

    private suspend fun executePreview(generation: Long) {
        val context = currentContext()
        if (context == null) {
            clearPreviewLoading()
            return
        }
        // Uses the resolved state so the override and repository get a selectedCount resolved
        // against the current context.
        val state = resolvedState()
        if (
            state.config?.enabled != true ||
            state.apiUnavailable ||
            context.disabled ||
            context.bizId.isBlank()
        ) {
            clearPreviewLoading()
            return
        }

        // Only previews that pass the guards set loading. Every later branch sets it back to
        // false.
        commit(state.copy(previewLoading = true))
        // A null override result falls back to the repository.
        val result = previewOverride?.invoke(state.selectedCount) ?: repository.preview(
            scene = context.scene,
            bizId = context.bizId,
            couponId = context.couponId,
            addressId = context.addressId,
            baseAmount = context.baseAmount,
            payableBefore = context.payableBefore,
            couponAmount = context.couponAmount,
            integralDeductionCount = state.selectedCount,
            expressType = context.expressType,
            freightFee = context.freightFee,
            metalType = context.metalType
        )
        // Ignore results superseded by a newer preview request.
        if (generation != previewGeneration) return

        // Success builds on the latest state, not the pre-request snapshot. It then takes the
        // server's selectedCount, clamped to the maxUsable resolved with the new preview.
        when (result) {
            is ApiResult.Success -> {
                val latest = currentState()
                val nextState = resolveIntegralDeductionState(
                    latest.copy(preview = result.data, previewLoading = false),
                    currentContext()
                )
                commit(
                    nextState.copy(
                        selectedCount = result.data.selectedCount.coerceIn(0, nextState.maxUsable)
                    )
                )
            }

            is ApiResult.Error -> {
                // A 404, found by code or by message text, sets apiUnavailable. Every later
                // preview then returns early until loadAndPreview or setConfigAndPreview resets
                // the flag.
                if (result.code == 404 || result.message.contains("404")) {
                    commit(
                        currentState().copy(
                            preview = null,
                            selectedCount = 0,
                            apiUnavailable = true,
                            previewLoading = false
                        )
                    )
                } else {
                    commitPreviewFailure(result.message)
                }
            }

            is ApiResult.NetworkError -> commitPreviewFailure("贝币试算失败，请稍后重试")
            is ApiResult.Exception -> commitPreviewFailure("贝币试算失败，请稍后重试")
        }
    }

    /**
     * Shows an unusable preview that carries the context's fallback balance (0 when the context is
     * null), and resets the selection. A blank message is replaced by the default retry text.
     */
    private fun commitPreviewFailure(message: String) {
        val context = currentContext()
        commit(
            currentState().copy(
                preview = IntegralDeductionPreview(
                    enabled = false,
                    availableIntegral = context?.availableIntegralFallback ?: 0,
                    unavailableReason = message.ifBlank { "贝币试算失败，请稍后重试" }
                ),
                selectedCount = 0,
                previewLoading = false
            )
        )
    }

    /**
     * Touches only the loading flag and leaves the preview and selection as they are.
     */
    private fun clearPreviewLoading() {
        commit(currentState().copy(previewLoading = false))
    }

    private fun resolvedState(): IntegralDeductionState =
        resolveIntegralDeductionState(currentState(), currentContext())

    /**
     * All writes go through here, so no caller stores an unresolved state.
     */
    private fun commit(state: IntegralDeductionState) {
        updateState(resolveIntegralDeductionState(state, currentContext()))
    }

    companion object {
        /**
         * Fixed increment used by Increase and Decrease.
         */
        const val STEP_COUNT = 100
        const val DEFAULT_PREVIEW_DEBOUNCE_MS = 500L
    }
}

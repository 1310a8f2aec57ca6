/*
 * Drives a decimal precision test screen, where events either edit the input fields, run the
 * predefined precision cases in a batch, or compute one operation from the current inputs. Both
 * computations run on the injected default dispatcher and publish their outcome through
 * updateState. The running flag allows only one computation at a time, and task keeps that job so
 * leaving the page can cancel it.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.mvi.MviViewModel
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Runs all decimal precision cases and live calculations on the default dispatcher.
 *
 * 所有小数精度用例和实时计算均在默认调度器上执行。
 */
class DecimalPrecisionTestViewModel(
    dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : MviViewModel<DecimalPrecisionTestState, DecimalPrecisionTestEvent, DecimalPrecisionTestEffect>(
    DecimalPrecisionTestState(),
    dispatchers,
) {
    /**
     * Holds the most recently launched computation, and only LeavePage cancels it.
     */
    private var task: Job? = null

    override fun handleEvent(event: DecimalPrecisionTestEvent) {
        // LeavePage is checked before the running guard, so it can always cancel a job in flight
        // and reset running.
        if (event is DecimalPrecisionTestEvent.LeavePage) {
            task?.cancel()
            updateState { it.copy(running = false) }
            return
        }
        // While a computation runs, every other event is dropped, including edits, so the inputs
        // cannot change in the middle of a run.
        if (currentState.running) return
        when (event) {
            DecimalPrecisionTestEvent.RunAll -> {
                updateState { it.copy(running = true, results = emptyList()) }
                task = launch {
                    val results = withContext(dispatchers.default) {
                        decimalPrecisionCases.map {
                            // Checks for cancellation between cases, so leaving the page stops the
                            // batch after the current case rather than after every case.
                            coroutineContext.ensureActive()
                            runDecimalPrecisionCase(it)
                        }
                    }
                    updateState { it.copy(running = false, results = results) }
                }
            }

            DecimalPrecisionTestEvent.Calculate -> {
                // Takes a snapshot of the inputs before launching, so the calculation uses the
                // values present when Calculate arrived.
                val input = currentState
                updateState { it.copy(running = true, result = null, error = null) }
                task = launch {
                    val result = withContext(dispatchers.default) {
                        // Any exception becomes a failed Result, including a scale such as "abc"
                        // that cannot be parsed, and its message becomes the error shown in the
                        // state.
                        runCatching {
                            DecimalArithmetic.calculate(
                                left = input.left,
                                right = input.right,
                                operation = input.operation,
                                scale = input.scale.toIntOrNull()
                                    ?: throw IllegalArgumentException("请输入有效的小数位数"),
                                rounding = input.rounding,
                            )
                        }
                    }
                    updateState {
                        it.copy(
                            running = false,
                            result = result.getOrNull(),
                            error = result.exceptionOrNull()?.message,
                        )
                    }
                }
            }

            // Editing any input clears the previous result and error.
            is DecimalPrecisionTestEvent.EditLeft -> updateState { it.copy(left = event.value, result = null, error = null) }
            is DecimalPrecisionTestEvent.EditRight -> updateState { it.copy(right = event.value, result = null, error = null) }
            is DecimalPrecisionTestEvent.EditScale -> updateState { it.copy(scale = event.value, result = null, error = null) }
            is DecimalPrecisionTestEvent.SelectOperation -> updateState { it.copy(operation = event.value, result = null, error = null) }
            is DecimalPrecisionTestEvent.SelectRounding -> updateState { it.copy(rounding = event.value, result = null, error = null) }
            DecimalPrecisionTestEvent.LeavePage -> Unit
        }
    }
}

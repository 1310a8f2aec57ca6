/*
 * A base class for screen view models that keeps one observable state, takes UI events in and
 * sends one-time effects out. The UI calls sendEvent, which runs the subclass's handleEvent. The
 * handler changes state through updateState, reading the old state from currentState, and emits
 * effects through sendEffect. The UI observes uiState and collects effect. Coroutines started
 * through launch live in viewModelScope, so they end when the view model is cleared.
 */
package com.garderex.userapp.core.mvi

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garderex.userapp.core.util.DefaultDispatcherProvider
import com.garderex.userapp.core.util.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * 标准 MVI 基类：
 *
 * - [uiState]：单一可观测状态（StateFlow），UI 只读；
 * - [sendEvent]：UI → ViewModel 的单一入口，交由 [handleEvent] 处理；
 * - [effect]：一次性副作用（Toast/导航），走 Channel，避免粘性事件；
 * - [launch]：在 `viewModelScope` 中启动协程。
 */
abstract class MviViewModel<S : UiState, E : UiEvent, F : UiEffect>(
    initialState: S,
    val dispatchers: DispatcherProvider = DefaultDispatcherProvider(),
) : ViewModel() {

    private val _uiState = MutableStateFlow(initialState)
    val uiState: StateFlow<S> = _uiState.asStateFlow()

    /**
     * A buffered channel keeps effects sent while no collector is active, and receiveAsFlow gives
     * each effect to one collector only, so it is not replayed.
     */
    private val _effect = Channel<F>(Channel.BUFFERED)
    val effect: Flow<F> = _effect.receiveAsFlow()

    /** 当前状态快照；用于事件处理器内基于旧状态做更新，并便于单元测试断言。 */
    val currentState: S get() = _uiState.value

    /** 处理一次用户/系统事件。建议在 UI 层以 `onClick = { vm.sendEvent(...) }` 形式触发。 */
    fun sendEvent(event: E) {
        // Runs synchronously on the caller's thread; any async work is up to handleEvent.
        handleEvent(event)
    }

    /** 以 `(旧状态) -> 新状态` 的纯函数更新状态；旧状态既是接收者也是参数（`copy(...)`、`it.copy(...)` 均可）。 */
    fun updateState(reduce: S.(S) -> S) {
        // Reads the current value and then assigns the result. A result equal to the old state
        // emits nothing, because StateFlow skips equal values.
        _uiState.value = currentState.let { it.reduce(it) }
    }

    fun sendEffect(effect: F) {
        // Sending happens in a coroutine because send can suspend when the buffer is full, and
        // this method is not a suspend function.
        viewModelScope.launch { _effect.send(effect) }
    }

    /** `viewModelScope` 的轻量封装，协程的调度器由业务方按需传入即可。 */
    protected fun launch(
        context: CoroutineContext = EmptyCoroutineContext,
        block: suspend CoroutineScope.() -> Unit,
    ): Job = viewModelScope.launch(context, block = block)

    protected abstract fun handleEvent(event: E)
}

/*
 * Turns a flow of flag pairs into updates of a Compose state, so the danmaku list changes its
 * follow-latest mode only when asked.
 */
package com.garderex.userapp.feature.live

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 弹幕自动跟随：第一项为 true 时，用第二项更新 followLatest
 */
internal class WrappedFlowCollector(
    private val followLatest: MutableState<Boolean>
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val (shouldUpdate, isAtBottom) = value
        // A false first flag leaves followLatest unchanged. For example, (false, true) does
        // nothing.
        if (shouldUpdate) {
            followLatest.value = isAtBottom
        }
    }
}

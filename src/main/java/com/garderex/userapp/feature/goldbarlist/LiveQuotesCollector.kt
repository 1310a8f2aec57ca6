/*
 * Collects batches of market ticks into a shared snapshot map keyed by metal, keeping only the
 * newest tick for each metal.
 */
package com.garderex.userapp.feature.goldbarlist

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.garderex.userapp.data.remote.MetalMarketTick
import com.garderex.userapp.domain.model.MetalType

import kotlinx.coroutines.flow.FlowCollector

/**
 * 将收到的行情按金属类型写入 SnapshotStateMap，同类型新行情覆盖旧值。
 */
internal class LiveQuotesCollector(
    private val liveQuotes: SnapshotStateMap<MetalType, MetalMarketTick>,
) : FlowCollector<List<MetalMarketTick>> {
    override suspend fun emit(value: List<MetalMarketTick>) {
        for (tick in value) {
            // If one batch has two ticks for the same metal, the later one wins.
            liveQuotes[tick.metal] = tick
        }
    }
}

/*
 * The performance diagnostics tool page: app version, device, memory, file cache, network,
 * start-up and telemetry readings from PerformanceDiagnosticsViewModel, with refresh, a network
 * reset and a frame sample of 120 frames measured here and handed back to the view model.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.UiTestTags
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.profile.ProfileNavBar

/**
 * Frame sampling is done by this screen itself. Every other action is an event sent to the view
 * model, and every reading is drawn from its state.
 */
@Composable
internal fun PerformanceDiagnosticsScreen(viewModel: PerformanceDiagnosticsViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // While a sample runs, each frame's duration is measured from the one before it.
    if (state.frameSampling) {
        // Keyed on Unit inside the if, the effect starts when frameSampling becomes true. If the
        // flag turns false first, leaving composition cancels it and no result is sent. The first
        // withFrameNanos only sets the baseline, so 121 frames are awaited to get 120 durations.
        LaunchedEffect(Unit) {
            var last = withFrameNanos { it }
            // Each duration is the frame time minus the previous one, in nanoseconds. For example,
            // frames at 0, 16.7 and 33.4 ms give two durations of about 16.7 ms. last is updated
            // inside the lambda so the next frame is measured from this one.
            val durations = List(120) { withFrameNanos { now -> (now - last).also { last = now } } }
            viewModel.sendEvent(PerformanceDiagnosticsEvent.CompleteFrameSample(summarizeFrameDurations(durations)))
        }
    }
    Column(Modifier.fillMaxSize().background(AppColors.surface).testTag(UiTestTags.PerformanceDiagnostics.SCREEN)) {
        ProfileNavBar("性能诊断", "performance_diagnostics", onBack)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            TextButton(onClick = { viewModel.sendEvent(PerformanceDiagnosticsEvent.RefreshAll) }, content = refreshButtonContent)
            TextButton(onClick = { viewModel.sendEvent(PerformanceDiagnosticsEvent.ResetNetwork) }, content = clearNetworkStatsButtonContent)
            // Disabled while sampling, so no second StartFrameSample can be sent before the
            // running one reports back.
            TextButton(onClick = { viewModel.sendEvent(PerformanceDiagnosticsEvent.StartFrameSample) }, enabled = !state.frameSampling) {
                Text(if (state.frameSampling) "采样中" else "帧率采样", color = AppColors.textGold, style = AppTypography.body)
            }
        }
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        ) {
            // The lines are rebuilt on every recomposition. A reading that is null is left out
            // rather than shown empty.
            val lines = buildList {
                add("应用版本：${state.appVersion}")
                if (state.refreshing) add("正在刷新…")
                state.statusMessage?.let(::add)
                state.platform?.let { add("设备：${it.platformName} ${it.osVersion} ${it.deviceModel}，${it.processorCount} 核") }
                // The peak falls back to 0 when none is recorded, which prints as 0.0MB.
                state.memory?.let { add("常驻内存：${it.residentBytes.mb()}，峰值 ${(state.memoryPeakBytes ?: 0L).mb()}") }
                state.fileCache?.let { add("文件缓存：${it.fileCount} 个，${it.totalBytes.mb()}") }
                add("网络：${state.availability}，请求 ${state.networkSnapshot.requestCount} 次，失败 ${state.networkSnapshot.failureCount} 次")
                // Latency appears only once an average exists. A missing P95 prints as 0ms.
                state.networkSnapshot.averageDurationMs?.let { add("平均耗时 ${it}ms，P95 ${state.networkSnapshot.p95DurationMs ?: 0}ms") }
                state.startupSnapshot?.let { add("启动耗时：${it.totalDurationMs}ms") }
                // The estimated fps is shown to one decimal, for example 59.94 becomes 59.9.
                state.frameResult?.let { add("帧率：${"%.1f".format(it.estimatedFps)} fps，${it.frameCount} 帧，${it.level}") }
                state.lastEvent?.let { add("最近事件：$it") }
                state.lastError?.let { add("最近错误：$it") }
            }
            lines.forEach { Text(it, color = AppColors.textPrimary, style = AppTypography.body) }
        }
    }
}

/**
 * Divides by 1,048,576 (2^20), so 5,242,880 bytes prints as 5.0MB. format uses the default locale,
 * so the decimal separator follows the device setting.
 */
private fun Long.mb(): String = "%.1fMB".format(this / 1_048_576.0)

/*
 * The capability test tool page: one row per CapabilityTestItem that runs it through
 * CapabilityTestViewModel and shows its last result, plus an entry to the system settings.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.profile.ProfileNavBar

private val capabilityRows = listOf(
    CapabilityRow(CapabilityTestItem.CAMERA_PERMISSION, "相机权限"),
    CapabilityRow(CapabilityTestItem.PHOTO_PERMISSION, "相册权限"),
    CapabilityRow(CapabilityTestItem.MICROPHONE_PERMISSION, "麦克风权限"),
    CapabilityRow(CapabilityTestItem.NOTIFICATION_PERMISSION, "通知权限"),
    CapabilityRow(CapabilityTestItem.CAMERA_CAPTURE, "拍照"),
    CapabilityRow(CapabilityTestItem.PHOTO_SAVE, "保存图片到相册"),
    CapabilityRow(CapabilityTestItem.PHOTO_UPLOAD, "选图上传"),
    CapabilityRow(CapabilityTestItem.FILE_PICK, "选择文件"),
    CapabilityRow(CapabilityTestItem.AUDIO_RECORD, "录音"),
    CapabilityRow(CapabilityTestItem.PAYMENT, "支付能力"),
)

@Composable
fun CapabilityTestScreen(viewModel: CapabilityTestViewModel, onBack: () -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    DisposableEffect(viewModel) { onDispose { viewModel.sendEvent(CapabilityTestEvent.LeavePage) } }
    Column(Modifier.fillMaxSize().background(AppColors.surfaceMuted)) {
        ProfileNavBar("能力测试", "capability_test", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            capabilityRows.forEach { row ->
                val result = state.results[row.item]
                val title = when {
                    state.runningItem == row.item -> "${row.title}（测试中）"
                    row.item == CapabilityTestItem.AUDIO_RECORD && state.recording -> "${row.title}（点击停止）"
                    else -> row.title
                }
                CapabilityLine(title, result?.let { (if (it.success) "✓ " else "✗ ") + it.message }, Modifier.testTag("capability_${row.item.name.lowercase()}")) {
                    viewModel.sendEvent(CapabilityTestEvent.Run(row.item))
                }
            }
            CapabilityLine("打开系统设置", state.result?.message) { viewModel.sendEvent(CapabilityTestEvent.OpenSettings) }
        }
    }
}

@Composable
private fun CapabilityLine(title: String, result: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(
        modifier.fillMaxWidth().background(AppColors.surface).clickable(onClick = onClick)
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.medium),
    ) {
        Row { Text(title, color = AppColors.textPrimary, style = AppTypography.body); Spacer(Modifier.weight(1f)) }
        result?.let { Text(it, color = AppColors.textSecondary, style = AppTypography.hint) }
    }
}

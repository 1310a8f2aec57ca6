/*
 * The internal debug page of non-production builds: the business server in use, the server switch
 * (applyServerSwitch; a production build locks it, as ApiConfig.runtimeSwitchAllowed says) and the
 * entries of the other tool pages.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.di.SharedModule
import com.garderex.userapp.core.network.ApiConfig
import com.garderex.userapp.core.network.ApiEnvironment
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.feature.auth.applyServerSwitch
import com.garderex.userapp.feature.profile.ProfileNavBar
import com.garderex.userapp.navigation.AppRoutes
import kotlinx.coroutines.launch

private val toolPages = listOf(
    "性能诊断" to AppRoutes.PERFORMANCE_DIAGNOSTICS,
    "能力测试" to AppRoutes.CAPABILITY_TEST,
    "图标库" to AppRoutes.ICON_CATALOG,
    "小数精度测试" to AppRoutes.DECIMAL_PRECISION_TEST,
    "UI 适配测试" to AppRoutes.UI_ADAPTATION_TEST,
)

@Composable
fun InternalDebugScreen(module: SharedModule, onBack: () -> Unit, onOpen: (String) -> Unit) {
    val env by ApiConfig.environment.collectAsState()
    val customDomain by ApiConfig.customDomain.collectAsState()
    val switchAllowed by ApiConfig.runtimeSwitchAllowed.collectAsState()
    var showSwitch by remember { mutableStateOf(false) }
    val selectedEnv = remember { mutableStateOf(env) }
    val customDraft = remember { mutableStateOf(customDomain.orEmpty()) }
    val customSelected = remember { mutableStateOf(customDomain != null) }
    val customAddressError = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(Modifier.fillMaxSize().background(AppColors.surfaceMuted)) {
        ProfileNavBar("内部调试", "internal_debug", onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            DebugRow("当前环境", customDomain ?: "${env.label}（${env.profileName}）") {}
            DebugRow("切换服务器", if (switchAllowed) "" else "生产构建不可切换") {
                if (switchAllowed) {
                    selectedEnv.value = env
                    customAddressError.value = false
                    showSwitch = true
                }
            }
            toolPages.forEach { (title, route) -> DebugRow(title, "") { onOpen(route) } }
        }
    }

    if (showSwitch) {
        AppConfirmDialog(
            title = "切换服务器",
            confirmText = "切换",
            confirmLoading = switching.value,
            onConfirm = {
                switching.value = true
                scope.launch {
                    applyServerSwitch(module, { showSwitch = false }, selectedEnv, customDraft, customSelected, customAddressError, switching)
                }
            },
            onDismissRequest = { showSwitch = false },
            content = {
                Column {
                    ApiEnvironment.entries.forEach { option ->
                        val picked = !customSelected.value && selectedEnv.value == option
                        Text(
                            (if (picked) "● " else "○ ") + option.label,
                            modifier = Modifier.fillMaxWidth().clickable {
                                selectedEnv.value = option
                                customSelected.value = false
                            }.padding(vertical = AppSpacing.small),
                            style = AppTypography.body,
                        )
                    }
                    Text(
                        (if (customSelected.value) "● " else "○ ") + "自定义地址",
                        modifier = Modifier.fillMaxWidth().clickable { customSelected.value = true }.padding(vertical = AppSpacing.small),
                        style = AppTypography.body,
                    )
                    if (customSelected.value) {
                        OutlinedTextField(
                            value = customDraft.value,
                            onValueChange = { customDraft.value = it; customAddressError.value = false },
                            modifier = Modifier.fillMaxWidth().testTag("internal_debug_custom"),
                            placeholder = { Text("http://127.0.0.1:18081") },
                            singleLine = true,
                        )
                    }
                    if (customAddressError.value) Text("地址无效，请检查后重试", color = AppColors.error, style = AppTypography.hint)
                }
            },
        )
    }
}

@Composable
private fun DebugRow(title: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(AppColors.surface).clickable(onClick = onClick).padding(AppSpacing.large)) {
        Text(title, color = AppColors.textPrimary, style = AppTypography.body)
        Spacer(Modifier.weight(1f))
        Text(value, color = AppColors.textSecondary, style = AppTypography.hint)
    }
}

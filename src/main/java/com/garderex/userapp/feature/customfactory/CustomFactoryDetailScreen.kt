/*
 * The custom factory product detail (定制详情) in its plainest form: the product, the process and
 * weight choices, the form items, quantity and remark, the agreements, the order confirmation and
 * the material top-up confirmation. Effects of CustomFactoryDetailViewModel go through
 * CustomFactoryDetailEffectCollector; submitting asks for login first through sendDetailEvent.
 */
package com.garderex.userapp.feature.customfactory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.repository.AuthRepository
import com.garderex.userapp.feature.materialtopup.MaterialTopUpCheckout
import kotlinx.coroutines.launch

/**
 * Selectable chip for process and weight options. When selected, it swaps its text and background
 * colours. The first padding sits outside the background and leaves a 4dp gap between chips. The
 * second sits inside it, so the tap area is the coloured chip itself.
 */
@Composable
private fun Choice(name: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        name,
        color = if (selected) AppColors.surface else AppColors.textPrimary,
        modifier = Modifier.padding(4.dp)
            .background(if (selected) AppColors.textPrimary else AppColors.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}

/**
 * Renders from the view model's state and forwards every user action as an event. No validation or
 * calculation happens here. onNavigateMaterialPayment takes a checkout plus a callback that
 * receives a Double, and it is handed straight to the effect collector.
 */
@Composable
fun CustomFactoryDetailScreen(
    viewModel: CustomFactoryDetailViewModel,
    authRepository: AuthRepository?,
    onBack: () -> Unit,
    onRequireLogin: () -> Unit,
    onOrderCreated: (String) -> Unit,
    onRequireRealName: () -> Unit,
    onNavigateMaterialPayment: (MaterialTopUpCheckout, (Double) -> Unit) -> Unit,
) {
    // collectAsState keeps collecting for as long as the screen is in composition, whatever the
    // lifecycle state.
    val state by viewModel.uiState.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Effects go to one collector object, built from the snackbar host, the navigation callbacks
    // and the view model itself.
    LaunchedEffect(viewModel) {
        viewModel.effect.collect(
            CustomFactoryDetailEffectCollector(snackbarHostState, onOrderCreated, onRequireRealName, onNavigateMaterialPayment, viewModel),
        )
    }
    // Load has its own effect because collect above never returns. If Load were placed after it in
    // the same block, it would never be sent.
    LaunchedEffect(viewModel) { viewModel.sendEvent(CustomFactoryDetailEvent.Load) }
    // Shorthand used by every control below.
    val send: (CustomFactoryDetailEvent) -> Unit = { viewModel.sendEvent(it) }
    Scaffold(
        topBar = { AppTopBar(title = "定制详情", pagePath = "custom_factory_detail", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = AppColors.background,
    ) { padding ->
        val detail = state.detail
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A loaded detail wins over an error: the form shows even if state.error is also set.
            // With neither, the loading text stays.
            when {
                detail != null -> {
                    Text(detail.name, style = AppTypography.pageTitle, color = AppColors.textPrimary)
                    Text(
                        "${detail.categoryName} · 工期 ${detail.deliveryDays} 天 · 误差 ${detail.weightTolerance}",
                        style = AppTypography.hint,
                        color = AppColors.textSecondary,
                    )
                    Text("工艺", style = AppTypography.body, color = AppColors.textPrimary)
                    Row {
                        // One chip per process. The chip whose id matches selectedProcessId is
                        // highlighted, and a tap sends only that id.
                        detail.processList.forEach { process ->
                            Choice("${process.name} ${process.feePerGramYuan}元/克", process.id == state.selectedProcessId) {
                                send(CustomFactoryDetailEvent.SelectProcess(process.id))
                            }
                        }
                    }
                    Text("金重", style = AppTypography.body, color = AppColors.textPrimary)
                    // When weightInputType is true, the weight is typed freely: the raw text goes
                    // to the view model on every change, and the label shows minWeight and
                    // maxWeight as the range. Otherwise the fixed weight configs are offered as
                    // chips.
                    if (detail.weightInputType) {
                        OutlinedTextField(
                            value = state.weightInput,
                            onValueChange = { send(CustomFactoryDetailEvent.ChangeWeight(it)) },
                            label = { Text("金重（${detail.minWeight}-${detail.maxWeight}g）") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        Row {
                            detail.goldWeightConfigList.forEach { config ->
                                Choice("${config.specificationName} ${config.weight}g", config.id == state.selectedWeightConfigId) {
                                    send(CustomFactoryDetailEvent.SelectWeightConfig(config.id))
                                }
                            }
                        }
                    }
                    // Errors are looked up by key: the weight under "weight", each form item under
                    // "form_" followed by its id. The message text is shown as is.
                    state.validationErrors["weight"]?.let { Text(it, color = AppColors.textSecondary) }
                    // A form item with no stored value reads as an empty string.
                    detail.formItemList.forEach { item ->
                        val value = state.formValues[item.id].orEmpty()
                        // Only formType "upload" or "image" becomes an upload button; every other
                        // type, unknown ones included, is a text field. The label checks the
                        // uploading state first, so a re-upload shows 上传中… even when a value is
                        // already stored.
                        if (item.formType == "upload" || item.formType == "image") {
                            TextButton(onClick = { send(CustomFactoryDetailEvent.PickFormImage(item.id)) }) {
                                Text(
                                    when {
                                        item.id in state.uploadingFormIds -> "${item.title}：上传中…"
                                        value.isNotBlank() -> "${item.title}：已上传"
                                        else -> "上传${item.title}"
                                    },
                                )
                            }
                        } else {
                            // A non-blank unit is appended in full-width brackets: title 尺寸 with
                            // unit mm gives 尺寸（mm）. A blank unit adds nothing, and defaultContent
                            // appears only as a placeholder, not as a value.
                            OutlinedTextField(
                                value = value,
                                onValueChange = { send(CustomFactoryDetailEvent.ChangeFormValue(item.id, it)) },
                                label = { Text(item.title + item.unit.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()) },
                                placeholder = { Text(item.defaultContent) },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        state.validationErrors["form_${item.id}"]?.let { Text(it, color = AppColors.textSecondary) }
                    }
                    // The quantity row appears only when the product allows it. The buttons send
                    // the current quantity minus or plus one with no bound here, so at 1 a tap on
                    // − sends 0.
                    if (detail.enableQuantitySelection) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("数量", modifier = Modifier.padding(top = 12.dp))
                            TextButton(onClick = { send(CustomFactoryDetailEvent.ChangeQuantity(state.quantity - 1)) }) { Text("－") }
                            Text("${state.quantity}", modifier = Modifier.padding(top = 12.dp))
                            TextButton(onClick = { send(CustomFactoryDetailEvent.ChangeQuantity(state.quantity + 1)) }) { Text("＋") }
                        }
                    }
                    OutlinedTextField(
                        value = state.remark,
                        onValueChange = { send(CustomFactoryDetailEvent.ChangeRemark(it)) },
                        label = { Text("备注") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The checkbox sends a toggle rather than the new value, so the agreed flag is
                    // owned by the view model. The two links open the agreement dialog below.
                    Row {
                        Checkbox(checked = state.agreed, onCheckedChange = { send(CustomFactoryDetailEvent.ToggleAgreement) })
                        TextButton(onClick = { send(CustomFactoryDetailEvent.ShowAgreement) }) { Text("《云加工协议》") }
                        TextButton(onClick = { send(CustomFactoryDetailEvent.ShowAntiFraudAgreement) }) { Text("《反诈安全协议》") }
                    }
                    // sendDetailEvent runs in a coroutine from the screen's scope. The button is
                    // disabled while a submit or a material check is in progress.
                    Button(
                        onClick = { scope.launch { sendDetailEvent(authRepository, onRequireLogin, viewModel, CustomFactoryDetailEvent.RequestSubmit) } },
                        enabled = !state.submitting && !state.checkingMaterial,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("立即定制") }
                }
                // The error text also works as the back button.
                state.error != null -> TextButton(onClick = onBack) { Text("${state.error}，返回") }
                else -> Text("加载中…")
            }
        }
    }
    // One dialog serves both agreements, and when both flags are set, the cloud processing one is
    // shown. Confirm and dismiss send the same events whichever agreement is open.
    if (state.showAgreement || state.showAntiFraudAgreement) {
        AlertDialog(
            onDismissRequest = { send(CustomFactoryDetailEvent.DismissAgreement) },
            title = { Text(if (state.showAgreement) "云加工协议" else "反诈安全协议") },
            text = {
                Text(
                    if (state.agreementLoading) "加载中…" else if (state.showAgreement) state.agreementHtml else state.antiFraudHtml,
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
            confirmButton = { TextButton(onClick = { send(CustomFactoryDetailEvent.ConfirmAgreement) }) { Text("同意") } },
            dismissButton = { TextButton(onClick = { send(CustomFactoryDetailEvent.DismissAgreement) }) { Text("关闭") } },
        )
    }
    // materialInsufficient has three states: null while the balance check runs, then true or
    // false. The confirm button is disabled under the same conditions as the main submit button.
    if (state.showConfirmation) {
        AlertDialog(
            onDismissRequest = { send(CustomFactoryDetailEvent.DismissConfirmation) },
            title = { Text("确认定制") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        when (state.materialInsufficient) {
                            null -> "正在查询账户余料…"
                            true -> "账户余料不足，确认后将补足余料"
                            false -> "账户余料充足"
                        },
                    )
                    // The agreement text is shown only when it is not blank.
                    if (state.confirmationAgreementHtml.isNotBlank()) Text(state.confirmationAgreementHtml, style = AppTypography.hint)
                }
            },
            confirmButton = {
                TextButton(onClick = { send(CustomFactoryDetailEvent.ConfirmSubmit) }, enabled = !state.submitting && !state.checkingMaterial) {
                    Text(if (state.submitting) "提交中…" else "确认提交")
                }
            },
            dismissButton = { TextButton(onClick = { send(CustomFactoryDetailEvent.DismissConfirmation) }) { Text("取消") } },
        )
    }
    // Shown whenever topUpConfirmation is set, independently of the other dialogs. Its description
    // comes from the confirmation object, and confirm is disabled while a top-up is running.
    state.topUpConfirmation?.let { confirmation ->
        AlertDialog(
            onDismissRequest = { send(CustomFactoryDetailEvent.DismissMaterialTopUp) },
            title = { Text("补充余料") },
            text = { Text(confirmation.getDescription()) },
            confirmButton = {
                TextButton(onClick = { send(CustomFactoryDetailEvent.ConfirmMaterialTopUp) }, enabled = !state.isToppingUp) {
                    Text(if (state.isToppingUp) "提交中…" else "去补料")
                }
            },
            dismissButton = { TextButton(onClick = { send(CustomFactoryDetailEvent.DismissMaterialTopUp) }) { Text("取消") } },
        )
    }
}

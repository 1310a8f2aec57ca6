/*
 * Shows a debug page for checking decimal arithmetic. It has a summary card that runs every preset
 * case, a manual calculator card, and one card per case result. The public screen remembers a
 * DecimalPrecisionTestViewModel, collects its state, and sends `LeavePage` when it leaves
 * composition. The private content function holds no state of its own: it draws the given state
 * and turns every tap or edit into a DecimalPrecisionTestEvent passed to `onEvent`. The two
 * private helpers only supply the shared card and scrolling-row layouts.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

@Composable
fun DecimalPrecisionTestScreen(onBack: () -> Unit) {
    // With no keys, `remember` keeps one model for as long as this call stays in composition;
    // leaving and re-entering the screen builds a fresh model with fresh state.
    val model = remember { DecimalPrecisionTestViewModel() }
    // `collectAsState` without an initial value is the StateFlow overload, so the first frame uses
    // the flow's current value and each later emission recomposes the page.
    val state by model.uiState.collectAsState()
    // Keyed on the remembered model, so `onDispose` runs once when the screen leaves composition,
    // giving the model its only exit signal.
    DisposableEffect(model) { onDispose { model.sendEvent(DecimalPrecisionTestEvent.LeavePage) } }
    // The bound reference `model::sendEvent` is the single path by which the content reports user
    // actions.
    DecimalPrecisionTestContent(state, model::sendEvent, onBack)
}

@Composable
private fun DecimalPrecisionTestContent(
    state: DecimalPrecisionTestState,
    onEvent: (DecimalPrecisionTestEvent) -> Unit,
    onBack: () -> Unit,
) {
    AppPageScaffold(
        title = "十进制精度测试",
        pagePath = "decimal_precision_test",
        onBack = onBack,
        containerColor = AppColors.background,
        topBarLayout = AppTopBarDefaults.standard44(),
        systemBars = AppPageSystemBars(AppColors.surface, AppColors.surface),
    ) {
        // Order is fixed: two static items, then one card per result, all spaced by the same card
        // gap.
        LazyColumn(
            contentPadding = PaddingValues(AppSpacing.pageHorizontal),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.cardGap),
        ) {
            item {
                DecimalTestCard {
                    Text("BigNum 0.3.10 · Android / iOS 共用", style = AppTypography.sectionTitle, color = AppColors.textPrimary)
                    Text(
                        "全程使用十进制字符串。库没有Long式固定最大、最小值；本页输入最多256字符，结果支持0至18位小数。",
                        style = AppTypography.hint,
                        color = AppColors.textSecondary,
                    )
                    // Recounted on every recomposition; failures are derived, so 10 results with 7
                    // passing show 7 passed, 3 failed, 10 total.
                    val passed = state.results.count { it.passed }
                    // While no results exist, the count shown is the size of the preset case list
                    // rather than a result tally.
                    Text(
                        if (state.results.isEmpty()) "预置${decimalPrecisionCases.size}项 · 尚未运行" else "通过 $passed · 失败 ${state.results.size - passed} · 共 ${state.results.size}项",
                        style = AppTypography.body,
                        color = AppColors.textPrimary,
                    )
                    // Disabled while `running`, so this button cannot start a second run before
                    // the first finishes.
                    Button(
                        onClick = { onEvent(DecimalPrecisionTestEvent.RunAll) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.running,
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.actionGold, contentColor = AppColors.textPrimary),
                    ) { Text(if (state.running) "运行中…" else "运行全部用例", style = AppTypography.body) }
                }
            }
            item {
                DecimalTestCard {
                    Text("手动验证", style = AppTypography.sectionTitle, color = AppColors.textPrimary)
                    DecimalChoiceRow {
                        // One chip per DecimalOperation entry, in declaration order; selection
                        // compares against `state.operation`.
                        DecimalOperation.entries.forEach { operation ->
                            FilterChip(
                                selected = state.operation == operation,
                                onClick = { onEvent(DecimalPrecisionTestEvent.SelectOperation(operation)) },
                                label = { Text(operation.label, style = AppTypography.hint) },
                                enabled = !state.running,
                            )
                        }
                    }
                    // A controlled field: it shows `state.left`, so typed text only appears once
                    // the model writes the edit back into state.
                    OutlinedTextField(
                        value = state.left, onValueChange = { onEvent(DecimalPrecisionTestEvent.EditLeft(it)) },
                        modifier = Modifier.fillMaxWidth(), enabled = !state.running, textStyle = AppTypography.body,
                        label = { Text("左操作数") },
                    )
                    // ROUND takes a single operand, so the right field is hidden; `state.right`
                    // itself is left unchanged here.
                    if (state.operation != DecimalOperation.ROUND) {
                        OutlinedTextField(
                            value = state.right, onValueChange = { onEvent(DecimalPrecisionTestEvent.EditRight(it)) },
                            modifier = Modifier.fillMaxWidth(), enabled = !state.running, textStyle = AppTypography.body,
                            label = { Text("右操作数") },
                        )
                    }
                    // Scale stays a raw string, so parsing it and enforcing the 0–18 range fall to
                    // the model.
                    OutlinedTextField(
                        value = state.scale, onValueChange = { onEvent(DecimalPrecisionTestEvent.EditScale(it)) },
                        modifier = Modifier.fillMaxWidth(), enabled = !state.running, textStyle = AppTypography.body,
                        label = { Text("保留位数 0-18") }, singleLine = true,
                    )
                    DecimalChoiceRow {
                        DecimalRounding.entries.forEach { rounding ->
                            FilterChip(
                                selected = state.rounding == rounding,
                                onClick = { onEvent(DecimalPrecisionTestEvent.SelectRounding(rounding)) },
                                label = { Text(rounding.label, style = AppTypography.hint) },
                                enabled = !state.running,
                            )
                        }
                    }
                    // Calculation runs on the current left, right, scale, operation and rounding
                    // held in state, not on any local copy.
                    Button(
                        onClick = { onEvent(DecimalPrecisionTestEvent.Calculate) },
                        modifier = Modifier.fillMaxWidth(), enabled = !state.running,
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.actionGold, contentColor = AppColors.textPrimary),
                    ) { Text("计算", style = AppTypography.body) }
                    // Wrapped so the user can select and copy the result or error text.
                    SelectionContainer {
                        Text(
                            text = when {
                                state.error != null -> "计算失败：${state.error}"
                                state.result != null -> "结果：${state.result}"
                                else -> "输入数值后点击计算"
                            },
                            style = AppTypography.body,
                            color = if (state.error != null) AppColors.error else AppColors.textPrimary,
                        )
                    }
                }
            }
            // The case title is the lazy key, so titles must be unique across results; duplicate
            // keys make LazyColumn throw.
            items(state.results, key = { it.case.title }) { result ->
                DecimalTestCard {
                    Text(
                        text = (if (result.passed) "通过" else "失败") + " · ${result.case.category} · ${result.case.title}",
                        style = AppTypography.body,
                        color = if (result.passed) AppColors.success else AppColors.error,
                    )
                    SelectionContainer {
                        // A case with an expected error shows that error as its expectation;
                        // otherwise it shows the expected value.
                        Text("${result.case.expression}\n预期：${result.case.expectedError ?: result.case.expected}\n实际：${result.actual}", style = AppTypography.hint, color = AppColors.textSecondary)
                    }
                }
            }
        }
    }
}

/**
 * Shared card: full width, surface background clipped to the card shape, children stacked with
 * small gaps.
 */
@Composable
private fun DecimalTestCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().background(AppColors.surface, AppShapes.card).padding(AppSpacing.cardContent),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Scrolls horizontally, so chips wider than the screen stay reachable instead of being squeezed;
 * each row keeps its own scroll position.
 */
@Composable
private fun DecimalChoiceRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // The lambda is not RowScope-typed, so children cannot use Row-only modifiers such as
        // weight.
        content()
    }
}

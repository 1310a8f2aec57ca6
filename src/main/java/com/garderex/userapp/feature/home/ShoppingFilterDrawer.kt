/*
 * Shows a filter panel on the right side of a full-screen dialog, where the user edits a local
 * draft of ShopFilters. ShoppingFilterDrawer owns the draft and a debounced match count. It passes
 * the draft down to FeeSection (fee range inputs plus preset options) and FacetSection (option
 * grids that can fold), and they send changes back up as new ShopFilters values. FilterGrid lays
 * out the toggle cells for both sections. FilterDrawerActions holds reset and confirm, and confirm
 * is disabled while draft.feeError is set. The caller only receives filters through onApply;
 * onDismiss serves the tap-outside strip and the dialog's own dismiss.
 */
package com.garderex.userapp.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppFormStyles
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.domain.model.ShopFilterGroup
import com.garderex.userapp.domain.model.ShopFilters

import kotlinx.coroutines.delay

/**
 * 本地草稿；确认后才提交到外层已应用的筛选快照。
 */
@Composable
fun ShoppingFilterDrawer(
    groups: List<ShopFilterGroup>,
    applied: ShopFilters,
    appliedCount: Long,
    countMatches: suspend (ShopFilters) -> Long?,
    onDismiss: () -> Unit,
    onApply: (ShopFilters) -> Unit,
) {
    // Seeded from applied on first composition. The remember has no key, so later recompositions
    // keep the user's edits rather than resetting to applied.
    var draft by remember { mutableStateOf(applied) }
    // Keyed on draft and appliedCount, so every draft change recomputes this value. If the draft
    // equals applied, it is appliedCount at once. Otherwise it is null until the effect below
    // fills it. For example, toggling an option makes the confirm text plain; toggling it back
    // shows appliedCount again with no query.
    var resultCount by remember(draft, appliedCount) {
        mutableStateOf(appliedCount.takeIf { draft == applied })
    }

    // Keyed on draft, so each new draft cancels the previous run, even mid-delay, and only a draft
    // left unchanged for 300 ms reaches countMatches. An equal draft already has its count. A
    // draft with a fee error skips counting, so resultCount stays null.
    LaunchedEffect(draft) {
        if (draft == applied || draft.feeError != null) return@LaunchedEffect
        // 防抖后再统计匹配数量
        delay(300)
        resultCount = countMatches(draft)
    }

    // usePlatformDefaultWidth = false lets the Row below span the whole window instead of the
    // platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val focusManager = LocalFocusManager.current
        // Squares the end corners because the panel sits flush against the end edge.
        val panelShape = AppShapes.dialog
            .copy(topEnd = CornerSize(0.dp), bottomEnd = CornerSize(0.dp))
        // Weights 1:4 split the width: the start fifth is a tap target that dismisses, and the
        // panel takes the remaining four fifths.
        Row(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(
                        onClickLabel = "关闭筛选",
                        role = Role.Button,
                        onClick = onDismiss,
                    )
                    .semantics { contentDescription = "关闭筛选" },
            )
            Column(
                Modifier
                    .weight(4f)
                    .fillMaxHeight()
                    .clip(panelShape)
                    .background(AppColors.surface),
            ) {
                // weight(1f) gives the scrolling content only the height left over, so the divider
                // and action row stay pinned at the bottom.
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(
                            horizontal = AppSpacing.large,
                            vertical = AppSpacing.medium,
                        ),
                    verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
                ) {
                    // key(group.id) ties each section's remembered state, such as FacetSection's
                    // expanded flag, to the group's id rather than its position in the list.
                    groups.forEach { group ->
                        key(group.id) {
                            // A "fee" group always renders inputs, even with no preset options.
                            // Any other group with no options renders nothing.
                            if (group.kind == "fee") {
                                FeeSection(
                                    group = group,
                                    filters = draft,
                                    focusManager = focusManager,
                                    onChange = { draft = it },
                                )
                            } else if (group.options.isNotEmpty()) {
                                FacetSection(
                                    group = group,
                                    filters = draft,
                                    onToggle = { optionId ->
                                        draft = draft.toggle(optionId)
                                    },
                                )
                            }
                        }
                    }
                }

                HorizontalDivider(color = AppColors.divider)
                // Reset clears focus first so an active fee field drops focus before its text is
                // replaced. It then sets the draft to a fresh ShopFilters(), which triggers a new
                // count if that differs from applied. Confirm hands over the draft but does not
                // call onDismiss itself.
                FilterDrawerActions(
                    resultCount = resultCount,
                    confirmEnabled = draft.feeError == null,
                    onReset = {
                        focusManager.clearFocus()
                        draft = ShopFilters()
                    },
                    onConfirm = {
                        focusManager.clearFocus()
                        onApply(draft)
                    },
                )
            }
        }
    }
}

@Composable
private fun FilterDrawerActions(
    resultCount: Long?,
    confirmEnabled: Boolean,
    onReset: () -> Unit,
    onConfirm: () -> Unit,
) {
    val rowShape = AppShapes.card
    // Keeps only the card shape's bottom-end corner; the row's clip supplies the outer rounding.
    val buttonShape = AppShapes.card.copy(
        topStart = CornerSize(0.dp),
        topEnd = CornerSize(0.dp),
        bottomStart = CornerSize(0.dp),
    )
    val buttonGap = AppSpacing.tiny
    // The row background doubles as the confirm button's fill, since the confirm Box draws no
    // background of its own. Disabling recolours both the fill and the border.
    val rowColor = if (confirmEnabled) {
        AppFormStyles.primaryBackground
    } else {
        AppFormStyles.disabledBackground
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = AppSpacing.large, vertical = AppSpacing.small)
            .height(IntrinsicSize.Min)
            .clip(rowShape)
            .background(rowColor)
            .border(AppBorders.standard, rowColor, rowShape),
    ) {
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .heightIn(min = AppFormStyles.buttonMinHeight)
                .background(AppFormStyles.secondaryBackground, buttonShape)
                .clickable(role = Role.Button, onClick = onReset)
                .padding(buttonGap),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "重置",
                color = AppFormStyles.buttonContent,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // A null count gives the bare label; a count of 42 gives the label with "42件商品" appended.
        val confirmText =
            if (resultCount == null) "确定" else "确定（${resultCount}件商品）"
        // enabled = confirmEnabled blocks taps while the draft has a fee error. The reset button
        // stays active.
        Box(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .heightIn(min = AppFormStyles.buttonMinHeight)
                .clickable(
                    enabled = confirmEnabled,
                    role = Role.Button,
                    onClick = onConfirm,
                )
                .padding(buttonGap),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                confirmText,
                color = AppFormStyles.buttonContent,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

@Composable
private fun FacetSection(
    group: ShopFilterGroup,
    filters: ShopFilters,
    onToggle: (Long) -> Unit,
) {
    // 重量与适用人群分组始终展开，不可折叠
    val canCollapse = group.kind != "weight" &&
        group.code != "audience" &&
        (group.code.isNotEmpty() || group.name != "适用人群")
    // Starts expanded. Being saveable, the flag survives configuration changes and is read only
    // when canCollapse is true.
    var expanded by rememberSaveable { mutableStateOf(true) }
    // Describes the action the next tap will take, not the current state; stateDescription reports
    // the state.
    val toggleLabel = "${if (expanded) "收起" else "展开"}${group.name}"
    val headerModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp)
        .let { base ->
            if (canCollapse) {
                // The header is clickable only for foldable groups, so fixed groups expose no
                // button role to accessibility services.
                base.clickable(
                    onClickLabel = toggleLabel,
                    role = Role.Button,
                    onClick = { expanded = !expanded },
                ).semantics {
                    stateDescription = if (expanded) "已展开" else "已收起"
                }
            } else {
                base
            }
        }

    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Row(
            headerModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                group.name,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (canCollapse) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        if (expanded) "收起" else "展开",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    SortIcon(
                        if (expanded) SortGlyph.UP else SortGlyph.DOWN,
                        AppColors.textSecondary,
                        iconSize = 18.dp,
                    )
                }
            }
        }
        // Fixed groups always show the grid whatever expanded holds.
        if (!canCollapse || expanded) {
            // Selection is membership of the option id in the shared filters.choices. The
            // add-or-remove logic lives in toggle, so choices in other groups are kept.
            FilterGrid(
                options = group.options,
                label = { it.label },
                selected = { it.id in filters.choices },
                onSelect = { onToggle(it.id) },
            )
        }
    }
}

@Composable
private fun FeeSection(
    group: ShopFilterGroup,
    filters: ShopFilters,
    focusManager: FocusManager,
    onChange: (ShopFilters) -> Unit,
) {
    // optionIds holds this group's preset ids. It is what lets typed ranges and presets exclude
    // each other without touching choices from other groups.
    val options = group.options
    val optionIds = options.map { it.id }.toSet()
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        Text(
            "${group.name}（元/克）",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Typing either bound removes every preset of this group from choices, so a typed
            // range and a preset are never both active.
            FeeInput(
                value = filters.minFee,
                placeholder = "最低工费",
                modifier = Modifier.weight(1f),
                onChange = {
                    onChange(
                        filters.copy(
                            choices = filters.choices - optionIds,
                            minFee = it,
                        ),
                    )
                },
            )
            Text(
                "–",
                color = AppColors.textHint,
                style = MaterialTheme.typography.bodyMedium,
            )
            FeeInput(
                value = filters.maxFee,
                placeholder = "最高工费",
                modifier = Modifier.weight(1f),
                onChange = {
                    onChange(
                        filters.copy(
                            choices = filters.choices - optionIds,
                            maxFee = it,
                        ),
                    )
                },
            )
        }
        // The error text comes from the draft itself, and the same value disables confirm and
        // skips counting in the parent.
        filters.feeError?.let {
            Text(
                it,
                color = AppColors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Picking a preset clears focus and empties both fee fields. It also keeps at most one
        // preset from this group. With presets 12 and 13 and choices {5, 12}, tapping 13 gives {5,
        // 13}, and tapping 12 gives {5}.
        FilterGrid(
            options = options,
            label = { it.label },
            selected = { it.id in filters.choices },
            onSelect = { option ->
                focusManager.clearFocus()
                onChange(
                    filters.copy(
                        choices = (filters.choices - optionIds)
                            .let { current ->
                                if (option.id in filters.choices) current
                                else current + option.id
                            },
                        minFee = "",
                        maxFee = "",
                    ),
                )
            },
        )
    }
}

@Composable
private fun FeeInput(
    value: String,
    placeholder: String,
    modifier: Modifier,
    onChange: (String) -> Unit,
) {
    val textStyle = MaterialTheme.typography.bodyMedium.copy(
        color = AppColors.textPrimary,
        textAlign = TextAlign.Center,
    )
    // The field is controlled by value, so rejected input never reaches onChange and the shown
    // text stays as it was. Commas become dots before the check, so "1,5" is tested and stored as
    // "1.5".
    BasicTextField(
        value = value,
        onValueChange = { proposed ->
            val normalized = proposed.replace(',', '.')
            if (ShopFilters.acceptsFeeInput(normalized)) onChange(normalized)
        },
        modifier = modifier.semantics { contentDescription = placeholder },
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        decorationBox = { innerText ->
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .background(AppColors.surfaceMuted, AppShapes.input)
                    .padding(horizontal = AppSpacing.small),
                contentAlignment = Alignment.Center,
            ) {
                // The placeholder is drawn under the inner text only while empty, and it
                // disappears with the first accepted character.
                if (value.isEmpty()) {
                    Text(placeholder, color = AppColors.textHint, style = textStyle)
                }
                innerText()
            }
        },
    )
}

@Composable
private fun <T> FilterGrid(
    options: List<T>,
    label: (T) -> String,
    selected: (T) -> Boolean,
    onSelect: (T) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
        // Rows of three cells each. Empty options produce no rows.
        options.chunked(3).forEach { rowOptions ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                rowOptions.forEach { option ->
                    val selectedValue = selected(option)
                    // toggleable ignores the proposed boolean and calls onSelect. The caller
                    // decides the new state, which may also deselect other options, as FeeSection
                    // does.
                    Box(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 40.dp)
                            .clip(AppShapes.input)
                            .background(
                                if (selectedValue) AppColors.actionGold
                                else AppColors.surfaceMuted,
                            )
                            .toggleable(
                                value = selectedValue,
                                role = Role.Checkbox,
                                onValueChange = { onSelect(option) },
                            )
                            .padding(
                                horizontal = AppSpacing.tiny,
                                vertical = AppSpacing.small,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label(option),
                            color = AppColors.textPrimary,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep a third of the
                // width. Seven options give rows of 3, 3 and 1, and the last row gets two spacers.
                repeat(3 - rowOptions.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

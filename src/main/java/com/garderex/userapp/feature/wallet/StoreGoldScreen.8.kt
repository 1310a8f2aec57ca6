/*
 * Renders the input parts of the store-gold deposit form: a logistics card with a searchable
 * courier picker and a tracking-number field, and a non-logistics layout with weight, order number
 * and photo upload. Both composables hold no state of their own; every value comes in as a
 * parameter or from StoreGoldState, and every keystroke, focus change, pick or removal goes out as
 * a StoreGoldEvent through onEvent. The new values only show up when the caller recomposes with
 * updated state. The fixed testTag strings are the hooks UI tests use to find each field, so
 * renaming them breaks those tests.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography

/**
 * Used as the border colour of the photo upload card, so that card's outline matches the muted
 * surface tone.
 */
private val StoreGoldUploadBg = AppColors.surfaceMuted

/**
 * The courier field shows carrierSearch, the raw typed text, while carrierName is only compared
 * against options to highlight the chosen one. Validation errors are shown per field, depending on
 * which ExpressValidationError value the caller passes.
 */
@Composable
private fun LogisticsInputCard(
    title: String,
    carrierName: String,
    expressNo: String,
    carrierFocused: Boolean,
    carrierOptions: List<ExpressCarrier>,
    carrierSearch: String,
    carrierLoading: Boolean,
    showCarrierDropdown: Boolean,
    validationError: ExpressValidationError?,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // The thin boxes are fixed vertical gaps around each label, kept the same size as the other
    // spacers in the card.
    InputCard(title = title) {
        Box(modifier = Modifier.height(AppSpacing.small))
        AppMinorLabel(text = "物流公司")
        Box(modifier = Modifier.height(AppSpacing.small))
        // 物流公司输入框（搜索式，固定字段 testTag: store_gold_logistics_company）
        AppTextField(
            value = carrierSearch,
            onValueChange = { onEvent(StoreGoldEvent.CarrierSearchChanged(it)) },
            singleLine = true,
            placeholder = "请输入物流公司",
            error = if (validationError == ExpressValidationError.INVALID_CARRIER) {
                "请从下拉列表中选择物流公司"
            } else {
                null
            },
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focus ->
                    onEvent(StoreGoldEvent.CarrierFocusChanged(focus.isFocused))
                }
                .testTag("store_gold_logistics_company"),
        )

        // 下拉候选区：有候选时最多显示 dropdownMaxItems 条（固定字段 testTag: store_gold_carrier_dropdown）
        if (showCarrierDropdown && carrierOptions.isNotEmpty()) {
            // The box is capped at dropdownMaxItems rows of dropdownItemHeight; with, say, 5 rows
            // of 40dp it never grows past 200dp, and the inner scroll only comes into play if the
            // content is taller than that cap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = StoreGoldLayout.dropdownMaxItems * StoreGoldLayout.dropdownItemHeight)
                    .clip(AppShapes.card)
                    .background(AppColors.surface)
                    .border(AppBorders.standard, AppColors.border, AppShapes.card)
                    .verticalScroll(rememberScrollState())
                    .testTag("store_gold_carrier_dropdown"),
            ) {
                Column {
                    // Options past dropdownMaxItems are never drawn, so a long result list is cut
                    // off rather than scrolled. A tap sends the whole option back, not just its
                    // name.
                    carrierOptions.take(StoreGoldLayout.dropdownMaxItems).forEachIndexed { index, option ->
                        Text(
                            text = option.carrierName,
                            style = AppTypography.body,
                            color = if (option.carrierName == carrierName) AppColors.primary else AppColors.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(StoreGoldLayout.dropdownItemHeight)
                                .clickable { onEvent(StoreGoldEvent.CarrierSelected(option)) }
                                .padding(horizontal = AppSpacing.medium, vertical = AppSpacing.small),
                        )
                        // Dividers go only between rows: with three visible options, indices 0 and
                        // 1 get one and the last row does not.
                        if (index < carrierOptions.take(StoreGoldLayout.dropdownMaxItems).size - 1) {
                            AppDivider()
                        }
                    }
                }
            }
        }

        // 加载中或无匹配时的提示（固定字段 testTag: store_gold_carrier_empty）
        if (carrierLoading) {
            // Loading takes priority over the no-match hint, and both reuse one testTag, so at
            // most one of them is on screen at a time.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppSpacing.medium)
                    .testTag("store_gold_carrier_empty"),
                contentAlignment = Alignment.Center,
            ) {
                AppMinorLabel(text = "加载中...")
            }
        } else if (carrierSearch.isNotBlank() && carrierOptions.isEmpty() && carrierFocused) {
            // The no-match hint needs all three conditions: non-blank search text, an empty option
            // list and a focused field. Blurring the field or clearing the text hides it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(AppSpacing.medium)
                    .testTag("store_gold_carrier_empty"),
                contentAlignment = Alignment.Center,
            ) {
                AppMinorLabel(text = "无匹配物流公司")
            }
        }

        Box(modifier = Modifier.height(AppSpacing.small))
        AppMinorLabel(text = "快递单号")
        // An edit longer than EXPRESS_NO_MAX_LENGTH is dropped whole and no event is sent, so the
        // field keeps its previous text; pasting a string even one character over the limit
        // changes nothing. The format hint shows only when the caller reports INVALID_TRACKING.
        Box(modifier = Modifier.height(AppSpacing.small))
        // 快递单号输入框（固定字段 testTag: store_gold_tracking_number）
        AppTextField(
            value = expressNo,
            onValueChange = { if (it.length <= StoreGoldLayout.EXPRESS_NO_MAX_LENGTH) onEvent(StoreGoldEvent.ExpressNoChanged(it)) },
            singleLine = true,
            placeholder = "请输入快递单号",
            error = if (validationError == ExpressValidationError.INVALID_TRACKING) {
                "请输入8-32位字母或数字的快递单号"
            } else {
                null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("store_gold_tracking_number"),
        )
        // The trailing gap keeps the last field from touching the card's bottom edge.
        Box(modifier = Modifier.height(AppSpacing.small))
    }
}

// ---------------------------------------------------------------------------
// 非物流存金内容（固定字段 testTags 对齐）
// ---------------------------------------------------------------------------

@Composable
private fun NonLogisticsContent(
    state: StoreGoldState,
    onEvent: (StoreGoldEvent) -> Unit,
) {
    // The padding comes after verticalScroll, so it sits inside the scrolling area and scrolls
    // away with the content instead of staying fixed. spacedBy puts the same gap between the two
    // input rows and the upload card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(
                start = AppSpacing.pageHorizontal,
                top = AppSpacing.pageVertical,
                end = AppSpacing.pageHorizontal,
                bottom = AppSpacing.large,
            )
            .testTag("store_gold_content"),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
    ) {
        // 存金克数
        NonLogisticsInputRow(
            label = "存金克数",
            value = state.nonLogisticsWeight,
            placeholder = "请输入重量(g)",
            keyboardType = KeyboardType.Decimal,
            testTag = "store_gold_no_logistics_weight",
            onValueChange = { onEvent(StoreGoldEvent.NonLogisticsWeightChanged(it)) },
        )

        // 淘宝订单号
        NonLogisticsInputRow(
            label = "淘宝订单号",
            value = state.taobaoOrderNo,
            placeholder = "请输入淘宝订单号",
            keyboardType = KeyboardType.Text,
            testTag = "store_gold_no_logistics_order",
            onValueChange = { onEvent(StoreGoldEvent.TaobaoOrderNoChanged(it)) },
        )

        // 实物图片上传
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = StoreGoldLayout.nonLogisticsUploadCardHeight)
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .border(AppBorders.standard, StoreGoldUploadBg, AppShapes.card)
                .padding(AppSpacing.large)
                .testTag("store_gold_no_logistics_upload_card"),
            verticalArrangement = Arrangement.Top,
        ) {
            // The section title is drawn separately from the upload area's own label, so both
            // texts appear.
            Text(
                text = "实物图片",
                style = AppTypography.body,
                color = wTextDark,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(AppSpacing.small))
            // The uploading flag comes straight from state, and picks and removals only raise
            // events. The image list changes only after the caller updates nonLogisticsImages.
            DepositImageUploadArea(
                images = state.nonLogisticsImages,
                hint = "点击上传实物图片",
                label = "实物图片",
                testTag = "store_gold_no_logistics_upload",
                uploading = state.uploading,
                onPick = { onEvent(StoreGoldEvent.PickNonLogisticsImage) },
                onRemove = { onEvent(StoreGoldEvent.RemoveNonLogisticsImage(it)) },
            )
        }
    }
}

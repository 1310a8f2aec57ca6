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

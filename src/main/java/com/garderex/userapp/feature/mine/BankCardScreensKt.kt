/*
 * Lays out the add-or-edit bank card page and connects its remembered Compose states to
 * BankCardViewModel events. BankCardAddContent keeps no state of its own. It takes a BankCardState
 * plus callbacks, wraps BankCardAddForm in a top bar and a fixed delete/save bar, and passes every
 * user action up. The private helpers give callers a way to wire those callbacks. The region
 * picker state holds the label of the open picker, or null when it is closed, and the bank picker
 * state is a visibility flag. Opening a picker sends a load event, and choosing a region sends a
 * change event and then clears the label.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppDimens
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.navigation.AppRoutes

/**
 * These page colours are aliases of theme tokens, so changing AppColors changes this page too;
 * CardPageBg also colours the system navigation bar.
 */
private val CardPageBg = AppColors.background
private val BankCardAddTextDark = AppColors.textPrimary
private val BankCardAddDivider = AppColors.divider

// Accessors for the editor screen's remembered states.
private fun editorText(state: MutableState<String>): String = state.value

/**
 * A null value means no region picker is open; any other value is the label given to
 * openRegionPicker.
 */
private fun regionPickerLabel(state: MutableState<String?>): String? = state.value

private fun bankPickerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setBankPickerVisible(state: MutableState<Boolean>, visible: Boolean) {
  state.value = visible
}

// Opens the region picker for the given label and asks for the region list.
private fun openRegionPicker(
  viewModel: BankCardViewModel,
  regionPicker: MutableState<String?>,
  label: String,
) {
  // The label is set before the request, so the picker shows at once while the region list still
  // arrives through the view model.
  regionPicker.value = label
  // Regions are requested every time a picker opens, with no check for a list already held.
  viewModel.sendEvent(BankCardEvent.LoadRegions)
}

// Loads the bank names once, unless already present or loading, then shows the bank picker.
private fun openBankPicker(
  viewModel: BankCardViewModel,
  uiState: State<BankCardState>,
  bankPicker: MutableState<Boolean>,
) {
  // Checking both the list and the loading flag stops a second tap from sending a duplicate
  // request while one is still running. If a load ends with an empty list, the next open asks
  // again.
  if (uiState.value.bankNames.isEmpty() && !uiState.value.bankNamesLoading) {
    viewModel.sendEvent(BankCardEvent.LoadBankNames)
  }
  // The picker opens whether or not the names have arrived, so it may show an empty list at first.
  setBankPickerVisible(bankPicker, true)
}

// Applies the picked province or city and closes the region picker.
private fun selectRegion(
  viewModel: BankCardViewModel,
  province: Boolean,
  regionPicker: MutableState<String?>,
  name: String,
) {
  // The boolean picks the event: true sends ProvinceChanged and false sends CityChanged, both
  // carrying the chosen name.
  viewModel.sendEvent(
    if (province) BankCardEvent.ProvinceChanged(name) else BankCardEvent.CityChanged(name),
  )
  // Clearing the label closes the picker only after the change has been sent.
  regionPicker.value = null
}

/**
 * Renders the screen from state and callbacks alone. accountId defaults to state.editAccountId,
 * and editing defaults to whether that id is non-null. With a default state, the page therefore
 * opens in add mode, with the add title, the route tag built from a null id and a disabled delete
 * button.
 */
@Composable
fun BankCardAddContent(
  state: BankCardState = BankCardState(),
  accountId: Long? = state.editAccountId,
  editing: Boolean = accountId != null,
  onBack: () -> Unit = {},
  onAccountTypeChange: (String) -> Unit = {},
  onHolderNameChange: (String) -> Unit = {},
  onAccountNumberChange: (String) -> Unit = {},
  onRegionPicker: (String) -> Unit = {},
  onBranchChanged: (String) -> Unit = {},
  onOpenBankPicker: () -> Unit = {},
  onDefaultChange: (Boolean) -> Unit = {},
  onDelete: () -> Unit = {},
  onSubmit: () -> Unit = {},
) {
  // Space for the keyboard and navigation bar comes from imePadding here and navigationBarsPadding
  // on the bottom bar, with contentWindowInsets set to zero.
  AppPageScaffold(
    title = if (editing) "编辑卡片" else "新增卡片",
    testTag = AppRoutes.cardEditor(accountId = accountId),
    modifier = Modifier
      .imePadding()
      .testTag("settings_card_editor_screen"),
    onBack = onBack,
    colors = AppTopBarDefaults.colors(containerColor = Color.White, contentColor = BankCardAddTextDark),
    height = BankCardAddLayout.navigationBarHeight,
    backgroundColor = CardPageBg,
    topBarLayout = AppTopBarDefaults.custom(
      height = BankCardAddLayout.navigationBarHeight,
      titleHorizontalPadding = AppSpacing.large,
      navigationStart = 24.dp,
      navigationEnd = 24.dp,
      actionsStart = 24.dp,
      actionsEnd = 24.dp,
      titleTextSize = AppTypography.pageTitle.fontSize,
      titleLineHeight = AppTypography.pageTitle.lineHeight,
      titleFontWeight = FontWeight.Bold,
      dividerColor = BankCardAddDivider,
    ),
    bottomBar = {
      Surface(
        modifier = Modifier
          .fillMaxWidth()
          .navigationBarsPadding(),
        color = AppColors.surface,
        shadowElevation = AppDimens.topBarElevation,
      ) {
        // The bar is a fixed 62 dp tall: the divider takes its own thickness and the Row's
        // weight(1f) fills the rest.
        Column(modifier = Modifier.height(62.dp)) {
          HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = AppColors.divider,
          )
          Row(
            modifier = Modifier
              .fillMaxWidth()
              .weight(1f)
              .padding(
                start = AppSpacing.large,
                top = 12.dp,
                end = AppSpacing.large,
                bottom = AppSpacing.medium,
              ),
            horizontalArrangement = Arrangement.spacedBy(AppSpacing.extraSmall),
          ) {
            // Delete is enabled only when editing and no delete is running. In add mode it still
            // shows but is disabled, and taps are blocked while a delete is running.
            BankCardSecondaryButton(
              text = "删除",
              enabled = editing && !state.deleting,
              color = AppColors.danger,
              onClick = onDelete,
              modifier = Modifier
                .weight(1f)
                .height(BankCardAddLayout.actionButtonHeight)
                .testTag("settings_card_delete_button"),
            )
            // The save button takes state.saving as its loading flag and always gets onSubmit; no
            // enabled flag is passed here.
            BankCardPrimaryButton(
              text = if (editing) "保存" else "保存",
              loading = state.saving,
              onClick = onSubmit,
              modifier = Modifier
                .weight(1f)
                .height(BankCardAddLayout.actionButtonHeight)
                .testTag("settings_card_save_button"),
            )
          }
        }
      }
    },
    designWidthDp = BankCardAddLayout.designWidth,
    systemBars = AppPageSystemBars(
      statusBarColor = Color.White,
      navigationBarColor = CardPageBg,
      statusBarHeight = BankCardAddLayout.statusBarHeight,
    ),
    contentWindowInsets = WindowInsets(0, 0, 0, 0),
  ) { innerPadding ->
    BankCardAddForm(
      editing = editing,
      state = state,
      onAccountTypeChange = onAccountTypeChange,
      onHolderNameChange = onHolderNameChange,
      onAccountNumberChange = onAccountNumberChange,
      onRegionPicker = onRegionPicker,
      onBranchChanged = onBranchChanged,
      onOpenBankPicker = onOpenBankPicker,
      onDefaultChange = onDefaultChange,
      padding = innerPadding,
    )
  }
}

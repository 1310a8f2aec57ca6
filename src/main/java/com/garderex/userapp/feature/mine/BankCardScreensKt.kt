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

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppDimens
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.navigation.AppRoutes
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_order_chevron_right_vector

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

/*
 * Composable slots for the bank-card add/edit screen, both driven by the same BankCardState. The
 * footer slot turns the editorLoading and submitting flags into an enabled state for its buttons.
 * The body slot chooses between a centred spinner and a scrolling form. Neither slot keeps state
 * of its own; all callbacks pass straight through to BankCardAddFooter and BankCardAddFormCard.
 */

/**
 * Colour of the editing spinner below.
 */
private val BankCardGold: Color = AppColors.actionGold

@Composable
private fun BankCardAddFooterSlot(
    state: BankCardState,
    isEditable: Boolean,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
) {
    // addAllowed is true only when neither flag is set, so the footer stays disabled both while an
    // existing card loads and while a submit is in flight. isEdit receives isEditable unchanged.
    BankCardAddFooter(
        addAllowed = !state.editorLoading && !state.submitting,
        submitting = state.submitting,
        isEdit = isEditable,
        onBack = onBack,
        onSubmit = onSubmit,
    )
}

// Shows a loading spinner while an existing card is being loaded for editing, otherwise the form.
@Composable
private fun BankCardAddBodySlot(
    isEditable: Boolean,
    state: BankCardState,
    onAccountNameChange: (String) -> Unit,
    onAccountNoChange: (String) -> Unit,
    onBankNameChange: (String) -> Unit,
    onBranchChange: (String) -> Unit,
    onBankAreaChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onAccountTypeChange: (String) -> Unit,
    bodyPadding: PaddingValues,
) {
    // The spinner appears only in edit mode. In add mode the form shows even if editorLoading is
    // true, though the footer is still disabled by that flag.
    if (isEditable && state.editorLoading) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = BankCardGold,
                strokeWidth = AppBorders.progress,
            )
        }
    } else {
        // Padding is applied after verticalScroll, so it sits inside the scrolled content and
        // scrolls with it. No bottom padding is set.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(
                start = BankCardAddLayout.formHorizontalPadding,
                top = BankCardAddLayout.formTopPadding,
                end = BankCardAddLayout.formHorizontalPadding,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BankCardAddFormCard(
                state = state,
                onAccountNameChange = onAccountNameChange,
                onAccountNoChange = onAccountNoChange,
                onBankNameChange = onBankNameChange,
                onBranchChange = onBranchChange,
                onBankAreaChange = onBankAreaChange,
                onSubmit = onSubmit,
                onAccountTypeChange = onAccountTypeChange,
            )
            // The tip takes accountType from state, so it recomposes whenever the selected account
            // type changes.
            BankCardSecurityTip(accountType = state.accountType)
        }
    }
}

/*
 * Builds two private form rows for a bank-card screen in Compose. One is a right-aligned
 * single-line text field that shows grey placeholder text while it is empty. The other is a bank
 * selector row that shows the chosen bank name or a prompt, followed by a tinted chevron. The text
 * field is fully controlled: the caller owns the value and gets every edit through onValueChange.
 * The selector row clears focus and hides the soft keyboard before it calls the caller's handler.
 */

/**
 * Fixed light grey used for placeholder and prompt text in both rows.
 */
private val BankCardAddPlaceholder = Color(0xFFCCCCCC)


private val CardTextGray = AppColors.textHint

// 右对齐的单行输入框，内容为空时显示占位文本
@Composable
private fun BankCardAddInputRow(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    testTag: String
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(testTag),
        singleLine = true,
        textStyle = AppTypography.body.copy(
            color = BankCardAddTextDark,
            textAlign = TextAlign.End
        ),
        cursorBrush = SolidColor(BankCardGold),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Only an empty string shows the placeholder, so a value of spaces hides it. The
                // bank row instead checks isBlank.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = AppTypography.body,
                        lineHeight = AppTypography.body.lineHeight,
                        color = BankCardAddPlaceholder
                    )
                }
                // The placeholder and the editable text share the CenterEnd box, so the hint sits
                // where the cursor will appear. Drawing inner() last keeps the text on top.
                inner()
            }
        }
    )
}

/**
 * Clickable row that shows the selected bank or a "请选择" prompt built from the label.
 */
@Composable
private fun BankCardBankRow(
    bankName: String,
    onClick: () -> Unit,
    label: String = "开户银行"
) {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keying remember on all three inputs reuses one lambda across recompositions and rebuilds it
    // when any input changes, so a stale onClick is never called.
    val openPicker = remember(focusManager, keyboardController, onClick) {
        {
            // 打开选择器前统一收键盘和焦点
            focusManager.clearFocus(force = true)
            // The keyboard controller can be null, and then only focus is cleared.
            keyboardController?.hide()
            onClick()
        }
    }
    // The default label gets the fixed test tag "settings_card_bank_picker", and any other label
    // becomes its own tag verbatim.
    BankCardAddRow(
        label,
        true,
        Modifier
            .testTag(if (label == "开户银行") "settings_card_bank_picker" else label)
            .cardNoRippleClickable(onClick = openPicker)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // For a blank bankName with the default label, this shows "请选择开户银行" in placeholder
            // grey. weight(1f) gives the text the width left after the spacer and the 12.dp icon,
            // and long names are cut to one line.
            Text(
                text = if (bankName.isBlank()) "请选择$label" else bankName,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                color = if (bankName.isBlank()) BankCardAddPlaceholder else BankCardAddTextDark,
                maxLines = 1,
                style = AppTypography.body
            )
            Spacer(Modifier.width(AppSpacing.small))
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                colorFilter = ColorFilter.tint(CardTextGray)
            )
        }
    }
}

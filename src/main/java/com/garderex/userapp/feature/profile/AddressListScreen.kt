/*
 * Shows the user's saved addresses on a themed page and drives the add, edit and delete flows
 * through local UI state. Addresses and region data come from the shared ProfileViewModel's
 * uiState. The screen sends Load once on entry and listens to the view model's one-off effect
 * stream for snackbar and tip messages. Local flags decide which overlay appears: showForm with
 * formAddress opens the address form, and deletingAddress opens the delete confirmation. Tapping a
 * card always passes that address to onSelect, and selectMode is passed on to each card and to the
 * route.
 */
package com.garderex.userapp.feature.profile

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTextStyle
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.model.AddressRegion
import com.garderex.userapp.domain.usecase.AddressCrudUseCase
import com.garderex.userapp.feature.order.OrderBottomSheet
import com.garderex.userapp.navigation.AppRoutes
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.figma_address_check_vector
import userapp.shared.generated.resources.figma_order_chevron_right_vector

private val PageBg = AppColors.background

private val CardBg = AppColors.surface

private val Gold = AppColors.actionGold

private val TextDark = AppColors.textPrimary

private val TextHint = AppColors.textHint

private val DividerColor = AppColors.divider

private val SwitchOff = Color(0xFFE5E5E5)

private val PressedGold = Color(0xFFE6C24E)

/**
 * 收货地址列表页
 *
 * 【页面职责】
 * 展示当前用户所有收货地址，支持：
 * - 浏览地址列表
 * - 新增 / 编辑地址（弹出 AddressFormScreen）
 * - 删除地址（需二次确认）
 * - 选择模式（selectMode = true）：点击地址项回传选中地址
 *
 * 【选择模式】
 * selectMode=true 时，点击地址卡片会调用 onSelect(address) 回调，将选中地址回传给调用方。
 *
 * @param viewModel 全局 ProfileViewModel，通过 uiState 获取地址列表
 * @param selectMode true=选择模式，false=管理模式
 * @param onBack 返回（上一页）
 * @param onSelect 选择模式下回传选中地址
 */
@Composable
fun AddressListScreen(
    viewModel: ProfileViewModel,
    onBack: () -> Unit = {},
    onSelect: (Address) -> Unit = {},
    selectMode: Boolean = false,
) {
    // Collection pauses while the lifecycle is below STARTED, so state picks up the newest value
    // when the screen comes back.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snackbar = remember { SnackbarHostState() }
    // Null means the form creates a new address; otherwise the form edits this address, and the
    // same value is passed to formSubmit.
    var formAddress by remember { mutableStateOf<Address?>(null) }
    // The form needs its own flag because a null formAddress is a valid open state, the
    // new-address case.
    val showFormState = remember { mutableStateOf(false) }
    var showForm by showFormState
    // A non-null value shows the delete confirmation for that address.
    var deletingAddress by remember { mutableStateOf<Address?>(null) }
    // A non-null message is drawn as an AppTip, the last child of the Box.
    val toastMsgState = remember { mutableStateOf<String?>(null) }
    val toastMsg by toastMsgState
    val scope = rememberCoroutineScope()

    // Because the key is Unit, Load is sent once each time the screen enters composition and is
    // not sent again on recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(ProfileEvent.Load)
    }

    LaunchedEffect(Unit) {
        // Errors wait behind their snackbar; a message closes the form when asked and shows as a
        // tip.
        viewModel.effect.collect(AddressListEffectCollector(snackbar, scope, showFormState, toastMsgState))
    }

    // The Box stacks its children, so the form, the dialog, the snackbar and the tip draw above
    // the scaffold in that order.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .testTag("address_list_screen"),
    ) {
        AppPageScaffold(
            title = "地址管理",
            pagePath = AppRoutes.addressList(selectMode),
            onBack = onBack,
            colors = AppTopBarDefaults.colors(PageBg, TextDark),
            topBarHeight = 44.dp,
            containerColor = PageBg,
            topBarLayout = AppTopBarDefaults.custom(
                44.dp,
                AppSpacing.large,
                24.dp,
                24.dp,
                24.dp,
                24.dp,
                AppTypography.pageTitle.fontSize,
                AppTypography.pageTitle.lineHeight,
                FontWeight.Bold,
            ),
            bottomBar = {
                // 新增地址：清空编辑目标后打开表单
                AddressManagementFooter {
                    // Clearing formAddress first matters: after an edit it still holds the last
                    // edited address, and the form would otherwise open prefilled.
                    formAddress = null
                    showForm = true
                }
            },
            contentWindowInsets = WindowInsets(0, 0, 0, 0),
            maxContentWidth = AddressManagementLayout.designWidth,
            systemBars = AppPageSystemBars(PageBg, PageBg, 44.dp),
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // No key is given, so each card's item state follows its position in the list.
                items(state.addresses) { address ->
                    AddressCard(
                        address = address,
                        selectMode = selectMode,
                        onClick = { onSelect(address) },
                        onEdit = {
                            formAddress = address
                            showForm = true
                        },
                        onDelete = { deletingAddress = address },
                        onSetDefault = { viewModel.sendEvent(ProfileEvent.SetDefaultAddress(address)) },
                    )
                }
            }
        }

        // ---- 地址表单弹层（Dialog）----
        if (showForm) {
            // onSubmit hands the request and the current formAddress to formSubmit, and it leaves
            // showForm unchanged. Only onCancel closes the form here.
            AddressFormScreen(
                initial = formAddress,
                regions = state.addressRegions,
                regionLoading = state.areAddressRegionsLoading,
                onLoadRegions = { viewModel.sendEvent(ProfileEvent.LoadAddressRegions) },
                onCancel = { showForm = false },
                onSubmit = { request: AddressCrudUseCase.Form ->
                    formSubmit(viewModel, formAddress, request)
                },
            )
        }

        // The lambda captures the target address. The dialog clears deletingAddress on dismiss,
        // and deleteConfirm receives a callback that clears it too.
        deletingAddress?.let { target ->
            AddressDeleteDialog(
                onDismiss = { deletingAddress = null },
                onConfirm = {
                    deleteConfirm(viewModel, target) { deletingAddress = null }
                },
            )
        }

        // ---- Snackbar ----
        AppSnackbarHost(
            hostState = snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 80.dp),
        )

        // Drawn last, the tip appears above every other layer.
        toastMsg?.let { msg ->
            AppTip(msg)
        }
    }
}

/*
 * Renders one saved address as a stateless card in Compose. The Address model feeds three stacked
 * rows: the merged address line, the recipient and phone, and a bottom row with the default marker
 * and two action buttons. Every interaction is passed out through the callback lambdas, so the
 * caller decides what select, edit, delete and set-default do. The only remembered value is the
 * set-default wrapper. It is keyed on the address and its callback, so it is rebuilt whenever
 * either changes. Test tags embed address.id, so each tag points to one card only while ids are
 * unique.
 */

/**
 * File-private aliases for the theme colours that the card reuses.
 */

// One saved address: full address line, contact line, default toggle and edit/delete actions.
// The whole card is clickable only in select mode.
@Composable
fun AddressCard(
    address: Address,
    selectMode: Boolean,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onSetDefault: () -> Unit
) {
    // Modifier order matters here. The clip comes before the background so the fill follows the
    // card shape. The click comes before the padding so the padded area also responds. The minimum
    // height keeps short cards at a uniform size.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.cardHeight)
            .testTag("address_card_${address.id}")
            .clip(AppShapes.card)
            .background(CardBg)
            .then(if (selectMode) Modifier.noRippleClickable(onClick) else Modifier)
            .padding(AppSpacing.large)
    ) {
        // Region and detail joined into one line, with full-width and ASCII commas removed.
        val fullAddress = "${address.region}${address.detail}".replace("，", "").replace(",", "")
        // The text is limited to one unwrapped line with an ellipsis, so a long address is cut at
        // the card edge instead of pushing the rows below it down.
        Text(
            text = fullAddress,
            color = TextDark,
            style = AppTypography.sectionTitle,
            fontWeight = FontWeight.Bold,
            lineHeight = AppTypography.sectionTitle.lineHeight,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 21.dp)
        )
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 17.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No overflow mode is set, so a very long recipient name is clipped rather than
            // ellipsized.
            Text(text = address.recipient, color = TextHint, style = AppTypography.body, maxLines = 1, softWrap = false)
            Spacer(
                modifier = Modifier.width(AppSpacing.medium)
            )
            // The phone is also single-line and sits directly after the name and the spacer, so a
            // long name can push it out of view.
            Text(text = address.phone, color = TextHint, style = AppTypography.body, maxLines = 1, softWrap = false)
        }
        Spacer(modifier = Modifier.height(AppSpacing.medium))
        // SpaceBetween puts the default toggle at the left edge and the action group at the right.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 28.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Setting the default is a no-op when this address already is the default.
            val setDefaultClick = remember(address, onSetDefault) { { if (!address.isDefault) onSetDefault() } }
            // The whole icon-and-label row is the tap target for setting the default, and taps go
            // through the guarded wrapper above.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.tiny),
                modifier = Modifier
                    .heightIn(min = 16.dp)
                    .testTag("address_set_default_${address.id}")
                    .noRippleClickable(setDefaultClick)
            ) {
                // The default state shows the check image. Otherwise the row shows an empty
                // bordered circle of the same 14dp size, so the label never shifts between states.
                if (address.isDefault) {
                    Image(
                        painter = painterResource(Res.drawable.figma_address_check_vector),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .size(14.dp)
                            .border(AppBorders.standard, TextHint, AppShapes.circle)
                    )
                }
                // The label turns gold only for the default address and stays in the hint colour
                // otherwise.
                Text(text = "设为默认", color = if (address.isDefault) AppColors.textGold else TextHint, style = AppTypography.body, fontWeight = FontWeight.Bold)
            }
            // The action group has a fixed width of 136dp, so the buttons sit in the same place on
            // every card whatever the address text.
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(AppSpacing.small),
                modifier = Modifier.width(136.dp)
            ) {
                // The edit button uses gold colours and carries the per-address tag used to find
                // it in tests.
                AddressActionButton("编辑", Gold, AppColors.textGold, "address_edit_${address.id}", onClick = onEdit)
                // The delete button uses the hint and dark text colours, and it forwards to
                // onDelete directly with no confirmation step in this composable.
                AddressActionButton("删除", TextHint, TextDark, "address_delete_${address.id}", onClick = onDelete)
            }
        }
    }
}

/*
 * Builds pieces of the address management screen: a fixed-size outlined action button, a centered
 * end-of-list marker, and a footer with the gold add button. Each takes sizes from
 * AddressManagementLayout or fixed dp values, and colors, shapes and type from the theme objects.
 * Each carries a test tag for UI tests, and clicks go through noRippleClickable with the caller's
 * lambda.
 */

/**
 * A fixed 64 by 28 dp box whose border color, text color and test tag come from the caller, so
 * differently styled buttons can share one layout. clip comes before border so both follow
 * largeCard.
 */
@Composable
private fun AddressActionButton(
    label: String,
    borderColor: Color,
    textColor: Color,
    testTag: String,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(64.dp, 28.dp)
            .testTag(testTag)
            .clip(AppShapes.largeCard)
            .border(AppBorders.standard, borderColor, AppShapes.largeCard)
            .noRippleClickable(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = textColor, style = AppTypography.hint, fontWeight = FontWeight.Bold)
    }
}

/**
 * heightIn sets only a minimum, so the row can grow if the hint text scales up. spacedBy with
 * CenterHorizontally keeps the two 80 dp rules and the label grouped in the middle.
 */
@Composable
fun AddressEndMarker() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.endMarkerHeight)
            .testTag("address_end_marker"),
        horizontalArrangement = Arrangement.spacedBy(AppSpacing.medium, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(80.dp).height(AppBorders.hairline).background(Color(0xFFCCCCCC)))
        Text("我也是有底线的", color = TextHint, style = AppTypography.hint, lineHeight = AppTypography.hint.lineHeight)
        Box(Modifier.width(80.dp).height(AppBorders.hairline).background(Color(0xFFCCCCCC)))
    }
}

/**
 * The outer box gives the footer its minimum height and padding. The inner pill fills the width
 * left after the horizontal padding and is at least 46 dp tall. clip precedes background so the
 * gold fill takes the pill shape.
 */
@Composable
private fun AddressManagementFooter(onAdd: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressManagementLayout.footerHeight)
            .padding(start = AppSpacing.large, top = AppSpacing.small, end = AppSpacing.large, bottom = AppSpacing.large),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag("address_add")
                .clip(AppShapes.pill)
                .background(Gold)
                .noRippleClickable(onAdd),
            contentAlignment = Alignment.Center,
        ) {
            Text("添加新地址", color = TextDark, style = AppTypography.sectionTitle, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Asks the user to confirm deleting an address, handing the fixed wording and the caller's confirm
 * and dismiss callbacks straight to AppConfirmDialog.
 */

/**
 * 删除地址确认对话框。
 */
@Composable
fun AddressDeleteDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The dialog gets its own test tag, and the confirm and cancel actions get theirs through
    // confirmModifier and dismissModifier, so UI tests can find each by a fixed string.
    AppConfirmDialog(
        title = "删除地址",
        message = "确定删除该地址？",
        confirmText = "确定",
        onConfirm = onConfirm,
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("address_delete_dialog"),
        confirmModifier = Modifier.testTag("address_delete_confirm"),
        dismissModifier = Modifier.testTag("address_delete_cancel"),
    )
}

/*
 * Collects one address (recipient, phone, region, detail, default flag) in local Compose state and
 * hands it to the caller as an AddressCrudUseCase.Form when the top-bar save text is tapped. Input
 * is limited as it is typed, trimmed at submit time, and the region field hands off to a picker
 * through onRegionClick instead of taking text.
 */

@Composable
fun AddressFormScreen(
    initial: Address?,
    regions: List<AddressRegion>,
    regionLoading: Boolean,
    onLoadRegions: () -> Unit,
    onCancel: () -> Unit,
    onSubmit: (AddressCrudUseCase.Form) -> Unit,
) {
    // Both handles are used to drop focus and hide the soft keyboard before submitting or opening
    // the region picker.
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Plain remember keeps these values across recompositions only, so a configuration change
    // resets the form.
    // An edited address seeds the fields; a new one starts empty.
    var recipient by remember(initial) { mutableStateOf(initial?.recipient.orEmpty()) }
    var phone by remember(initial) { mutableStateOf(initial?.phone.orEmpty()) }
    var region by remember(initial) { mutableStateOf(initial?.region.orEmpty()) }
    var addressId by remember(initial) { mutableStateOf(initial?.cityId) }
    var detail by remember(initial) { mutableStateOf(initial?.detail.orEmpty()) }
    var isDefault by remember(initial) { mutableStateOf(initial?.isDefault == true) }
    var showRegionPicker by remember { mutableStateOf(false) }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            AppTopBar(title = if (initial == null) "添加地址" else "编辑地址", pagePath = "address_form", onBack = onCancel,
                rightContent = { Text("保存", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurface, modifier = Modifier.padding(horizontal = AppSpacing.small).clickable(interactionSource = null, indication = null) {
                    // Focus and keyboard are dismissed before onSubmit; every text field is
                    // trimmed, so "  Li " becomes "Li", and Form takes its values in this exact
                    // positional order.
                    focusManager.clearFocus(true); keyboard?.hide(); onSubmit(AddressCrudUseCase.Form(recipient.trim(), phone.trim(), region.trim(), detail.trim(), isDefault, addressId))
                }.testTag("address_form_save")) })
        },
    ) {
        Column(Modifier.fillMaxSize().padding(start = AppSpacing.small, top = AppSpacing.medium, end = AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.medium), horizontalAlignment = Alignment.Start) {
            // The lambdas are positional and must match AddressFormCard's parameter order; phone
            // keeps digits only, so "138-0013-8000x" becomes "13800138000", capped at 11.
            AddressFormCard(recipient, phone, region, detail,
                { recipient = it.take(20) }, { phone = it.filter(Char::isDigit).take(11) },
                // Region is chosen from a picker, not typed
                { focusManager.clearFocus(true); keyboard?.hide(); onLoadRegions(); showRegionPicker = true },
                { detail = it.take(100) })
            // Each tap flips the current value, so two taps restore it.
            AddressDefaultCard(isDefault, { isDefault = !isDefault })
        }
    }
    if (showRegionPicker) {
        AddressRegionPickerSheet(
            regions = regions,
            loading = regionLoading,
            currentRegion = region,
            onRetry = onLoadRegions,
            onDismiss = { showRegionPicker = false },
            onConfirm = { picked, code ->
                region = picked
                addressId = code
                showRegionPicker = false
            },
        )
    }
}

/*
 * Builds the address editing form as one rounded card: name and phone input rows, a region row and
 * a multi-line detail field, with dividers between them. Every value comes in from the caller and
 * every edit goes back out through a callback, so the caller owns the state. A field changes only
 * after the caller passes the new value back in. The card never changes the region itself; it only
 * forwards a tap through onOpenRegion. Test tags on the card and on each input let UI tests find
 * them.
 */

// Address form card: name, phone, region and detail inputs.
@Composable
private fun AddressFormCard(
    name: String,
    phone: String,
    region: String,
    detail: String,
    onNameChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onOpenRegion: () -> Unit,
    onDetailChange: (String) -> Unit,
) {
    // Modifier order matters here: clip comes before background so the fill follows the card's
    // rounded shape. Padding comes last so the background also covers the padded edge. heightIn
    // keeps the card at least formCardHeight tall even when its rows need less.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = AddressFormLayout.formCardHeight)
            .testTag("address_form_card")
            .clip(AppShapes.card)
            .background(CardBg)
            .padding(horizontal = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        AddressInputRow(
            label = "姓名",
            value = name,
            placeholder = "请输入姓名",
            onValueChange = onNameChange,
            modifier = Modifier.testTag("address_name_input"),
        )
        AddressDivider()
        AddressInputRow(
            label = "联系电话",
            value = phone,
            placeholder = "请输入联系电话",
            onValueChange = onPhoneChange,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.testTag("address_phone_input"),
        )
        AddressDivider()
        // Region gets a click callback but no change callback, unlike the text rows above.
        AddressRegionRow(region = region, onClick = onOpenRegion)
        AddressDivider()
        // The detail section reserves at least 138.dp. spacedBy puts a small, fixed gap between
        // the label and the field.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 138.dp)
                .padding(vertical = AppSpacing.large),
            verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "详细地址",
                color = TextDark,
                lineHeight = AppTypography.body.lineHeight,
                style = AppTypography.body,
            )
            // The field is controlled by the detail parameter, not by internal state. Text the
            // user types shows up only once onDetailChange leads the caller to recompose with the
            // updated string.
            BasicTextField(
                value = detail,
                onValueChange = onDetailChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp)
                    .testTag("address_detail_input")
                    .clip(AppShapes.tag)
                    .background(PageBg)
                    .padding(AppSpacing.medium),
                textStyle = AppTypography.body.copy(color = TextDark),
                cursorBrush = SolidColor(Gold),
                decorationBox = { innerTextField ->
                    // Placeholder shown while the detail field is empty
                    if (detail.isEmpty()) {
                        // The placeholder depends on the detail parameter, so it disappears as
                        // soon as the caller feeds back any non-empty value.
                        Text(
                            text = "请填写具体地址",
                            color = TextHint,
                            lineHeight = AppTypography.body.lineHeight,
                            style = AppTypography.body,
                        )
                    }
                    innerTextField()
                },
            )
        }
    }
}

/**
 * These aliases map theme colors to the names used above. Only TextDark is internal, so other
 * files in the module can reuse it. The rest stay private to this file.
 */

/*
 * Builds the rows of an address form: a labelled single-line text entry and a tappable region
 * picker row. Both rows share an 80dp label column and a 49dp minimum height so they line up in a
 * list, and both take their colors from the theme values declared above. The caller owns the text
 * value, passes it in and receives every edit through onValueChange. The region row only displays
 * its string and reports taps through onClick.
 */

@Composable
private fun AddressInputRow(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    modifier: Modifier = Modifier
) {
    // The caller's modifier is not applied to this Row; it goes on the text field instead.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 49.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.width(80.dp), color = TextDark, style = AppTypography.body)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.weight(1f),
            textStyle = AppTypography.body.copy(color = TextDark, textAlign = TextAlign.End),
            keyboardOptions = keyboardOptions,
            singleLine = true,
            cursorBrush = SolidColor(Gold),
            decorationBox = { innerTextField ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    // The placeholder is drawn only while value is empty and sits behind the inner
                    // field in the same end-aligned Box, so both stay right-aligned; one typed
                    // character hides it.
                    if (value.isEmpty()) Text(placeholder, color = TextHint, style = AppTypography.body, lineHeight = AppTypography.body.lineHeight)
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun AddressRegionRow(region: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 49.dp)
            .testTag("address_region_row")
            .noRippleClickable(onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("所在地区", modifier = Modifier.width(80.dp), color = TextDark, style = AppTypography.body)
        // The weighted Spacer pushes the region text and chevron to the row's right edge.
        Spacer(Modifier.weight(1f))
        // Blank also covers whitespace-only input, so a region of "  " still shows the hint text
        // in the hint color.
        val hasRegion = region.isNotBlank()
        Text(
            text = region.ifBlank { "省，市，区" },
            color = if (hasRegion) TextDark else TextHint,
            maxLines = 1,
            style = AppTypography.body
        )
        Spacer(Modifier.width(AppSpacing.tiny))
        // A null contentDescription leaves the chevron out of accessibility descriptions.
        Image(
            painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
    }
}

/*
 * Builds the pieces of an address form: a thin divider, a card that toggles the default-address
 * flag with a hand-drawn animated switch, and a full-width save button. The card keeps no state of
 * its own. The caller passes `checked` and receives `onToggle`, so the switch only moves once the
 * caller feeds back a flipped value. Test tags on the card, switch and button let UI tests find
 * them.
 */


/**
 * Track color of the unchecked switch; the other colors come from the theme.
 */

@Composable
private fun AddressDivider() {
    Box(
        modifier = Modifier.fillMaxWidth().height(AppBorders.divider).background(DividerColor),
    )
}

@Composable
private fun AddressDefaultCard(
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // Remembered so the same source survives recomposition; with `indication = null` a tap shows
    // no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The whole row is the toggle target, and `Role.Switch` makes accessibility services report it
    // as a switch. The lambda ignores the new value and just calls `onToggle`. It is remembered
    // per `onToggle`, so it is rebuilt only when the callback changes.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .heightIn(min = AddressFormLayout.defaultCardHeight)
                .testTag("address_default_card")
                .clip(AppShapes.card)
                .background(CardBg)
                .toggleable(
                    value = checked,
                    interactionSource = interactionSource,
                    indication = null,
                    role = Role.Switch,
                    onValueChange = remember(onToggle) { { _ -> onToggle() } },
                ).padding(horizontal = AppSpacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "设为默认",
            modifier = Modifier.weight(1f),
            style = AppTypography.body,
            color = TextDark,
        )
        // The switch itself has no click handling; taps on it fall through to the row's
        // toggleable.
        AddressSwitch(checked = checked)
    }
}

@Composable
private fun AddressSwitch(checked: Boolean) {
    // Both values animate whenever `checked` changes, so the color and the thumb slide together.
    val trackColor by animateColorAsState(if (checked) Gold else SwitchOff)
    // With a 40dp track and an 18dp thumb, offset 2 leaves a 2dp gap on the left, and offset 20
    // ends the thumb at 38, leaving 2dp on the right. Vertically, 2 + 18 + 2 = 22 fills the track
    // height.
    val thumbOffset by animateDpAsState(if (checked) 20.dp else 2.dp)
    Box(
        modifier =
            Modifier
                .size(width = 40.dp, height = 22.dp)
                .testTag("address_default_switch")
                .clip(AppShapes.largeCard)
                .background(trackColor),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier =
                Modifier
                    .offset(x = thumbOffset, y = 2.dp)
                    .size(18.dp)
                    .clip(AppShapes.card)
                    .background(AppColors.surface),
        )
    }
}

@Composable
private fun AddressSaveFooter(onSave: () -> Unit) {
    AppSubmitButton(
        text = "立即保存",
        onClick = onSave,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(
                    start = AppSpacing.large,
                    top = AppSpacing.small,
                    end = AppSpacing.large,
                    bottom = AppSpacing.large,
                ).testTag("address_save"),
    )
}

/*
 * Shows a three-column province, city and county picker inside an OrderBottomSheet. The city and
 * county lists are derived on every recomposition from the currently selected indices. Selection
 * lives in three remembered indices, seeded from the Triple returned by
 * resolveAddressRegionIndices. Picking in a higher column resets the lower columns to zero, so
 * their indices start over within the new child list. Confirming joins the three names and passes
 * them, with the county code, to onConfirm.
 */

// Bottom sheet for picking province, city and county; selection is reset when regions or currentRegion change.
@Composable
fun AddressRegionPickerSheet(
    regions: List<AddressRegion>,
    loading: Boolean,
    currentRegion: String,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (String, Long?) -> Unit
) {
    // The keys match the index states below, so new regions or a new currentRegion reseed all
    // three indices together.
    val initialSelection = remember(regions, currentRegion) { resolveAddressRegionIndices(regions, currentRegion) }
    // The user's picks survive recomposition and are only replaced when a key changes.
    var provinceIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.first) }
    var cityIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.second) }
    var countyIndex by remember(regions, currentRegion) { mutableStateOf(initialSelection.third) }
    // Through getOrNull and orEmpty, an index outside the list, such as any index when regions is
    // empty, gives empty city and county lists instead of throwing.
    val cities = regions.getOrNull(provinceIndex)?.children.orEmpty()
    val counties = cities.getOrNull(cityIndex)?.children.orEmpty()
    OrderBottomSheet(onDismiss = onDismiss) {
        // A loading message shows only while nothing has arrived yet. If data is present, the hint
        // shows even during a reload.
        if (loading && regions.isEmpty()) {
            Text(
                text = "地区加载中...",
                color = RegionSheetColors.hint,
                style = MaterialTheme.typography.bodySmall
            )
        } else {
            Text(
                text = "使用系统地区数据，默认江苏省 / 连云港市 / 赣榆区。",
                color = RegionSheetColors.hint,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Choosing province 2 while city 5 and county 3 are selected sets both lower
                // indices to 0. The cities are then read from regions[2].
                RegionNumberPicker(
                    title = "省/市",
                    values = regions.map { it.name },
                    selectedIndex = provinceIndex,
                    onValueChange = {
                        provinceIndex = it
                        cityIndex = 0
                        countyIndex = 0
                    }
                )
            }
            Column(Modifier.weight(1f)) {
                // A city change clears only the county index, because the province list does not
                // depend on it.
                RegionNumberPicker(
                    title = "市",
                    values = cities.map { it.name },
                    selectedIndex = cityIndex,
                    onValueChange = {
                        cityIndex = it
                        countyIndex = 0
                    }
                )
            }
            Column(Modifier.weight(1f)) {
                RegionNumberPicker(
                    title = "区/县",
                    values = counties.map { it.name },
                    selectedIndex = countyIndex,
                    onValueChange = { countyIndex = it }
                )
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                Text("取消", color = RegionSheetColors.cancel, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            // If nothing has loaded yet, the click retries instead of saving.
            TextButton(
                onClick = {
                    if (regions.isEmpty()) {
                        onRetry()
                        return@TextButton
                    }
                    val province = regions.getOrNull(provinceIndex)
                    val city = cities.getOrNull(cityIndex)
                    val county = counties.getOrNull(countyIndex)
                    if (province != null && city != null && county != null) {
                        // Province, city and county names such as A, B and C become "A B C", the
                        // form the address body and resolveAddressRegionIndices split on spaces.
                        // Nothing is sent when any of the three lookups misses.
                        onConfirm(listOf(province.name, city.name, county.name).joinToString(" "), county.cityId)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !loading || regions.isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = RegionSheetColors.save, disabledContentColor = RegionSheetColors.saveDisabled)
            ) {
                // The label follows the same loading-and-empty test as the enabled flag.
                Text(if (loading && regions.isEmpty()) "暂无数据" else "保存", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/*
 * Draws one scrolling column of region names for a cascading address picker, and turns a stored
 * region string back into picker positions. AddressRegionColumn is a RowScope extension, so
 * several columns laid side by side share the row width equally. A tap reports only the tapped
 * index through noRippleClickable. resolveAddressRegionIndices looks up province, then city, then
 * district, and each level searches only the children of the entry chosen one level above.
 */

/**
 * Only the item whose index equals selectedIndex gets the cream background and bold label, so an
 * index outside the list highlights nothing.
 */
@Composable
private fun RowScope.AddressRegionColumn(
    level: String,
    options: List<AddressRegion>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit
) {
    // weight(1f) gives each sibling column an equal share of the row, and the fixed 220dp height
    // lets each column scroll on its own.
    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .height(220.dp),
        contentPadding = PaddingValues(vertical = AppSpacing.tiny)
    ) {
        itemsIndexed(options) { i, r ->
            val selected = i == selectedIndex
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .noRippleClickable { onSelect(i) }
                    .background(if (selected) AppColors.surfaceMuted else Color.Transparent)
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    r.name,
                    style = AppTextStyle.Body,
                    color = if (selected) AppColors.textGold else TextDark,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

// 将 currentRegion 解析为 (省, 市, 区/县) 在当前列表中的索引，找不到的一级取 0
fun resolveAddressRegionIndices(regions: List<AddressRegion>, currentRegion: String): Triple<Int, Int, Int> {
    // Splits on a full-width comma, ASCII comma, hyphen or space and drops blanks, so "A, B - C"
    // gives [A, B, C].
    val parts = currentRegion.split('，', ',', '-', ' ').map { it.trim() }.filter { it.isNotEmpty() }
    // indexOfFirst returns -1 when nothing matches, and coerceAtLeast(0) turns that into the first
    // entry, so the city search then runs inside that first province.
    val pi = regions.indexOfFirst { it.name == parts.getOrNull(0) }.coerceAtLeast(0)
    // If regions is empty, getOrNull gives null and orEmpty gives an empty list, so the result is
    // always (0, 0, 0).
    val cities = regions.getOrNull(pi)?.children.orEmpty()
    val ci = cities.indexOfFirst { it.name == parts.getOrNull(1) }.coerceAtLeast(0)
    val districts = cities.getOrNull(ci)?.children.orEmpty()
    val di = districts.indexOfFirst { it.name == parts.getOrNull(2) }.coerceAtLeast(0)
    return Triple(pi, ci, di)
}

/**
 * remember keeps one interaction source across recompositions, and indication = null removes the
 * ripple.
 */
@Composable
private fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier =
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick
    )

// Sends the form as a new address, or as an update of the address being edited.
private fun formSubmit(viewModel: ProfileViewModel, editing: Address?, form: AddressCrudUseCase.Form) {
    viewModel.sendEvent(if (editing == null) ProfileEvent.AddAddress(form) else ProfileEvent.UpdateAddress(editing.id, form))
}

// Sends the delete and closes the confirmation.
private fun deleteConfirm(viewModel: ProfileViewModel, target: Address, onDone: () -> Unit) {
    viewModel.sendEvent(ProfileEvent.DeleteAddress(target.id))
    onDone()
}

// The region sheet's colours: hint text, the cancel action, the save action and its disabled state.
private object RegionSheetColors {
    val hint = AppColors.textHint
    val cancel = AppColors.textSecondary
    val save = AppColors.actionGold
    val saveDisabled = AppColors.textDisabled
}

// One titled, scrolling column of the region sheet; the selected name is gold and bold.
@Composable
private fun RegionNumberPicker(title: String, values: List<String>, selectedIndex: Int, onValueChange: (Int) -> Unit) {
    Text(title, style = AppTypography.hint, color = TextHint, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    LazyColumn(Modifier.fillMaxWidth().height(220.dp)) {
        itemsIndexed(values) { index, value ->
            Text(
                value,
                style = AppTypography.body,
                color = if (index == selectedIndex) Gold else TextDark,
                fontWeight = if (index == selectedIndex) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().testTag("region_option_${title}_$index").noRippleClickable { onValueChange(index) }.padding(vertical = 10.dp),
            )
        }
    }
}

/*
 * Shows the bank-card management screen by collecting the view model's UI state with lifecycle
 * awareness and turning each user action into a BankCardEvent sent to that view model. One-shot
 * effects from the view model arrive as messages and are shown as a short-lived toast. Deletion
 * asks for confirmation in a dialog that appears whenever the state holds a deleteTarget. The
 * private colour values below mostly reuse AppColors tokens, with a few fixed ARGB literals.
 */
package com.garderex.userapp.feature.mine

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppConfirmDialog
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.AppSubmitAction
import com.garderex.userapp.core.ui.AppSubmitActions
import com.garderex.userapp.core.ui.AppSubmitLayout
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.core.ui.appDesignWidthScale
import com.garderex.userapp.core.ui.theme.AppBorders
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSizes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount
import com.garderex.userapp.feature.order.OrderBottomSheet
import com.garderex.userapp.navigation.AppRoutes
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import userapp.shared.generated.resources.Res
import userapp.shared.generated.resources.bank_card_empty_character
import userapp.shared.generated.resources.bank_card_filled_alipay
import userapp.shared.generated.resources.bank_card_filled_bank
import userapp.shared.generated.resources.bank_card_filled_wechat
import userapp.shared.generated.resources.figma_login_lock_vector
import userapp.shared.generated.resources.figma_order_chevron_right_vector
import userapp.shared.generated.resources.figma_settings_card_vector

private val CardPageBg = AppColors.background

private val BankCardManageBg = Color(0xFFFAFAF5)

private val BankCardGold = AppColors.actionGold

private val AlipayBlue = Color(0xFF1A75FE)

private val CardTextDark = AppColors.textBody

private val CardTextGray = AppColors.textHint

private val BankCardAddTextDark = AppColors.textPrimary

private val BankCardAddPlaceholder = Color(0xFFCCCCCC)

private val BankCardAddDivider = AppColors.divider

private val BankCardAddActionText = AppColors.textGold

private val BankCardAddActionBg = Color(0xFFFFF8E1)

// Gaps of the management page, from the shared spacing scale.
private object CardManageSpacing {
    val SM = AppSpacing.small
    val MD = AppSpacing.medium
    val XXL = AppSpacing.section
    val XXXL = AppSpacing.spacious
}

@Composable
fun BankCardManageScreen(
    viewModel: BankCardViewModel,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (Long) -> Unit,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.sendEvent(BankCardEvent.LoadAccounts) }
    // This runs in its own coroutine, separate from the load, and keeps collecting until the
    // screen leaves composition.
    LaunchedEffect(Unit) { viewModel.effect.collect(BankCardEffectCollector(toastState)) }
    // Hide the toast again after a short delay
    LaunchedEffect(toast) {
        // Because the effect is keyed on toast, a new message cancels the running delay and
        // restarts the 1800 ms timer. Clearing toast relaunches the effect, but this check makes
        // that run do nothing.
        if (toast != null) {
            delay(1800)
            toast = null
        }
    }

    Box(Modifier.fillMaxSize()) {
        BankCardManageContent(
            state = state,
            onBack = onBack,
            onAdd = onAdd,
            onEdit = onEdit,
            onDelete = { viewModel.sendEvent(BankCardEvent.RequestDelete(it)) },
            onRefresh = { viewModel.sendEvent(BankCardEvent.RefreshAccounts) },
        )
        // The dialog stays visible for as long as the state holds a delete target.
        if (state.deleteTarget != null) {
            DeleteAccountDialog(
                deleting = state.operationInProgress,
                onDismiss = { viewModel.sendEvent(BankCardEvent.CancelDelete) },
                onConfirm = { viewModel.sendEvent(BankCardEvent.ConfirmDelete) },
            )
        }
        // The toast is declared last, so the Box draws it over the list content.
        toast?.let {
            CardToast(
                message = it,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp),
            )
        }
    }
}

/*
 * Draws the bank card management page in Jetpack Compose: a status strip, a top bar, a
 * pull-to-refresh list of accounts or an empty placeholder, and an add button pinned at the
 * bottom. BankCardManageContent reads a BankCardState and passes user actions out through its
 * callbacks; it never changes that state itself. Its only local state is the id held in
 * pullToRefreshState, which is passed into CardManageAccountList and cleared when a refresh
 * starts. Layout is sized against a design width by replacing LocalDensity, so every dp below that
 * provider scales with the screen width. Whether any accounts exist decides the background colour,
 * top bar subtitle, list padding and spacing, and the button width.
 */

/**
 * Page colour when accounts exist; BankCardManageBg is used when the list is empty, and the nav
 * bar picks its colour by the same rule so header and page match.
 */

// Bank card management content: the page background, the refreshable card list and the bottom action button.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BankCardManageContent(
    state: BankCardState = BankCardState(),
    onBack: () -> Unit = {},
    onAdd: () -> Unit = {},
    onEdit: (Long) -> Unit = {},
    onDelete: (UserAccount) -> Unit = {},
    onRefresh: () -> Unit = {}
) {
    // Read before CompositionLocalProvider replaces LocalDensity, so the design density is built
    // from the device's real density and not from an already scaled one.
    val originalDensity = LocalDensity.current
    val hasAccounts = state.accounts.isNotEmpty()
    // Holds the account id reported through onActionsVisibleChange, or null; remember keeps it
    // across recompositions, but it starts over as null if this composable leaves composition.
    val pullToRefreshState = remember { mutableStateOf<Long?>(null) }
    val background = if (hasAccounts) CardPageBg else BankCardManageBg
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(background)
            .testTag("settings_card_manage_screen")
    ) {
        // maxWidth here is the real available width of the outer BoxWithConstraints, measured
        // under the original density.
        val widthScale = appDesignWidthScale(maxWidth, BankCardManageLayout.designWidth)
        // Keyed on both inputs, so a new Density is built only when the device density or the
        // width scale changes, for example after rotation.
        val designDensity = remember(originalDensity, widthScale) {
            appDesignDensity(originalDensity, widthScale)
        }
        // Every dp and sp value inside is resolved with the design density, so the layout's fixed
        // sizes stay in proportion to the screen width.
        CompositionLocalProvider(
            LocalDensity provides designDensity
        ) {
            // navigationBarsPadding keeps the bottom button clear of the system navigation bar,
            // while the top is covered by the fixed-height status box below rather than by insets
            // padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(background)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(BankCardManageLayout.statusBarHeight)
                        .background(AppColors.surface)
                        .testTag("bank-card-status-region")
                )
                CardManageNavBar(
                    onBack = onBack,
                    hasAccounts = hasAccounts
                )
                // weight(1f) gives the list all the height left between the nav bar and the bottom
                // button, so the button stays at the bottom however long the list is. The refresh
                // handler clears the stored id before calling onRefresh, so no row keeps its
                // actions open across a reload.
                PullToRefreshBox(
                    isRefreshing = state.refreshing,
                    onRefresh = {
                        pullToRefreshState.value = null
                        onRefresh()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("bank-card-list-scroll-viewport")
                    ) {
                        // Each branch adds exactly one item, so the same scroll container is
                        // present whether the page shows accounts or the placeholder.
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("bank-card-list-scroll"),
                            reverseLayout = false,
                            contentPadding = PaddingValues(
                                start = BankCardManageLayout.filledHorizontalPadding,
                                end = BankCardManageLayout.filledHorizontalPadding,
                                top = if (hasAccounts) {
                                    // With accounts, the list starts lower by
                                    // CardManageSpacing.XXXL on top of the base gap. The empty
                                    // state uses only the base gap because it centres itself in
                                    // the height that remains.
                                    BankCardManageLayout.filledListVerticalPadding + CardManageSpacing.XXXL
                                } else {
                                    BankCardManageLayout.filledListVerticalPadding
                                },
                                bottom = BankCardManageLayout.filledListVerticalPadding
                            ),
                            verticalArrangement = if (hasAccounts) {
                                Arrangement.spacedBy(16.dp)
                            } else {
                                Arrangement.spacedBy(CardManageSpacing.MD)
                            }
                        ) {
                            if (hasAccounts) {
                                // The whole account list is a single lazy item, so all accounts
                                // are composed together rather than one by one. The distinct keys
                                // let LazyColumn tell the two branches apart when the list
                                // switches between empty and filled.
                                item(key = "accounts") {
                                    // The id goes down and changes come back through
                                    // onActionsVisibleChange; because a single Long? is stored, at
                                    // most one account id is tracked at a time.
                                    CardManageAccountList(
                                        accounts = state.accounts,
                                        pullToRefreshState = pullToRefreshState.value,
                                        onActionsVisibleChange = { visibleId ->
                                            pullToRefreshState.value = visibleId
                                        },
                                        onEdit = onEdit,
                                        onDelete = onDelete
                                    )
                                }
                            } else {
                                item(key = "empty") {
                                    // fillParentMaxHeight makes the item as tall as the viewport.
                                    // The nested BoxWithConstraints reads that height as maxHeight
                                    // and passes it on as the minimum height, so the centred
                                    // placeholder sits in the middle of the visible area.
                                    BoxWithConstraints(
                                        modifier = Modifier
                                            .fillParentMaxHeight()
                                            .fillMaxWidth()
                                    ) {
                                        CardManageEmptyState(
                                            minHeight = maxHeight,
                                            modifier = Modifier.fillParentMaxWidth()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Disabled while state.operationInProgress is true, so onAdd cannot fire while an
                // operation is running.
                BankCardManageBottomButton(
                    filled = hasAccounts,
                    enabled = !state.operationInProgress,
                    onClick = onAdd
                )
            }
        }
    }
}

/**
 * The accounts stacked in one lazy item. pullToRefreshState is the one account whose delete
 * action is open; revealing another closes it, and editing or deleting closes it first.
 */
@Composable
private fun CardManageAccountList(
    accounts: List<UserAccount>,
    pullToRefreshState: Long?,
    onActionsVisibleChange: (Long?) -> Unit,
    onEdit: (Long) -> Unit,
    onDelete: (UserAccount) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(BankCardManageLayout.accountCardSpacing)) {
        accounts.forEach { account ->
            SwipeRevealPaymentAccountCard(
                account = account,
                enabled = true,
                revealed = pullToRefreshState == account.id,
                onReveal = { onActionsVisibleChange(account.id) },
                onClose = { if (pullToRefreshState == account.id) onActionsVisibleChange(null) },
                onEdit = { onActionsVisibleChange(null); onEdit(account.id) },
                onDelete = { onActionsVisibleChange(null); onDelete(account) },
            )
        }
    }
}

/**
 * Shows the subtitle only when there are no accounts, and uses the same colour rule as the page
 * background.
 */
@Composable
private fun CardManageNavBar(
    onBack: () -> Unit,
    hasAccounts: Boolean
) {
    AppTopBar(
        title = "我的银行卡",
        pagePath = AppRoutes.CARD_MANAGE,
        onBack = onBack,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bank-card-page-header"),
        colors = AppTopBarDefaults.colors(if (hasAccounts) CardPageBg else BankCardManageBg, AppColors.textPrimary),
        includeStatusBarPadding = false,
        centerContent = { title ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, color = AppColors.textPrimary, style = AppTypography.pageTitle)
                if (!hasAccounts) Text("管理用于接收转账的银行卡", color = CardTextGray, fontSize = 14.sp)
            }
        },
        layout = AppTopBarDefaults.standard44(horizontalPadding = CardManageSpacing.XXL, navigationTouchSize = 44.dp, navigationIconSize = 18.dp)
    )
}

/**
 * defaultMinSize lets the column grow if its content needs more than minHeight. Arrangement.Center
 * puts the icon and the two texts in the middle of that height.
 */
@Composable
private fun CardManageEmptyState(
    minHeight: Dp,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.defaultMinSize(minHeight = minHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Circular backdrop of addIconSize tinted at 5% alpha; the icon inside is sized separately
        // by BankCardManageLayout.addIcon and centred.
        Box(
            modifier = Modifier
                .size(BankCardManageLayout.addIconSize)
                .clip(CircleShape)
                .background(AppColors.textSecondary.copy(alpha = 0.05f))
                .testTag("bank-card-empty-icon"),
            contentAlignment = Alignment.Center
        ) {
            AddCreditCardIcon(
                tint = AppColors.textSecondary.copy(alpha = 0.42f),
                modifier = Modifier.size(BankCardManageLayout.addIcon)
            )
        }
        // lineHeight equals fontSize and maxLines is 1, so the text box is exactly one line tall
        // and longer text is cut off at one line.
        Text(
            text = "当前没有银行卡",
            color = AppColors.textPrimary,
            fontSize = 14.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            modifier = Modifier
                .wrapContentHeight(Alignment.CenterVertically)
                .testTag("bank-card-empty-title")
        )
        Spacer(modifier = Modifier.height(CardManageSpacing.SM))
        Text(
            text = "添加一张常用银行卡，方便接收退款",
            color = AppColors.textSecondary.copy(alpha = 0.7f),
            fontSize = 12.sp,
            lineHeight = 12.sp,
            maxLines = 1,
            modifier = Modifier
                .wrapContentHeight(Alignment.CenterVertically)
                .testTag("bank-card-empty-description")
        )
    }
}

// The bank card icon of the empty state, tinted.
@Composable
private fun AddCreditCardIcon(tint: Color, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(Res.drawable.figma_settings_card_vector),
        contentDescription = null,
        modifier = modifier,
        colorFilter = ColorFilter.tint(tint),
    )
}

/*
 * Draws the bottom footer of the bank card management screen, which holds one pill-shaped button
 * labelled for adding a card. The outer box fixes the footer's height and insets, and the inner
 * box fills whatever area is left. The `filled` flag chooses between two footer layouts. The
 * `enabled` flag sets the button colour and is also passed to the click modifier along with the
 * callback.
 */
@Composable
private fun BankCardManageBottomButton(filled: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The `filled` flag sets all four dimensions at once: the filled layout removes the top inset,
    // widens the side insets from 8 to 16 dp and raises the bottom inset from 16 to 24 dp.
    val footerHeight = if (filled) BankCardManageLayout.filledFooterHeight else BankCardManageLayout.footerHeight
    val horizontalPadding = if (filled) 16.dp else 8.dp
    val topPadding = if (filled) 0.dp else 12.dp
    val bottomPadding = if (filled) 24.dp else 16.dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(footerHeight)
            .padding(start = horizontalPadding, top = topPadding, end = horizontalPadding, bottom = bottomPadding)
            .testTag("bank-card-footer"),
        contentAlignment = Alignment.TopStart,
    ) {
        // The button height is the footer height minus the vertical padding, so the filled layout
        // gives filledFooterHeight minus 24 dp. It is gold when enabled and light grey when not.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(AppShapes.pill)
                .background(if (enabled) BankCardGold else Color(0xFFE5E5E5))
                .cardNoRippleClickable(enabled, onClick)
                .testTag("settings_card_submit"),
            contentAlignment = Alignment.Center,
        ) {
            Text("新增卡片", color = AppColors.textPrimary, style = AppTypography.button, fontWeight = FontWeight.Bold)
        }
    }
}

/*
 * Renders the centered empty state for bank card management: an illustration above a title and a
 * hint line. The caller's modifier sets the panel's size and placement, and the composable adds
 * horizontal padding and a test tag to it. Test tags on the container and the image let UI tests
 * find each piece without relying on the text.
 */

/**
 * Alias of the theme hint color, used only for the secondary hint line.
 */

// Empty state of the bank card list: a cropped illustration above a title and a hint line.
@Composable
private fun BankCardEmptyState(modifier: Modifier = Modifier) {
    // The Box centers the column inside whatever bounds the caller's modifier gives, so the
    // content stays in the middle of a larger area.
    Box(
        modifier = modifier
            .padding(horizontal = AppSpacing.spacious)
            .testTag("bank-card-empty-content"),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(AppSpacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The image is drawn at 80% of the layout's empty-image size, so a 200.dp width would
            // render at 160.dp. Crop fills that box while keeping the aspect ratio and trims any
            // overflow, then clip applies the shared image shape. The content description repeats
            // the title text for accessibility.
            Image(
                painter = painterResource(Res.drawable.bank_card_empty_character),
                contentDescription = "暂无卡片",
                modifier = Modifier
                    .size(
                        width = BankCardManageLayout.emptyImageWidth * 0.8f,
                        height = BankCardManageLayout.emptyImageHeight * 0.8f,
                    )
                    .clip(AppShapes.image)
                    .testTag("bank-card-empty-image"),
                contentScale = ContentScale.Crop,
            )
            // Minimum heights here and on each Text keep the block's height steady while still
            // letting it grow when the user scales up fonts.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 47.dp),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An explicit Bold weight overrides whatever weight the sectionTitle style
                // carries.
                Text(
                    text = "暂无卡片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 19.dp),
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = AppTypography.sectionTitle,
                )
                // The hint line uses the muted gray and the smaller hint style to sit below the
                // title.
                Text(
                    text = "快去挑选你心仪的珠宝吧~",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 16.dp),
                    color = CardTextGray,
                    textAlign = TextAlign.Center,
                    style = AppTypography.hint,
                )
            }
        }
    }
}

/*
 * Renders the bank card add/edit screen, turning user actions into view model events and rendering
 * the state it publishes. The form, the region picker, the bank name picker, the delete dialog and
 * a toast are stacked in one full-screen Box. Local state tracks only which picker is open and the
 * current toast text. Everything else comes from the view model's state flow, and one-off effects
 * arrive through its effect flow.
 */

// Bank card editor screen: wires the view model's state and events into the add form,
// the region and bank pickers, the delete dialog and the toast.
@Composable
fun BankCardEditorScreen(
    viewModel: BankCardViewModel,
    accountId: Long?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // State is collected with the lifecycle, so collection pauses while the screen is below the
    // started state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val toastState = remember { mutableStateOf<String?>(null) }
    var toastMessage by toastState
    // Holds the field name of the open region picker, or null when it is closed; keyed on
    // accountId so switching accounts closes any open picker.
    var selectedProvince by remember(accountId) { mutableStateOf<String?>(null) }
    var bankPickerOpen by remember(accountId) { mutableStateOf(false) }
    val isEditing = accountId != null

    // Reloads the editor whenever accountId changes; a null id is passed through unchanged for the
    // add case.
    LaunchedEffect(accountId) {
        viewModel.sendEvent(BankCardEvent.LoadEditor(accountId))
    }
    // Collects effects once for the composition's lifetime; a save or delete ends in onSaved,
    // never onBack.
    LaunchedEffect(Unit) { viewModel.effect.collect(BankCardEditorEffectCollector(onSaved, toastState)) }
    // Each new message restarts the 1800 ms timer and then clears itself; posting the same text
    // while it is still shown leaves the key unchanged, so the timer is not extended.
    LaunchedEffect(toastMessage) {
        if (toastMessage == null) return@LaunchedEffect
        delay(1800)
        toastMessage = null
    }

    Box(
        modifier = Modifier.fillMaxSize().background(CardPageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        BankCardAddContent(
            state = uiState,
            accountId = accountId,
            editing = isEditing,
            onBack = onBack,
            onAccountTypeChange = { viewModel.sendEvent(BankCardEvent.AccountTypeChanged(it)) },
            onHolderNameChange = { viewModel.sendEvent(BankCardEvent.HolderNameChanged(it)) },
            onAccountNumberChange = { viewModel.sendEvent(BankCardEvent.AccountNumberChanged(it)) },
            onRegionPicker = { fieldName ->
                selectedProvince = fieldName
                viewModel.sendEvent(BankCardEvent.LoadRegions)
            },
            onBranchChanged = { viewModel.sendEvent(BankCardEvent.BranchChanged(it)) },
            onOpenBankPicker = {
                bankPickerOpen = true
                if (uiState.bankNames.isEmpty()) {
                    // Bank names are fetched only when the cached list is empty, so reopening the
                    // picker reuses earlier results.
                    viewModel.sendEvent(BankCardEvent.LoadBankNames)
                }
            },
            onDefaultChange = { viewModel.sendEvent(BankCardEvent.DefaultChanged(it)) },
            onDelete = { viewModel.sendEvent(BankCardEvent.RequestDeleteCurrent) },
            onSubmit = { viewModel.sendEvent(BankCardEvent.Submit) },
        )

        selectedProvince?.let { fieldName ->
            val provinces = fieldName == "开户省份"
            val title = "选择$fieldName"
            val options = if (provinces) {
                uiState.regions.map { it.name }
            } else {
                // Cities come from the children of the currently chosen province
                val province = uiState.regions.firstOrNull { it.name == uiState.bankProvince }
                // With no province chosen, or a province without children, the city picker gets an
                // empty list.
                if (province?.children.isNullOrEmpty()) {
                    emptyList()
                } else {
                    province?.children.orEmpty().map { it.name }
                }
            }
            BankCardBankPickerSheet(
                title = title,
                banks = options,
                loading = uiState.loadingRegions,
                onRetry = { viewModel.sendEvent(BankCardEvent.LoadRegions) },
                onDismiss = { selectedProvince = null },
                onSelect = { value ->
                    if (provinces) {
                        // After a province is picked, its value is recorded first and regions are
                        // requested again, in that order.
                        viewModel.sendEvent(BankCardEvent.ProvinceChanged(value))
                        viewModel.sendEvent(BankCardEvent.LoadRegions)
                    } else {
                        viewModel.sendEvent(BankCardEvent.CityChanged(value))
                    }
                    selectedProvince = null
                },
            )
        }

        // The bank picker uses the same sheet as the region picker but is driven by its own flag,
        // so both can be open at once.
        if (bankPickerOpen) {
            BankCardBankPickerSheet(
                banks = uiState.bankNames,
                loading = uiState.bankNamesLoading,
                onRetry = { viewModel.sendEvent(BankCardEvent.LoadBankNames) },
                onDismiss = { bankPickerOpen = false },
                onSelect = {
                    viewModel.sendEvent(BankCardEvent.BankNameChanged(it))
                    bankPickerOpen = false
                },
            )
        }

        // The dialog stays up while a delete target exists; cancelling is routed through the view
        // model, which is expected to clear that target.
        if (uiState.deleteTarget != null) {
            DeleteAccountDialog(
                deleting = uiState.operationInProgress,
                onDismiss = { viewModel.sendEvent(BankCardEvent.CancelDelete) },
                onConfirm = { viewModel.sendEvent(BankCardEvent.ConfirmDelete) },
            )
        }
        // Declared last in the Box, so the toast draws above the form, pickers and dialog, 96 dp
        // up from the bottom.
        toastMessage?.let {
            CardToast(
                message = it,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 96.dp),
            )
        }
    }
}

/**
 * Renders the screen from state and callbacks alone. accountId defaults to state.editAccountId,
 * and editing defaults to whether that id is non-null. With a default state, the page therefore
 * opens in add mode, with the add title, the route tag built from a null id and no delete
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
  // Space for the keyboard comes from imePadding here, with contentWindowInsets set to zero.
  AppPageScaffold(
    title = if (editing) "编辑卡片" else "新增卡片",
    pagePath = AppRoutes.cardEditor(accountId = accountId),
    modifier = Modifier
      .imePadding()
      .testTag("settings_card_editor_screen"),
    onBack = onBack,
    colors = AppTopBarDefaults.colors(containerColor = Color.White, titleColor = BankCardAddTextDark),
    topBarHeight = BankCardAddLayout.navigationBarHeight,
    containerColor = CardPageBg,
    topBarLayout = AppTopBarDefaults.standard44(
      titleFontSize = AppTypography.pageTitle.fontSize,
      titleLineHeight = AppTypography.pageTitle.lineHeight,
      titleFontWeight = FontWeight.Bold,
      horizontalPadding = 24.dp,
    ).copy(dividerColor = BankCardAddDivider),
    // The footer takes the delete and save actions; it is disabled while the editor loads or a
    // save runs.
    bottomBar = { BankCardAddFooterSlot(state, editing, onDelete, onSubmit) },
    designWidth = BankCardAddLayout.designWidth,
    systemBars = AppPageSystemBars(
      statusBarColor = Color.White,
      navigationBarColor = CardPageBg,
      minStatusBarHeight = BankCardAddLayout.statusBarHeight,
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

@Composable
private fun BankCardAddFooterSlot(
    state: BankCardState,
    isEditable: Boolean,
    onDelete: () -> Unit,
    onSubmit: () -> Unit,
) {
    // enabled is true only when neither flag is set, so the footer stays disabled both while an
    // existing card loads and while a submit is in flight. editing receives isEditable unchanged.
    BankCardAddFooter(
        enabled = !state.editorLoading && !state.submitting,
        loading = state.submitting,
        editing = isEditable,
        onDelete = onDelete,
        onSubmit = onSubmit,
    )
}

// Shows a loading spinner while an existing card is being loaded for editing, otherwise the form.
@Composable
private fun BankCardAddForm(
    editing: Boolean,
    state: BankCardState,
    onAccountTypeChange: (String) -> Unit,
    onHolderNameChange: (String) -> Unit,
    onAccountNumberChange: (String) -> Unit,
    onRegionPicker: (String) -> Unit,
    onBranchChanged: (String) -> Unit,
    onOpenBankPicker: () -> Unit,
    onDefaultChange: (Boolean) -> Unit,
    padding: PaddingValues,
) {
    // The spinner appears only in edit mode. In add mode the form shows even if editorLoading is
    // true, though the footer is still disabled by that flag.
    if (editing && state.editorLoading) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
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
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(
                start = BankCardAddLayout.formHorizontalPadding,
                top = BankCardAddLayout.formTopPadding,
                end = BankCardAddLayout.formHorizontalPadding,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            BankCardAddFormCard(
                state = state,
                onAccountTypeChange = onAccountTypeChange,
                onHolderNameChange = onHolderNameChange,
                onAccountNumberChange = onAccountNumberChange,
                onRegionPicker = onRegionPicker,
                onBranchChanged = onBranchChanged,
                onOpenBankPicker = onOpenBankPicker,
                onDefaultChange = onDefaultChange,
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

// 右对齐的单行输入框，内容为空时显示占位文本
@Composable
private fun BankCardAddInputRowContent(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    tag: String
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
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

/*
 * Renders the form for adding a payout account, switching its fields between a bank card and an
 * Alipay account according to state.accountType. The form card reads every value from a
 * BankCardState and reports each edit through a callback, so the caller owns the state and
 * recomposes the form with the new value. The type selector at the top is the one control here
 * that is disabled while a submit or other operation runs.
 */

/**
 * Stateless form: holder name, account number and the default flag appear for both account types,
 * and only the bank type adds bank, region and branch rows.
 */
@Composable
private fun BankCardAddFormCard(
    state: BankCardState,
    onAccountTypeChange: (String) -> Unit,
    onHolderNameChange: (String) -> Unit,
    onAccountNumberChange: (String) -> Unit,
    onRegionPicker: (String) -> Unit,
    onBranchChanged: (String) -> Unit,
    onOpenBankPicker: () -> Unit,
    onDefaultChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_card_add_form")
            .clip(AppShapes.card)
            .background(AppColors.surface)
            .padding(horizontal = AppSpacing.large),
    ) {
        // Type switching is blocked while submitting or while another operation is in progress, so
        // the set of fields shown stays fixed during a pending request.
        BankCardAccountTypeRow(state.accountType, !state.submitting && !state.operationInProgress, onAccountTypeChange)
        // Only the exact value "bank" gets the cardholder wording; any other type, including
        // "alipay", gets the generic name labels.
        BankCardAddInputRow(
            if (state.accountType == "bank") "持卡人姓名" else "姓名",
            state.holderName,
            if (state.accountType == "bank") "请输入持卡人姓名" else "请输入姓名",
            "settings_card_holder_input",
            onValueChange = onHolderNameChange,
        )
        // Any accountType other than "bank" falls to the Alipay branch; both branches edit the
        // same state.accountNumber under the same test tag.
        if (state.accountType == "bank") {
            BankCardAddInputRow("银行卡号", state.accountNumber, "请输入银行卡号", "settings_card_number_input", KeyboardType.Number, onAccountNumberChange)
            BankCardBankRow(state.bankName, onOpenBankPicker)
            // Province and city share one region picker callback, which receives the title of the
            // level to open.
            BankCardBankRow(state.bankProvince, { onRegionPicker("开户省份") }, "开户省份")
            // Without a province the city row opens the province picker first.
            BankCardBankRow(state.bankCity, { onRegionPicker(if (state.bankProvince.isBlank()) "开户省份" else "开户城市") }, "开户城市")
            BankCardAddInputRow("支行/网点名称", state.bankBranch, "请输入网点名称", "CARD_BANK_BRANCH", onValueChange = onBranchChanged)
        } else {
            // An email keyboard matches the phone-or-email hint, while the value still goes
            // through onAccountNumberChange.
            BankCardAddInputRow("支付宝账号", state.accountNumber, "请输入手机号或邮箱", "settings_card_number_input", KeyboardType.Email, onAccountNumberChange)
        }
        BankCardDefaultRow(state.isDefault, onDefaultChange)
    }
}

/**
 * Offers two fixed options and reports the choice as "alipay" or "bank"; an unrecognised
 * selectedType leaves both options unselected.
 */
@Composable
private fun BankCardAccountTypeRow(selectedType: String, enabled: Boolean, onSelect: (String) -> Unit) {
    BankCardAddRow("卡片类型", true) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AccountTypeOption("支付宝", selectedType == "alipay", enabled, { onSelect("alipay") })
            Spacer(Modifier.width(AppSpacing.small))
            AccountTypeOption("银行卡", selectedType == "bank", enabled, { onSelect("bank") })
        }
    }
}

/*
 * Builds parts of a bank card add form in Compose: a "设为默认" row holding a custom compact switch,
 * and a labeled text input row. Both wrap their content in BankCardAddRow. The switch keeps no
 * state of its own: it draws the caller's checked value and reports taps through onCheckedChange.
 */

/**
 * One gold shade used for both the switch's checked track and its ripple.
 */

@Composable
private fun BankCardDefaultRow(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    BankCardAddRow(label = "设为默认", false) {
        // Filling the width and aligning to CenterEnd pushes the switch to the trailing edge of
        // the row.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.CenterEnd,
        ) {
            BankCardCompactSwitch(checked = checked, onCheckedChange = onCheckedChange)
        }
    }
}

@Composable
private fun BankCardCompactSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Remembered so the same source serves toggleable across recompositions and drives its ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val trackColor by animateColorAsState(
        targetValue = if (checked) BankCardGold else Color(0xFFD7D7D7),
        label = "bank-card-default-track",
    )
    // The track is 38dp wide and the thumb 16dp, so 2dp leaves a 2dp gap on the left, and 20dp
    // puts the thumb's right edge at 36dp, leaving 2dp on the right.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 20.dp else 2.dp,
        label = "bank-card-default-thumb",
    )

    // The outer 44x32 box is the touch area. toggleable passes the inverted value to
    // onCheckedChange, so the switch only moves once the caller changes checked.
    Box(
        modifier = Modifier
            .size(width = 44.dp, height = 32.dp)
            .clip(AppShapes.pill)
            .toggleable(
                value = checked,
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = 12.dp, color = BankCardGold),
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(width = 38.dp, height = 20.dp)
                .clip(AppShapes.pill)
                .background(trackColor),
            contentAlignment = Alignment.TopStart,
        ) {
            // A y offset of 2dp centers the 16dp thumb in the 20dp track (2 + 16 + 2).
            Box(
                modifier = Modifier
                    .offset(x = thumbOffset, y = 2.dp)
                    .size(16.dp)
                    .clip(AppShapes.circle)
                    .background(AppColors.surface),
            )
        }
    }
}

@Composable
private fun BankCardAddInputRow(
    label: String,
    value: String,
    placeholder: String,
    tag: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    // Forwards every parameter to the row content; keyboardType defaults to plain text.
    BankCardAddRow(label = label, true) {
        BankCardAddInputRowContent(
            tag = tag,
            keyboardType = keyboardType,
            value = value,
            onValueChange = onValueChange,
            placeholder = placeholder,
        )
    }
}

/*
 * Lays out one labelled row of the bank-card add form, using theme colours and BankCardAddLayout
 * sizes, with the label and the caller's content side by side.
 */

// A labelled row that holds caller-supplied content, with an optional divider along its bottom edge.
@Composable
private fun BankCardAddRow(
    label: String,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    height: Dp = BankCardAddLayout.regularRowHeight,
    content: @Composable () -> Unit,
) {
    // The fixed height holds whether or not the divider shows, because the divider is drawn over
    // the row's bottom edge instead of adding height below it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed label width lines up the content slots of every row in one column, whatever
            // the label length.
            Text(
                text = label,
                modifier = Modifier.width(BankCardAddLayout.labelWidth),
                color = BankCardAddTextDark,
                style = AppTypography.body,
                fontWeight = FontWeight.Medium,
            )
            // weight(1f) gives the content all the width left after the label, placed at the start
            // and centred vertically.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
                content = { content() },
            )
        }
        if (showDivider) {
            // Aligned to BottomCenter inside the outer Box, so it overlaps the Row rather than
            // pushing it up.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(AppBorders.divider)
                    .background(BankCardAddDivider)
            )
        }
    }
}

/*
 * Private Compose building blocks for a screen that adds or edits a bank card or payment account:
 * a security notice row, a footer with submit and delete actions, and a bottom sheet for choosing
 * a bank. None of them hold state. The caller passes the account type, the loading and editing
 * flags, the bank list and callbacks, and reacts to clicks itself.
 */

/**
 * The footer paints this same background so the action area blends into the page.
 */

/**
 * Only the exact value "bank" selects the bank-card wording. Any other account type, including an
 * empty string, gets the payment-account wording.
 */
@Composable
private fun BankCardSecurityTip(accountType: String) {
    Row(Modifier.fillMaxWidth().heightIn(min = 26.dp).testTag("settings_card_security_tip").padding(start = AppSpacing.small, top = AppSpacing.medium, end = AppSpacing.small), verticalAlignment = Alignment.CenterVertically) {
        // The lock icon has no content description because the text beside it carries the meaning.
        Image(painter = painterResource(Res.drawable.figma_login_lock_vector), contentDescription = null, modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(AppSpacing.compact))
        Text(if (accountType == "bank") "信息已加密，仅用于银行卡身份校验" else "信息已加密，仅用于支付账户身份校验", color = CardTextGray, style = AppTypography.hint)
    }
}

/**
 * When editing is true, the primary button reads 保存 and a 删除 button is added. When it is false,
 * only 确认添加 is shown. Delete shares the enabled flag, but no loading flag is passed to it.
 */
@Composable
private fun BankCardAddFooter(
    enabled: Boolean,
    loading: Boolean,
    editing: Boolean,
    onDelete: () -> Unit,
    onSubmit: () -> Unit
) {
    Box(Modifier.fillMaxWidth().background(CardPageBg).padding(start = AppSpacing.large, top = 0.dp, end = AppSpacing.large, bottom = AppSpacing.section), contentAlignment = Alignment.TopStart) {
        AppSubmitActions(
            primary = AppSubmitAction(if (editing) "保存" else "确认添加", onSubmit, enabled, loading, Modifier.testTag("settings_card_submit")),
            secondary = if (editing) AppSubmitAction("删除", onDelete, enabled, modifier = Modifier.testTag("settings_card_delete_editor")) else null,
            layout = AppSubmitLayout.PrimaryEmphasis
        )
    }
}

@Composable
private fun BankCardBankPickerSheet(
    title: String = "选择开户银行",
    banks: List<String>,
    loading: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit
) {
    // Tapping a bank row calls only onSelect with that name.
    OrderBottomSheet(onDismiss) {
        BankCardBankPickerSheetContent(isLoading = loading, banks = banks, onRetry = onRetry, onBankSelected = onSelect, title = title)
    }
}

/*
 * Renders the body of a bank-picker sheet: a centred title, a thin divider, then one of three
 * states chosen from the caller's loading flag and bank list. The caller owns all state and
 * loading. This code only reads `isLoading` and `banks` and reports taps back through `onRetry`
 * and `onBankSelected`. The private colour values below alias shared theme colours, so a theme
 * change carries through to this sheet.
 */

/**
 * Declared on ColumnScope so it can only be placed inside a caller's Column. It lays its content
 * out in its own full-width Column rather than relying on the receiver's arrangement.
 */
@Composable
private fun ColumnScope.BankCardBankPickerSheetContent(
    isLoading: Boolean,
    banks: List<String>,
    onRetry: () -> Unit,
    onBankSelected: (String) -> Unit,
    title: String
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("settings_card_bank_sheet")
            .padding(bottom = AppSpacing.large),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 52dp minimum keeps the title row's height stable when the title is short or
        // single-line.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = AppTypography.sectionTitle,
                color = BankCardAddTextDark
            )
        }

        // Full-width bar whose height is the theme's divider thickness, separating the title from
        // the list area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AppBorders.divider)
                .background(BankCardAddDivider)
        )

        // Loading is checked first, so any banks already passed in stay hidden until `isLoading`
        // turns false. The empty branch is reached for every finished load that yields no banks.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(240.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(AppSizes.progress),
                    strokeWidth = AppBorders.progress,
                    color = BankCardGold
                )
            }
        } else if (banks.isEmpty()) {
            // Tapping the empty area retries loading the bank list
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp)
                    .cardNoRippleClickable(onClick = onRetry),
                contentAlignment = Alignment.Center
            ) {
                // Uses the hint colour so the retry prompt reads as secondary text.
                Text(
                    text = "列表加载失败，点击重试",
                    style = AppTypography.body,
                    color = CardTextGray
                )
            }
        } else {
            // The fixed 320dp height bounds the lazy list inside the Column. Longer lists scroll
            // within it, and a short list still takes the full height.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
            ) {
                // Each row is clickable across its full width and its padding, and hands the bank
                // name back to the caller.
                items(
                    items = banks
                ) { bank ->
                    Text(
                        text = bank,
                        style = AppTypography.pageTitle,
                        color = BankCardAddTextDark,
                        modifier = Modifier
                            .fillMaxWidth()
                            .cardNoRippleClickable(onClick = { onBankSelected(bank) })
                            .padding(horizontal = AppSpacing.relaxed, vertical = AppSpacing.large)
                    )
                }
            }
        }
    }
}

/*
 * Draws a payment account card over a red strip and lets the user swipe the card left to uncover a
 * delete button at the right edge. The caller owns the open or closed state through `revealed`,
 * `onReveal` and `onClose`. Local state only tracks a drag that is in progress. When the finger
 * lifts, the card rests wherever `revealed` says, so it stays open only if the caller updates
 * `revealed` after `onReveal`.
 */

// Swipe-to-reveal card: a horizontal drag uncovers a delete action behind the
// account card, and the card settles open or closed on release.
@Composable
internal fun SwipeRevealPaymentAccountCard(
    account: UserAccount,
    enabled: Boolean,
    revealed: Boolean,
    onReveal: () -> Unit,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    val actionWidth = 72.dp
    // Drag amounts and offsets are in pixels, so the width is converted. At density 2 this gives
    // 144 px, and the open resting offset is -144.
    val actionWidthPx = with(LocalDensity.current) { actionWidth.toPx() }
    // Keyed by account id, so a reused slot showing another account starts with no stale drag.
    var isDragging by remember(account.id) { mutableStateOf(false) }
    var dragOffset by remember(account.id) { mutableFloatStateOf(0f) }
    val animatedOffset by animateFloatAsState(
        targetValue = when {
            // While dragging, the card follows the raw finger offset. Otherwise it targets the
            // settled position that `revealed` implies.
            isDragging -> dragOffset
            revealed -> -actionWidthPx
            else -> 0f
        },
        animationSpec = if (isDragging) snap() else tween(180),
        label = "card-delete-reveal",
    )
    // The clip and error background are seen only where the card has slid away from the right
    // edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(BankCardManageLayout.accountCardHeight)
            .clip(AppShapes.card)
            .background(AppColors.error),
    ) {
        // The delete target fills the height of the row and spans exactly the reveal width at the
        // right edge.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width(actionWidth)
                .fillMaxSize()
                .testTag("settings_card_delete_${account.id}")
                .cardNoRippleClickable(
                    enabled = enabled,
                    onClick = onDelete,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text("删除", color = Color.White, style = AppTypography.button, fontWeight = FontWeight.Medium)
        }
        // The card is placed last, so it draws on top and hides the delete action until it is
        // shifted.
        PaymentAccountCard(
            account = account,
            enabled = enabled,
            onEdit = onEdit,
            modifier = Modifier
                .offset {
                    // The offset is read inside the lambda, so animation frames move the card
                    // without recomposing it.
                    IntOffset(
                        x = animatedOffset.roundToInt(),
                        y = 0,
                    )
                }
                .pointerInput(account.id, enabled, revealed, actionWidthPx) {
                    if (!enabled) return@pointerInput
                    detectHorizontalDragGestures(
                        onDragStart = {
                            isDragging = true
                            dragOffset = if (revealed) -actionWidthPx else 0f
                        },
                        onDragEnd = {
                            isDragging = false
                            // Open once the card was dragged past 35% of the action width.
                            if (dragOffset <= -actionWidthPx * 0.35f) onReveal() else onClose()
                        },
                        onDragCancel = {
                            isDragging = false
                            if (revealed) onReveal() else onClose()
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            dragOffset = (dragOffset + dragAmount).coerceIn(-actionWidthPx, 0f)
                        },
                    )
                },
        )
    }
}

/*
 * Renders one saved payment account as a fixed-height tappable card. The account's type string
 * picks one of three icons, two single-line texts come from paymentAccountTitle and
 * paymentAccountSubtitle, and a gray chevron sits at the trailing edge. The whole card passes
 * enabled and onEdit to cardNoRippleClickable, so taps are routed back to the caller. The card
 * keeps no state of its own; everything it shows is derived from the account on each
 * recomposition.
 */

/**
 * The subtitle text and the chevron tint both use this value, so their gray tones always match.
 */

@Composable
private fun PaymentAccountCard(
    account: UserAccount,
    enabled: Boolean,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Trimming and lowercasing first lets values that differ only in case or surrounding spaces
    // still match. For example, " WEIXIN" becomes "weixin" and selects the WeChat icon.
    val normalizedType = account.type.trim().lowercase()
    val isBank = normalizedType == "bank"
    // Both spellings lead to the same WeChat branch. An empty or unrecognised type leaves both
    // flags false, which selects the fallback icon below.
    val isWeChat = normalizedType == "wechat" || normalizedType == "weixin"
    // The height comes from BankCardManageLayout rather than from the content, so long text is cut
    // off by maxLines = 1 instead of making the card taller. The test tag embeds account.id, so
    // rows get distinct tags only when their ids differ.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .height(BankCardManageLayout.accountCardHeight)
                .clip(AppShapes.card)
                .background(AppColors.surface)
                .cardNoRippleClickable(enabled = enabled, onClick = onEdit)
                .testTag("settings_card_row_${account.id}"),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(AppSpacing.medium),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the icon and text all the width left after the chevron, which keeps
            // the chevron pinned to the end however long the text is.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Any type other than bank or WeChat falls back to the Alipay icon.
                if (isBank) {
                    // The icons have no contentDescription, so the two text lines are what
                    // identify the account.
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_bank),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                } else if (isWeChat) {
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_wechat),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                } else {
                    Image(
                        painter = painterResource(Res.drawable.bank_card_filled_alipay),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                    )
                }
                Spacer(Modifier.width(AppSpacing.medium))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = paymentAccountTitle(account),
                        color = AppColors.textPrimary,
                        style = AppTypography.sectionTitle,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(AppSpacing.micro))
                    // This line sits a micro spacing below the title and uses the hint style and
                    // shared gray, which sets it apart from the bold title.
                    Text(
                        text = paymentAccountSubtitle(account),
                        color = CardTextGray,
                        style = AppTypography.hint,
                        maxLines = 1,
                    )
                }
            }
            // ColorFilter.tint replaces the vector's own colours with CardTextGray, so the chevron
            // follows the theme's hint colour.
            Image(
                painter = painterResource(Res.drawable.figma_order_chevron_right_vector),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                colorFilter = ColorFilter.tint(CardTextGray),
            )
        }
    }
}

/*
 * Turns a user's payment account into display text and supplies small Compose pieces for the
 * bank-card screens. paymentAccountTitle and paymentAccountSubtitle trim and lowercase the account
 * type before matching it, and the subtitle usually falls through to maskPaymentAccountNumber. The
 * composables share the file's gold and text colours: a radio-style option row, a delete
 * confirmation that locks itself while a delete runs, a toast wrapper and a clickable modifier
 * that shows no ripple.
 */

/**
 * Bank accounts show the trimmed bank name and fall back to a generic label when it is null or
 * blank. Unknown types use the account's own name, or a generic label if that is blank.
 */
internal fun paymentAccountTitle(account: UserAccount): String = when (account.type.trim().lowercase()) {
    "alipay" -> "支付宝"
    "wechat", "weixin" -> "微信支付"
    "bank" -> account.bankName?.trim().orEmpty().ifBlank { "银行卡" }
    else -> account.name.trim().ifBlank { "支付账户" }
}

/**
 * The type is lowercased before it reaches the masker, so "BANK" still gets bank masking. WeChat
 * accounts show the holder name and mask the number only when the name is blank.
 */
internal fun paymentAccountSubtitle(account: UserAccount): String {
    val type = account.type.trim().lowercase()
    return when (type) {
        "wechat", "weixin" -> account.name.trim().ifBlank { maskPaymentAccountNumber(account.number, type) }
        else -> maskPaymentAccountNumber(account.number, type)
    }
}

/**
 * accountType is compared exactly, so callers must pass it already trimmed and lowercased, as
 * paymentAccountSubtitle does. A blank number yields an empty string.
 */
internal fun maskPaymentAccountNumber(number: String, accountType: String): String {
    val trimmed = number.trim()
    if (trimmed.isEmpty()) return ""
    // Bank numbers keep only the last four characters, so "6222000011112222" becomes "**** 2222".
    // A shorter number keeps all of its characters.
    if (accountType == "bank") return "**** ${trimmed.takeLast(4)}"
    // An 11-digit number is masked like a phone number.
    if (trimmed.length == 11 && trimmed.all { it.isDigit() }) {
        // For example, "12345678901" becomes "123****8901".
        return trimmed.take(3) + "****" + trimmed.takeLast(4)
    }
    // Something that looks like an e-mail keeps its first character and the domain part.
    val atIndex = trimmed.indexOf('@')
    if (atIndex > 0 && atIndex < trimmed.lastIndex) {
        return trimmed.take(1) + "***" + trimmed.substring(atIndex)
    }
    // Values of up to four characters are hidden entirely. Longer ones keep their last four with
    // no space, so "abcdef12" becomes "****ef12".
    return if (trimmed.length <= 4) "****" else "****${trimmed.takeLast(4)}"
}

/**
 * The whole pill-clipped row is the single selectable target with the radio role and a gold
 * bounded ripple. The RadioButton gets onClick = null so it adds no second click target or ripple
 * of its own.
 */
@Composable
private fun AccountTypeOption(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clip(AppShapes.pill)
            .selectable(
                selected = selected,
                onClick = onClick,
                role = Role.RadioButton,
                enabled = enabled,
                interactionSource = interactionSource,
                indication = ripple(bounded = true, radius = 14.dp, color = BankCardGold),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // disabledSelectedColor stays gold, so a selected but disabled option still looks chosen.
        RadioButton(
            selected = selected,
            onClick = null,
            enabled = enabled,
            modifier = Modifier.size(34.dp),
            colors = RadioButtonDefaults.colors(
                selectedColor = BankCardGold,
                unselectedColor = Color(0xFFB7B7B7),
                disabledSelectedColor = BankCardGold,
            ),
        )
        Text(
            text = text,
            color = if (enabled) CardTextDark else CardTextGray,
            style = AppTypography.body,
        )
    }
}

@Composable
private fun DeleteAccountDialog(
    deleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Cancelling is ignored while the delete is still running.
    val dismissAction = remember(deleting, onDismiss) { { if (!deleting) onDismiss() } }
    // While deleting is true, back press, clicks outside and the cancel button are all blocked,
    // and the confirm button shows its loading state.
    AppConfirmDialog(
        title = "确认删除",
        message = "确定要删除该卡吗？",
        confirmText = "确定",
        onConfirm = onConfirm,
        onDismissRequest = dismissAction,
        onDismiss = dismissAction,
        properties = DialogProperties(dismissOnBackPress = !deleting, dismissOnClickOutside = !deleting),
        confirmLoading = deleting,
    )
}

@Composable
private fun CardToast(message: String, modifier: Modifier = Modifier) {
    AppTip(message = message, modifier = modifier)
}

/**
 * This uses remember, so it must be applied inside composition. The remembered interaction source
 * keeps the same instance across recompositions, and indication = null draws no press feedback.
 */
@Composable
internal fun Modifier.cardNoRippleClickable(
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = onClick,
    )
}

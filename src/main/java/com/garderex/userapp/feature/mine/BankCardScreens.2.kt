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
package com.garderex.userapp.feature.mine

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garderex.userapp.core.ui.AppPrimaryButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.appDesignDensity
import com.garderex.userapp.core.ui.appDesignWidthScale
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.UserAccount

/**
 * Page colour when accounts exist; BankCardManageBg is used when the list is empty, and the nav
 * bar picks its colour by the same rule so header and page match.
 */
private val CardPageBg = AppColors.background
private val BankCardManageBg = Color(0xFFFAFAF5)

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
                                start = BankCardManageLayout.horizontalPadding,
                                end = BankCardManageLayout.horizontalPadding,
                                top = if (hasAccounts) {
                                    // With accounts, the list starts lower by
                                    // CardManageSpacing.XXXL on top of the base gap. The empty
                                    // state uses only the base gap because it centres itself in
                                    // the height that remains.
                                    BankCardManageLayout.emptyGapToListCard + CardManageSpacing.XXXL
                                } else {
                                    BankCardManageLayout.emptyGapToListCard
                                },
                                bottom = BankCardManageLayout.listBottomGap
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
                    hasAccounts = hasAccounts,
                    enabled = !state.operationInProgress,
                    onAdd = onAdd
                )
            }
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
        onBack = onBack,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("bank-card-page-header"),
        subtitle = if (hasAccounts) null else "管理用于接收转账的银行卡",
        background = if (hasAccounts) CardPageBg else BankCardManageBg,
        contentHorizontalPadding = CardManageSpacing.XXL,
        titleFontSize = AppTypography.TopBar.size,
        subtitleFontSize = 14.sp,
        backIconSize = 18.dp,
        backIconTint = AppColors.textPrimary,
        backTouchSize = 44.dp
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

/**
 * With accounts, the button fills the width less XXL padding on each side. When empty,
 * widthIn(max) comes before fillMaxWidth, so the button fills the width only up to
 * addButtonMaxWidth and is then inset by horizontalPadding.
 */
@Composable
private fun BankCardManageBottomButton(
    hasAccounts: Boolean,
    enabled: Boolean,
    onAdd: () -> Unit
) {
    // The padding comes after the width modifiers, so it is taken out of the filled or capped
    // width rather than added to it.
    AppPrimaryButton(
        text = "添加银行卡",
        enabled = enabled,
        onClick = onAdd,
        modifier = Modifier
            .then(
                if (hasAccounts) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier
                        .widthIn(max = BankCardManageLayout.addButtonMaxWidth)
                        .fillMaxWidth()
                }
            )
            .padding(
                horizontal = if (hasAccounts) {
                    CardManageSpacing.XXL
                } else {
                    BankCardManageLayout.horizontalPadding
                },
                vertical = 0.dp
            ),
        testTag = "bank-card-bottom-button",
        textTestTag = "bank-card-bottom-button-label",
        leadingIcon = {
            BankCardIcon(
                tint = Color.White,
                strokeWidth = 2.2f,
                modifier = Modifier.size(14.dp)
            )
        }
    )
}

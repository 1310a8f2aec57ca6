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

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppPageScaffold
import com.garderex.userapp.core.ui.AppPageSystemBars
import com.garderex.userapp.core.ui.AppSnackbarHost
import com.garderex.userapp.core.ui.AppTip
import com.garderex.userapp.core.ui.AppTopBarDefaults
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import com.garderex.userapp.domain.model.Address
import com.garderex.userapp.domain.usecase.AddressCrudUseCase
import com.garderex.userapp.navigation.AppRoutes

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
    var showForm by remember { mutableStateOf(false) }
    // A non-null value shows the delete confirmation for that address.
    var deletingAddress by remember { mutableStateOf<Address?>(null) }
    // A non-null message is drawn as an AppTip, the last child of the Box.
    var toastMsg by remember { mutableStateOf<String?>(null) }

    // Because the key is Unit, Load is sent once each time the screen enters composition and is
    // not sent again on recomposition.
    LaunchedEffect(Unit) {
        viewModel.sendEvent(ProfileEvent.Load)
    }

    LaunchedEffect(Unit) {
        // Effects are handled one at a time. showSnackbar suspends until the snackbar is
        // dismissed, so later effects wait behind it. NavigateTo is ignored here.
        viewModel.effect.collect { effect ->
            when (effect) {
                is ProfileEffect.ShowSnackbar -> snackbar.showSnackbar(effect.msg)
                is ProfileEffect.NavigateTo -> Unit
                is ProfileEffect.ShowToast -> toastMsg = effect.msg
            }
        }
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
            route = AppRoutes.addressList(selectMode),
            onBack = onBack,
            colors = AppTopBarDefaults.colors(PageBg, TextDark),
            topBarHeight = 44.dp,
            containerColor = PageBg,
            layout = AppTopBarDefaults.custom(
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

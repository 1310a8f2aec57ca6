/*
 * Renders the merchant settle-in (商家入驻) page from MerchantSettleViewModel: a loader, the load
 * error with a retry, the real-name prompt, the record of an application already sent (a rejected
 * one can be edited again), or the form with type, contact phone and code, ID photos, licence for
 * an enterprise, bank account, categories and remark. Effects go through
 * MerchantSettleEffectCollector: toasts show here and a sent application leaves the page.
 */
package com.garderex.userapp.feature.joinus

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.ui.AppSubmitButton
import com.garderex.userapp.core.ui.AppTopBar
import com.garderex.userapp.core.ui.theme.AppColors
import com.garderex.userapp.core.ui.theme.AppShapes
import com.garderex.userapp.core.ui.theme.AppSpacing
import com.garderex.userapp.core.ui.theme.AppTypography
import kotlinx.coroutines.delay

/**
 * A page is picked from the view model's uiState, and taps are sent back as MerchantSettleEvent
 * values. One-off effects are collected into a local toast holder, and onBack is handed to that
 * collector. onRequireRealName is only reached from the real-name card's action.
 */
@Composable
fun MerchantSettleScreen(
    viewModel: MerchantSettleViewModel,
    onBack: () -> Unit,
    onRequireRealName: () -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED, and
    // resumes with the latest state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Holds the message now on screen; null hides JoinUsToast.
    val toast = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the collector is installed once and keeps running while the screen stays
    // in composition. It receives both the toast holder and onBack.
    LaunchedEffect(Unit) { viewModel.effect.collect(MerchantSettleEffectCollector(toast, onBack)) }
    // Keyed on the message, so a new message restarts the 1800 ms timer. Setting the same text
    // again leaves the state unchanged, so the running timer is not restarted.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }

    // The Box lets the toast draw over the column, at its bottom centre.
    Box(Modifier.fillMaxSize().background(JoinUsApplicationPageBg)) {
        Column(Modifier.fillMaxSize()) {
            AppTopBar("商家入驻", "merchant_settle", onBack = onBack)
            // The checks run in order. loading wins first, then a load error, then a missing
            // real-name check, and only then editing. For example, a load error shows its card
            // even when realNameVerified is false.
            when {
                // weight(1f) makes each branch fill the space under the top bar.
                state.loading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(Modifier.size(28.dp), color = AppColors.actionGold)
                }
                // The retry action sends Load.
                state.loadError != null -> JoinUsStatusCard(
                    title = "加载失败",
                    description = state.loadError.orEmpty(),
                    tone = MerchantRed,
                    action = "重试",
                    onAction = { viewModel.sendEvent(MerchantSettleEvent.Load) },
                    modifier = Modifier.weight(1f),
                )
                !state.realNameVerified -> JoinUsStatusCard(
                    title = "未实名认证",
                    description = "请先完成实名认证后再申请商家入驻",
                    tone = MerchantRed,
                    action = "前往认证",
                    onAction = onRequireRealName,
                    modifier = Modifier.weight(1f),
                )
                // editing chooses the form. Otherwise the record of the application already sent
                // is shown.
                state.editing -> MerchantForm(state, viewModel, Modifier.weight(1f))
                else -> MerchantRecordCard(state, viewModel, Modifier.weight(1f))
            }
        }
        JoinUsToast(toast.value)
    }
}

/** The application already sent: 0 under review, 1 settled in, 2 rejected and open to editing again. */
@Composable
private fun MerchantRecordCard(state: MerchantSettleState, viewModel: MerchantSettleViewModel, modifier: Modifier) {
    // record is read without a null check, so MerchantSettleState must always hold one.
    val record = state.record
    // Status 1 shows green success. Status 2 shows red rejection, using approveMsg or a default
    // request to edit. Every other value, 0 included, is shown as under review in amber.
    val (title, description, tone) = when (record.merchantStatus) {
        1 -> Triple("入驻成功", "您已成为平台商家", Color(0xFF52A447))
        2 -> Triple("审核未通过", record.approveMsg.ifBlank { "请修改资料后重新提交申请" }, MerchantRed)
        else -> Triple("审核中", "请耐心等待审核结果，审核通过后将通知您", Color(0xFFE59B28))
    }
    // merchantType 1 is labelled enterprise and any other value personal, so a record shows as,
    // for example, "name（企业）" above the status text. Status 2 offers EditAgain; every other status
    // offers a reload.
    JoinUsStatusCard(
        title = title,
        description = "${record.merchantName}（${if (record.merchantType == 1) "企业" else "个人"}）\n$description",
        tone = tone,
        action = if (record.merchantStatus == 2) "重新编辑" else "刷新状态",
        onAction = { viewModel.sendEvent(if (record.merchantStatus == 2) MerchantSettleEvent.EditAgain else MerchantSettleEvent.Load) },
        modifier = modifier,
    )
}

@Composable
private fun MerchantForm(state: MerchantSettleState, viewModel: MerchantSettleViewModel, modifier: Modifier) {
    // The caller's modifier carries weight(1f), and the scroll is applied after it. The form
    // therefore scrolls inside the space below the top bar.
    Column(
        modifier.verticalScroll(rememberScrollState())
            .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
        verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
    ) {
        // 0 is personal and 1 is enterprise. Choosing 1 also reveals the licence card further
        // down.
        TalentFormCard("商家类型") {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                MerchantOption("个人", state.merchantType == 0) { viewModel.sendEvent(MerchantSettleEvent.SelectType(0)) }
                MerchantOption("企业", state.merchantType == 1) { viewModel.sendEvent(MerchantSettleEvent.SelectType(1)) }
            }
        }
        TalentFormCard("基本信息") {
            TalentField("商家姓名", state.name, "请输入商家姓名", onChange = { viewModel.sendEvent(MerchantSettleEvent.NameChanged(it)) })
            TalentField("联系电话", state.phone, "请输入手机号", onChange = { viewModel.sendEvent(MerchantSettleEvent.PhoneChanged(it)) })
            TalentField("验证码", state.code, "请输入验证码", onChange = { viewModel.sendEvent(MerchantSettleEvent.CodeChanged(it)) })
            // The same text serves as send button and countdown, for example "42s后重新获取". A tap
            // sends SendCode whatever the countdown shows, so the view model decides what happens.
            Text(
                if (state.countdown > 0) "${state.countdown}s后重新获取" else "获取验证码",
                Modifier.align(Alignment.End).clickable { viewModel.sendEvent(MerchantSettleEvent.SendCode) },
                color = AppColors.textGold,
                style = AppTypography.body,
            )
            TalentField("身份证号", state.idNumber, "请输入身份证号", onChange = { viewModel.sendEvent(MerchantSettleEvent.IdNumberChanged(it)) })
        }
        TalentFormCard("身份证照片") {
            Row(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                // uploadingSlot holds a single slot, so at most one image tile shows its upload
                // state at a time. weight(1f) splits the row between the two ID sides.
                TalentUpload("身份证正面", state.idFrontUrl, state.uploadingSlot == MerchantImageSlot.ID_FRONT, Modifier.weight(1f)) {
                    viewModel.sendEvent(MerchantSettleEvent.PickImage(MerchantImageSlot.ID_FRONT))
                }
                TalentUpload("身份证反面", state.idBackUrl, state.uploadingSlot == MerchantImageSlot.ID_BACK, Modifier.weight(1f)) {
                    viewModel.sendEvent(MerchantSettleEvent.PickImage(MerchantImageSlot.ID_BACK))
                }
            }
        }
        // The licence code and photo appear only when merchantType is 1.
        if (state.merchantType == 1) {
            TalentFormCard("营业执照") {
                TalentField("营业执照编码", state.licenseCode, "请输入营业执照编码", onChange = { viewModel.sendEvent(MerchantSettleEvent.LicenseCodeChanged(it)) })
                TalentUpload("营业执照照片", state.licenseUrl, state.uploadingSlot == MerchantImageSlot.LICENSE, Modifier.fillMaxWidth()) {
                    viewModel.sendEvent(MerchantSettleEvent.PickImage(MerchantImageSlot.LICENSE))
                }
            }
        }
        TalentFormCard("收款信息") {
            TalentField("开户行", state.bankName, "请输入开户行", onChange = { viewModel.sendEvent(MerchantSettleEvent.BankNameChanged(it)) })
            TalentField("开户行号", state.bankCode, "请输入开户行号", onChange = { viewModel.sendEvent(MerchantSettleEvent.BankCodeChanged(it)) })
            TalentField("卡号/对公账户", state.bankCard, "请输入卡号/对公账户", onChange = { viewModel.sendEvent(MerchantSettleEvent.BankCardChanged(it)) })
        }
        TalentFormCard("经营类目") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(AppSpacing.small), verticalArrangement = Arrangement.spacedBy(AppSpacing.small)) {
                // A chip is drawn as selected when its id is in selectedCategoryIds. A tap sends
                // ToggleCategory with that id.
                state.categories.forEach { category ->
                    MerchantOption(category.categoryName, category.id in state.selectedCategoryIds) {
                        viewModel.sendEvent(MerchantSettleEvent.ToggleCategory(category.id))
                    }
                }
            }
            // selectedCategoryNames is printed as it stands after "已选：", and only when it is not
            // empty.
            if (state.selectedCategoryNames.isNotEmpty()) {
                Text("已选：${state.selectedCategoryNames}", color = AppColors.textSecondary, style = AppTypography.hint)
            }
        }
        TalentFormCard("备注") {
            // minHeight 82 gives the optional remark a taller input than the one-line fields.
            TalentField("备注", state.remark, "选填", minHeight = 82, onChange = { viewModel.sendEvent(MerchantSettleEvent.RemarkChanged(it)) })
        }
        // submitting drives the button's loading state. The tap still sends Submit.
        AppSubmitButton(text = "提交申请", loading = state.submitting, onClick = { viewModel.sendEvent(MerchantSettleEvent.Submit) })
        // navigationBarsPadding on the last spacer keeps the submit button clear of the system
        // navigation bar when scrolled to the end.
        Spacer(Modifier.height(AppSpacing.large).navigationBarsPadding())
    }
}

@Composable
private fun MerchantOption(text: String, selected: Boolean, onClick: () -> Unit) {
    // One chip style serves both the type choice and the categories: gold background when
    // selected, muted otherwise.
    Text(
        text,
        Modifier.clip(AppShapes.pill).background(if (selected) AppColors.actionGold else AppColors.surfaceMuted)
            .clickable(onClick = onClick).padding(horizontal = AppSpacing.large, vertical = AppSpacing.compact),
        color = if (selected) AppColors.textPrimary else AppColors.textSecondary,
        style = AppTypography.body,
    )
}

/**
 * Shared by the load-error, real-name and rejected-record cards.
 */
private val MerchantRed = Color(0xFFE84C3D)

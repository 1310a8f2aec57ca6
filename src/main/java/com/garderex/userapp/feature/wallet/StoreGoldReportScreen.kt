/*
 * Shows the inspection report for a store-gold order and connects it to payment. The screen reads
 * UI state from the view model and sends user actions back as events. One-shot effects come back
 * from the view model: a toast, a request to start an Alipay payment, or navigation. The payment
 * result is returned to the view model as another event. Overlays stack in the outer Box in
 * declaration order, so the image preview draws above the toast, the spinner, the popup and the
 * footer.
 */
package com.garderex.userapp.feature.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garderex.userapp.core.platform.AlipayPayment
import com.garderex.userapp.core.ui.theme.AppSpacing
import kotlinx.coroutines.delay

/**
 * The view model decides every state change, and this function only renders state and forwards
 * callbacks.
 */
@Composable
fun StoreGoldReportScreen(
    viewModel: StoreGoldReportViewModel,
    alipayPayment: AlipayPayment,
    onBack: () -> Unit = {},
    onNavigateToOrderList: () -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Held only in composition, so an active toast is lost if the screen leaves composition.
    var toast by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        // One-shot effects from the view model: toast, payment and navigation
        viewModel.effect.collect { effect ->
            when (effect) {
                is StoreGoldReportEffect.ShowToast -> toast = effect.message
                is StoreGoldReportEffect.NavigateToOrderList -> onNavigateToOrderList()
                is StoreGoldReportEffect.LaunchAlipay -> {
                    // The collector handles effects one at a time, so any later effect waits until
                    // this branch returns.
                    val result = alipayPayment.pay(effect.orderString)
                    viewModel.sendEvent(StoreGoldReportEvent.PaymentResult(result))
                }
            }
        }
    }
    // The key is the message itself, so a new message cancels the running delay and restarts the
    // 1.8-second timer. Setting an equal string does not change the state, so it does not reset
    // the timer.
    LaunchedEffect(toast) {
        if (toast != null) { delay(1_800); toast = null }
    }

    Box(Modifier.fillMaxSize().background(wPageBg).testTag("store_gold_report_screen"), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            WalletPageTopBar("检测报告", "store_gold_report", onBack)
            // With weight(1f), this scrolling column takes whatever height is left under the top
            // bar.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = AppSpacing.pageHorizontal, vertical = AppSpacing.pageVertical),
                verticalArrangement = Arrangement.spacedBy(AppSpacing.small),
            ) {
                ReportStepCard(stepIndex = state.stepIndex)
                ReportDetailCard(
                    details = state.detectionDetails,
                    postage = state.order.postage,
                    totalWeight = state.totalDiscountedWeight,
                    inspector = state.order.inspectorNickname,
                    inspectionTime = state.order.inspectionTime,
                )
                // The images and videos cards are left out entirely when their lists are empty,
                // rather than shown blank.
                if (state.detectionImages.isNotEmpty()) {
                    // Only the tapped index is sent, and the view model fills previewImages and
                    // previewImageIndex to open the overlay.
                    ReportImagesCard(state.detectionImages, onPreview = { idx -> viewModel.sendEvent(StoreGoldReportEvent.PreviewImage(idx)) })
                }
                if (state.detectionVideos.isNotEmpty()) {
                    ReportVideosCard(state.detectionVideos)
                }
                // The footer is drawn over the content in the Box only when status is 2. This 72
                // dp gap lets the last card scroll clear of it.
                if (state.order.status == 2) { Spacer(Modifier.height(72.dp)) }
            }
        }
        if (state.order.status == 2) {
            ReportFooter(this, state.isSubmitting, onConfirm = { viewModel.sendEvent(StoreGoldReportEvent.ConfirmReport) })
        }

        if (state.showPaymentPopup) {
            ReportPaymentPopup(
                postage = state.order.postage,
                onDismiss = { viewModel.sendEvent(StoreGoldReportEvent.DismissPaymentPopup) },
                onPay = { viewModel.sendEvent(StoreGoldReportEvent.ConfirmPayment) },
            )
        }

        // This full-screen dimmed layer sits above the footer and the popup while isSubmitting is
        // true.
        if (state.isSubmitting) {
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = wGold)
            }
        }
        toast?.let { WalletToast(it, Modifier.align(Alignment.Center)) }

        // A null previewImages means no preview, so the overlay exists only while the view model
        // holds a list.
        state.previewImages?.let { images ->
            ReportImagePreviewOverlay(
                images = images,
                startIndex = state.previewImageIndex,
                onDismiss = { viewModel.sendEvent(StoreGoldReportEvent.DismissImagePreview) },
            )
        }
    }
}

@Composable
private fun ReportVideosCard(videos: List<String>) {
    // Content is one row per entry in videos, and every row shows the same fixed label and icons.
    WalletReportCard(title = "检测视频", stepColor = Color(0xFF34C759)) {
        videos.forEach { videoUrl ->
            Row(
                Modifier.fillMaxWidth()
                    .background(WWM.WalletBg, RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(RemixIcons.PlayFill, contentDescription = "播放", tint = wGold, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                Text("检测视频", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = WWM.WalletBlack, modifier = Modifier.weight(1f))
                Icon(RemixIcons.PlayFill, contentDescription = null, tint = WWM.WalletTextLight, modifier = Modifier.size(15.dp))
            }
        }
    }
}
